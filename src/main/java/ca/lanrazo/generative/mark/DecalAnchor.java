package ca.lanrazo.generative.mark;

import ca.lanrazo.polygon.Point;

/**
 * Which point of a decal's box a placement refers to.
 */
public enum DecalAnchor {
    CENTER,
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    MIDDLE_LEFT, MIDDLE_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /** Where this anchor lies, for a decal whose centre is {@code (x, y)}. */
    public Point pointOn(double x, double y, double width, double height) {
        // Offsets are half-extents from the centre, Y upward: TOP_LEFT of a 10×4 decal at (0,0) is
        // (-5,2).
        Point offset = offset(width, height);
        return new Point(x + offset.x(), y + offset.y());
    }

    /**
     * The decal centre whose anchor lands on {@code (px, py)} — the inverse of {@link #pointOn}.
     */
    public Point centreFrom(double px, double py, double width, double height) {
        // Subtracts the same offset pointOn adds, so the two round-trip exactly.
        Point offset = offset(width, height);
        return new Point(px - offset.x(), py - offset.y());
    }

    private Point offset(double width, double height) {
        double dx = switch (this) {
            case CENTER, TOP_CENTER, BOTTOM_CENTER -> 0.0;
            case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> -width / 2.0;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> width / 2.0;
        };
        double dy = switch (this) {
            case CENTER, MIDDLE_LEFT, MIDDLE_RIGHT -> 0.0;
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> height / 2.0;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> -height / 2.0;
        };
        return new Point(dx, dy);
    }
}
