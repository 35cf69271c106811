package ca.lanrazo.cam.geometry;

/**
 * How offset paths join at corners.
 */
public enum JoinStyle {
    /**
     * SQUARE, ROUND and MITER are the join choices; offset without a style uses ROUND.
     */
    SQUARE,
    ROUND,
    MITER
}
