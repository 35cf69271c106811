package ca.lanrazo.tenon.ui.preview;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pure geometry that lays panels out as a grid over a sheet, testable without an SVG parse: how many
 * boards fit along each axis, the spacing between them, and which sheet cell a panel lands in.
 */
final class PanelLayout {

    /** One number in SVG path data. */
    private static final Pattern NUMBER = Pattern.compile("-?\\d*\\.?\\d+");

    private PanelLayout() {
        // static helpers only
    }

    /**
     * Whether the panel stacks vertically, given its width and length. A perfectly square panel counts
     * as vertical.
     */
    static boolean stacksVertically(double panelWidth, double panelLength) {
        // Width equal to length returns true, which is why a square counts as vertical.
        return panelWidth >= panelLength;
    }

    /** How many boards fit along one sheet axis (at least one), with a small slack before the floor. */
    static int boards(double sheetExtent, double boardExtent) {
        // A non-positive board size returns 1 instead of dividing by zero. Example: sheet 1000,
        // board 333.3333333 gives 3.0000000009 → 3, and without the slack 2.9999999 would floor to
        // 2.
        return boardExtent <= 0 ? 1 : Math.max(1, (int) Math.floor(sheetExtent / boardExtent + EDGE_BIAS));
    }

    /**
     * The uniform spacing between boards, left over after the sheet is packed with as many whole boards
     * as fit, spread evenly between them. Columns are checked first, then rows; one gap serves both axes.
     */
    static double gap(double sheetWidth, double sheetHeight, double boardWidth, double boardLength) {
        int cols = boards(sheetWidth, boardWidth);
        if (cols > 1) {
            // Example: sheet 1000, board 300 gives 3 columns and (1000 − 900) / 2 = 50. If only
            // one column fits, the row spacing is used instead.
            return (sheetWidth - cols * boardWidth) / (cols - 1);
        }
        int rows = boards(sheetHeight, boardLength);
        return rows > 1 ? (sheetHeight - rows * boardLength) / (rows - 1) : 0;
    }

    /**
     * The {row, col} sheet cell a panel falls in, from a point measured relative to (minX, minY); the
     * {@link #EDGE_BIAS} nudge keeps a point sitting exactly on a cell edge in the following cell. Clamped
     * into {@code rows × cols} so a point on (or a hair past) the far edge still maps inside the grid.
     */
    static int[] cell(double x, double y, double minX, double minY, double panelWidth, double panelLength,
                      double gap, int cols, int rows) {
        int col = (int) Math.floor((x - minX) / (panelWidth + gap) + EDGE_BIAS);
        int row = (int) Math.floor((y - minY) / (panelLength + gap) + EDGE_BIAS);
        // Clamped into the grid; with cols or rows of zero or less the index is pinned to 0.
        col = Math.min(Math.max(0, col), Math.max(0, cols - 1));
        row = Math.min(Math.max(0, row), Math.max(0, rows - 1));
        return new int[] {row, col};
    }

    /** The first x,y pair of a path's {@code d} (0 for any missing number). */
    static double[] start(String d) {
        Matcher m = NUMBER.matcher(d);
        // The pattern has no exponent or leading plus sign, so "1e3" reads as 1 then 3.
        double x = m.find() ? Double.parseDouble(m.group()) : 0;
        double y = m.find() ? Double.parseDouble(m.group()) : 0;
        return new double[] {x, y};
    }

    /**
     * Slack on the grid-cell math, so a numerically exact board alignment doesn't fall to the wrong side
     * of a {@code floor} because of floating-point error.
     */
    private static final double EDGE_BIAS = 1e-6;
}
