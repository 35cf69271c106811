package ca.lanrazo.cam.geometry;

/**
 * Polygon winding direction: whether a contour wraps counter-clockwise (CCW) or clockwise (CW).
 */
public enum WindingDirection {
    /** Counter-clockwise winding. */
    CCW,
    /** Clockwise winding. */
    CW
}
