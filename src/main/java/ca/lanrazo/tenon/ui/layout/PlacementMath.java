package ca.lanrazo.tenon.ui.layout;

/** Pure layout-placement math: legal rotations, turning a size, and the drop clamp.
 *  Boards are rectangular; parts turn by 0/90/180/270. No JavaFX, unit-testable. */
public final class PlacementMath {

    private PlacementMath() { }

    /** The only legal rotations. */
    public static int normalizeRotation(int rotationDeg) {
        // floorMod keeps negatives in 0..359, e.g. -90 gives 270 where % would give -90.
        int r = Math.floorMod(rotationDeg, 360);
        // Rejects any angle not on a quarter turn, e.g. 45, rather than rounding it.
        if (r % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90, got " + rotationDeg);
        return r;
    }

    /** Turn by a 90-multiple; negatives and full turns wrap into 0..270. */
    public static int turn(int rotationDeg, int stepDeg) {
        // E.g. turn(270, 180) gives 90; a step that is not a multiple of 90 throws.
        return normalizeRotation(rotationDeg + stepDeg);
    }

    /** w x h turned by a (normalised) rotation — swaps dims at 90/270. Length-2 = {turnedW, turnedH}. */
    public static double[] turnedSize(double w, double h, int rotationDeg) {
        int quarters = normalizeRotation(rotationDeg) / 90;
        // Odd quarter turns swap the sides: a 100x40 part at 90 occupies 40x100.
        return quarters % 2 == 0 ? new double[] { w, h } : new double[] { h, w };
    }

    /**
     * The drop pose for a part at board-local {@code (localX,localY)} with the turned size
     * {@code (turnedW,turnedH)} (rotation already baked), clamped gap-0 inside the board.
     * {@code (localX,localY)} is the requested min corner in board-local mm (y up).
     * {@code boardWidth/Length <= 0} disables the clamp on that axis. A part larger than the board
     * pins to 0 rather than fling negative. Length-2 result.
     */
    public static double[] dropPose(double localX, double localY, double turnedW, double turnedH,
                                    double boardWidth, double boardLength) {
        return new double[] { clamp(localX, boardWidth, turnedW), clamp(localY, boardLength, turnedH) };
    }

    private static double clamp(double value, double boardExtent, double pieceExtent) {
        // A zero or negative extent means unknown board size, so that axis is left unclamped.
        if (boardExtent <= 0) return value;
        double size = boardExtent - pieceExtent;
        // A part as large as or larger than the board pins to 0 rather than going negative.
        if (size <= 0) return 0;
        // E.g. board 600, part 100: value 550 clamps to 500 and -20 clamps to 0.
        return Math.max(0, Math.min(value, size));
    }
}
