package ca.lanrazo.cam.geometry.dogbone;

/**
 * Defines which side of a path to cut material.
 */
public enum CutSide {

    /** Cut material inward (interior cut). */
    INSIDE,

    /** Cut material outward (exterior cut). */
    OUTSIDE
}
