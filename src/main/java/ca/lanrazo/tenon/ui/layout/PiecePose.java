package ca.lanrazo.tenon.ui.layout;

/** How a placed part's artwork maps onto the sheet canvas. The pack pane composes a per-piece
 *  transform so the clipped polygon can be drawn at its final, rotated position directly. Pure
 *  (no JavaFX) so the mapping is unit-tested independently of the rendering pane. */
public final class PiecePose {

    private PiecePose() { }

    /**
     * Affine ({@code Affine.setToTransform} order: mxx, mxy, tx, myx, myy, ty) drawing the artwork's
     * local coordinates onto the canvas: turned by the rotation, flipped to the canvas' downward y,
     * and placed so the turned bounding box sits at the piece's pose. The piece's board-local
     * bottom-left (x, y) lands at canvas (stripX + x, stripY + boardLength - y).
     */
    public static double[] canvasAffine(double stripX, double stripY, double boardLength,
                                        double x, double y, double width, double height, int rotationDeg) {
        // The piece's bottom-left on the canvas; rotations below shift the origin so the turned
        // box keeps this corner.
        double cornerX = stripX + x;
        // Canvas y grows down, so board y is flipped against the board length: y=0 sits at the
        // board's bottom edge.
        double cornerY = stripY + boardLength - y;   // v (image-down) of the piece's bottom-edge
        // matrix row pairs
        double mxx, mxy, myx, myy, tx, ty;
        // Throws for non-90 rotations; otherwise negatives wrap, so -90 draws as 270.
        switch (PlacementMath.normalizeRotation(rotationDeg)) {
            case 90 -> {
                mxx = 0; mxy = -1; myx = -1; myy = 0;
                // At 90 the turned box is height wide, so the origin shifts right by height; local
                // (0,0) maps to (cornerX+height, cornerY).
                tx = cornerX + height; ty = cornerY;
            }
            case 180 -> {
                mxx = -1; mxy = 0; myx = 0; myy = 1;
                // At 180 the origin moves to the box's far corner: right by width and up by height
                // on the canvas.
                tx = cornerX + width; ty = cornerY - height;
            }
            case 270 -> {
                mxx = 0; mxy = 1; myx = 1; myy = 0;
                // At 270 the turned box is width tall; local (0,0) maps to (cornerX,
                // cornerY-width).
                tx = cornerX; ty = cornerY - width;
            }
            default -> {                                   // 0: local +x -> screen right, local +y -> screen up
                mxx = 1; mxy = 0; myx = 0; myy = -1;
                tx = cornerX; ty = cornerY;
            }
        }
        return new double[] { mxx, mxy, tx, myx, myy, ty };
    }
}
