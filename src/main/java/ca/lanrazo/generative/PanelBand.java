package ca.lanrazo.generative;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.mark.font.HersheyFont;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reserved datum band on every panel.
 *
 * <p>The band carries a datum square at the board's corner, a bit-registration
 * guide inside it (two crossed diagonals and two circles sized to the two bits),
 * the datum's coordinate label and, when the sheet is marked, the panel number
 * and order reference.
 */
public final class PanelBand {

    private PanelBand() {}

    /** A line or circle on a board.
     *
     * @param path      the outline, in the board's own frame
     * @param closed     true for a closed perimeter, false for a centreline
     * @param id     identifier for the drawing
     * @param layer     the SVG group it belongs to (see {@link #ENGRAVE_LAYER})
     * @param cssClass  the style class
     */
    public record Mark(PathFitter.FittedPath path, boolean closed,
                       String id, String layer, String cssClass) { }

    /**
     * Everything that sits inside the reserved band: the datum square, the
     * alignment guide and whatever identifies the panel.
     *
     * @param marks the marks, sharing one frame and one origin
     */
    public record BoardFurniture(List<Mark> marks) {

        public BoardFurniture {
            // Copied so a record handed out cannot be changed through the caller's list.
            marks = List.copyOf(marks);
        }
    }

    // ── Layout ─────────────────────────────────────────────────────────────
    //
    // The datum square sits at the corner. To its right runs one line of text:
    // the coordinate label, a gap of one mark height, then (when marked) the
    // panel number, another gap, and the order reference.

    /** SVG layer attribute for the datum square. */
    public static final String DATUM_LAYER = "datum";

    /** SVG layer attribute for every engraved feature: the alignment guide and the band text. */
    public static final String ENGRAVE_LAYER = "engrave";

    /** Side of the datum square, in millimetres on the board's own frame. */
    public static final double DATUM_MM = 10.0;

    /** Glyph height for the band text; also the gap between text blocks. */
    private static final double MARK_HEIGHT_MM = 6.0;

    /** Margin around the text. */
    private static final double MARGIN_MM = 2.0;

    // Diameters of the two registration circles.
    private static final double BIT_SMALL_MM = 3.175;
    /**
     * The two circles share the datum square's centre; the larger, 6.35 mm across, still fits
     * inside the 10 mm square.
     */
    private static final double BIT_LARGE_MM = 6.35;

    /** The label engraved beside the datum square. */
    private static final String COORD_LABEL = "(5,5)";

    /**
     * Rectangular reservations that keep the band clear on every panel, each as
     * {@code x,y,width,height}.
     *
     * <p>Two zones:
     * <ol>
     *   <li>The <b>datum zone</b> — a {@value #DATUM_MM} mm square at the corner,
     *       holding the datum square and the alignment guide.
     *   <li>The <b>marking zone</b> — to its right: the coordinate label, plus the
     *       panel and order marks when {@link #marked}, with a margin either side.
     * </ol>
     *
     * @param marked     whether the sheet carries the marking block
     *     (see {@link #marked})
     * @param partCount    for the part-number width, when {@code marked}
     * @param orderNumber the order number whose prefixed form is measured
     * @return the two zones
     */
    public static List<double[]> reservations(boolean marked, int partCount, String orderNumber) {
        List<double[]> reserved = new ArrayList<>();

        // The datum zone at the corner.
        reserved.add(new double[] { 0.0, 0.0, DATUM_MM, DATUM_MM });

        // The coordinate label is always reserved, even on an unmarked sheet.
        double width = HersheyFont.width(COORD_LABEL, MARK_HEIGHT_MM);
        if (marked) {
            // One gap, then the marks.
            width += MARK_HEIGHT_MM + markWidth(partCount, orderNumber);
        }
        // Margins on both sides of the text; the zone is only the datum square's height, so the
        // text line is expected to stay within it.
        reserved.add(new double[] { DATUM_MM, 0.0, width + 2 * MARGIN_MM, DATUM_MM });
        return reserved;
    }

    /** Whether this sheet carries the marking block at all. */
    public static boolean marked(int partCount, String orderNumber) {
        // Must agree with the reservation test in PackedJob.build, or marks could be drawn outside
        // the space kept clear.
        return partCount > 1 || !orderNumber.isEmpty();
    }

    /**
     * The band for panel {@code number} of {@code total}, in board-normalised
     * millimetres.
     */
    public static BoardFurniture furniture(int number, int total,
                                           int partCount, String orderNumber) {
        List<Mark> marks = new ArrayList<>();

        // Datum square at the board's corner.
        marks.add(square("datum-bl", 0.0, 0.0));

        // Bit-registration guide inside the datum square.
        marks.addAll(alignment(0.0, 0.0));

        // The text line, one margin right of the datum square.
        double topY = DATUM_MM - MARGIN_MM;
        double x = DATUM_MM + MARGIN_MM;
        x = segment(marks, COORD_LABEL, "datum-coord", x, topY);

        // A gap of one mark height follows the label whether or not anything comes after it.
        x += MARK_HEIGHT_MM;

        // Panel number and order reference follow the label.
        if (marked(partCount, orderNumber)) {
            if (partCount > 1) {
                x = segment(marks, number + "/" + total,
                    "panel-" + number + "-label", x, topY);
                x += MARK_HEIGHT_MM;
            }
            if (!orderNumber.isEmpty()) {
                // The end x is dropped because the order reference is the last item on the line.
                segment(marks, orderText(orderNumber), "panel-" + number + "-order", x, topY);
            }
        }
        return new BoardFurniture(marks);
    }

    /**
     * The order number as it is typeset: {@code #} then the figure, left-padded
     * with zeros to four digits if it is numeric. A non-numeric reference is
     * printed as given.
     */
    public static String orderText(String orderNumber) {
        // An empty string also counts as numeric here; callers only reach this with a non-empty
        // reference.
        boolean numeric = orderNumber.chars().allMatch(Character::isDigit);
        // Only short numeric references are padded: "42" becomes "#0042", "12345" stays "#12345".
        String value = (numeric && orderNumber.length() < 4)
            ? "0".repeat(4 - orderNumber.length()) + orderNumber
            : orderNumber;
        return "#" + value;
    }

    /** Draw one run of text as single-stroke engraves, id-ed from {@code idBase}; returns the end x. */
    private static double segment(List<Mark> marks, String text, String idBase,
                                   double x, double top) {
        int glyph = 0;
        // Each stroke becomes its own open mark, numbered from 0 in render order.
        for (PathFitter.FittedPath stroke : HersheyFont.render(text, x, top, MARK_HEIGHT_MM)) {
            marks.add(new Mark(stroke, false, idBase + "-" + glyph, ENGRAVE_LAYER, "engrave score"));
            glyph++;
        }
        // The returned x is the start plus the typeset width, not the end of the last stroke.
        return x + HersheyFont.width(text, MARK_HEIGHT_MM);
    }

    private static Mark square(String id, double x, double y) {
        Polygon box = Polygon.rectangle(x, y, DATUM_MM, DATUM_MM);
        return new Mark(Geometry.toFittedPath(box), true, id, DATUM_LAYER, "datum");
    }

    // ── ALIGNMENT GUIDE ────────────────────────────────────────────────────
    //
    // ╲ ╱      Two open diagonals across the datum square, crossing at its
    //  ╳       centre, and two circles of the bit diameters centred there.
    // ╱ ╲
    private static List<Mark> alignment(double startX, double startY) {
        double cx = startX + DATUM_MM / 2;
        double cy = startY + DATUM_MM / 2;

        return List.of(
            new Mark(polyline(new Point(startX, startY), new Point(startX + DATUM_MM, startY + DATUM_MM)),
                false, "datum-align-0", ENGRAVE_LAYER, "engrave score"),
            new Mark(polyline(new Point(startX, startY + DATUM_MM), new Point(startX + DATUM_MM, startY)),
                false, "datum-align-1", ENGRAVE_LAYER, "engrave score"),
            bitCircle(cx, cy, BIT_SMALL_MM, "datum-align-bit-0"),
            bitCircle(cx, cy, BIT_LARGE_MM, "datum-align-bit-1"));
    }

    private static Mark bitCircle(double cx, double cy, double diameter, String id) {
        Polygon circle = Polygon.circle(new Point(cx, cy), diameter / 2);
        return new Mark(Geometry.toFittedPath(circle), true,
            id, ENGRAVE_LAYER, "engrave score");
    }

    /** Straight segments: a vertex for every point, with {@code null} at every
     *  edge because no segment is an arc. */
    private static PathFitter.FittedPath polyline(Point... points) {
        List<Point> verts = new ArrayList<>(Arrays.asList(points));
        List<EdgeArc> edges = new ArrayList<>(points.length);
        while (edges.size() < points.length) edges.add(null);
        return new PathFitter.FittedPath(verts, edges);
    }

    /**
     * Width of the panel-number and order block for reservation, including the
     * gap between the two marks but not the gap before the block.
     */
    private static double markWidth(int partCount, String orderNumber) {
        double width = 0;
        if (partCount > 1) {
            width += HersheyFont.width(partCount + "/" + partCount, MARK_HEIGHT_MM);
        }
        if (!orderNumber.isEmpty()) {
            // The gap between marks is added only when a panel label precedes the order reference.
            if (width > 0) {
                width += MARK_HEIGHT_MM;
            }
            width += HersheyFont.width(orderText(orderNumber), MARK_HEIGHT_MM);
        }
        return width;
    }
}
