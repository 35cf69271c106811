package ca.lanrazo.tenon.ui.layout;

import java.util.List;

/** Board-local mm (y up from the board's bottom-left) <-> sheet canvas (y grows down), per board frame.
 *  Used to place a board-local drop into the shared sheet canvas and to read a board-local coordinate
 *  off a click. Pure (no JavaFX) so the converters are unit-tested independently of the rendering pane. */
public final class SheetPlacement {

    private SheetPlacement() { }

    /** Board-local (x,y) to canvas px of a part's board-local bottom-left (y up from bottom-left). */
    public static double[] toCanvas(double stripX, double stripY, double boardLength, double x, double y) {
        // E.g. board length 1000 and y=200 gives canvas stripY+800, because canvas y grows down.
        return new double[] { stripX + x, stripY + (boardLength - y) };
    }

    /** Canvas px to a click's board-local (x,y) within one board, whose left canvas-x is {@code stripX}
     *  and bottom canvas-y is {@code stripY + boardLength}. x grows right from the bottom-left, y up. */
    public static double[] toBoardLocal(double stripX, double stripY, double boardLength,
                                        double canvasX, double canvasY) {
        // Exact inverse of toCanvas: a click at canvas y stripY+800 on a 1000 board reads as
        // y=200.
        return new double[] { canvasX - stripX, boardLength - (canvasY - stripY) };
    }

    /** True if a canvas point lies within the board frame starting at {@code stripX}. */
    public static boolean onBoard(double stripX, double stripY, double boardWidth, double boardLength,
                                  double canvasX, double canvasY) {
        // Edges are inclusive, so a click exactly on the border counts as on the board.
        return canvasX >= stripX && canvasX <= stripX + boardWidth
            && canvasY >= stripY && canvasY <= stripY + boardLength;
    }

    /** Which board frame ({@code frames[i] = {stripX, stripY}}) contains a canvas point, or -1 (the gap). */
    public static int boardAt(List<double[]> frames, double boardWidth, double boardLength,
                              double canvasX, double canvasY) {
        // Frames are tested in list order; if frames overlap, the lowest index wins.
        for (int i = 0; i < frames.size(); i++) {
            double[] f = frames.get(i);
            if (onBoard(f[0], f[1], boardWidth, boardLength, canvasX, canvasY)) return i;
        }
        return -1;
    }
}
