package ca.lanrazo.generative;

import ca.lanrazo.polygon.BoundingBox;

/** Board-extent checks shared by the solved and the manual layouts. */
final class Boards {

    /** Slack for floating-point round-off at the board edge`(mm)`. */
    private static final double EPS = 1e-6;

    private Boards() { }

    /** True when {@code bounds} lies wholly on a {@code boardWidth × boardLength} board at the origin. */
    static boolean within(BoundingBox bounds, double boardWidth, double boardLength) {
        // Touching an edge counts as within. For example, a maxX of 600.0000005 on a 600 mm board
        // still passes.
        return bounds.minX() >= -EPS && bounds.minY() >= -EPS
                && bounds.maxX() <= boardWidth + EPS && bounds.maxY() <= boardLength + EPS;
    }
}
