package ca.lanrazo.tenon.ui.layout;

/**
 * Fits the laid-out sheet to the staging view. It computes the single uniform
 * {@code scale} and the offset that centre the sheet as large as it will fit
 * inside the drawable box, scaling by the larger of the two sheet sides so one
 * scale serves both axes.
 */
public final class StagingFit {

    private StagingFit() {}

    /**
     * The affine (row-major {@code mxx,mxy,tx,myx,myy,ty}) mapping board inches to
     * screen pixels: uniform {@code scale} with a flipped y axis, plus the
     * translation that centres the {@code boardWidth x boardLength} sheet in a
     * {@code box}-pixel square, inset by {@code padding}.
     */
    public static double[] affine(double box, double padding,
                                  double boardWidth, double boardLength) {
        // Scaling by the larger side lets the sheet fit the square on both axes with one scale.
        double side = Math.max(boardWidth, boardLength);
        // A zero-sized sheet falls back to scale 1 so the division never runs by zero.
        double scale = side > 0 ? (box - 2 * padding) / side : 1.0;
        double sheetW = scale * boardWidth;
        double sheetH = scale * boardLength;
        double tx = (box - sheetW) / 2.0;
        // Y is flipped, so ty is the sheet's bottom edge on screen: box 500, sheetH 300 gives ty
        // 400, and board y 0 lands at 400 while y = length lands at 100.
        double ty = (box + sheetH) / 2.0;
        return new double[] { scale, 0.0, tx, 0.0, -scale, ty };
    }
}
