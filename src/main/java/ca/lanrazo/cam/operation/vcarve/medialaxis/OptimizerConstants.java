package ca.lanrazo.cam.operation.vcarve.medialaxis;

/**
 * Numerical thresholds shared across the medial-axis optimizer.
 */
final class OptimizerConstants {

    /** Minimum arc radius for G2/G3 emission. */
    static final double MIN_ARC_RADIUS = 0.001;

    /** Maximum outer-loop passes for overcut elimination. */
    static final int MAX_OVERCUT_PASSES = 50;

    /** Minimum sample count for arc fitting (2 endpoints + 1 interior). */
    static final int MIN_POINTS_FOR_ARC = 3;

    /** Reject arc fits with chord shorter than this. */
    static final double MIN_ARC_CHORD = 0.1;

    /** Ignore overcut deviations smaller than this (numerical noise). */
    static final double OVERCUT_EPSILON = 1e-6;

    /** Guard against dividing by near-zero values. */
    static final double NUMERIC_EPSILON = 1e-9;

    /** Treat a segment as a degenerate point if its length is below this (numerical safety). */
    static final double LENGTH_EPSILON = 1e-12;

    /** Same idea as {@link #LENGTH_EPSILON} but in squared form for {@code dx*dx+dy*dy} checks. */
    static final double ZERO_LENGTH_SQ = 1e-20;

    /**
     * Maximum number of consecutive failing j values scanned before the line-fit loop
     * stops.
     */
    static final int MAX_LINE_FAILURES = 5;

    /** Depth step. */
    static final double DEPTH_STEP = 0.05;

    /**
     * Holds only static constants and is not meant to be instantiated.
     */
    private OptimizerConstants() {}
}
