package ca.lanrazo.polygon;

/**
 * Tuning constants for the Clipper polygon library's internal algorithms.
 *
 * <p>These values control precision, tolerance, and coordinate scaling
 * throughout the offset, contour reconstruction, and boolean operations.
 *
 * <h3>Precision hierarchy</h3>
 * <pre>
 * DEGENERATE_LENGTH_SQ  = 1e-30  (min edge length²)
 * HORIZONTAL_TOLERANCE  = 1e-15  (horizontal edge detection)
 * PARALLEL_TOLERANCE    = 1e-12  (line-line intersection — parallel/collinear)
 * EPSILON               = 1e-9   (general degenerate detection — matches GeometryUtil)
 * GRID_SCALE            = 1e6    (spatial hash resolution — 1 nanometer at mm scale)
 * </pre>
 *
 * <h3>Arc tolerance parameters</h3>
 * <pre>
 * ARC_TOLERANCE         = 0.25   (general offset)
 * OFFSET_ARC_TOLERANCE  = 0.005  (spatialized offset — tighter curvature detection)
 * LINEARIZATION_CHORD   = 0.1    (arc-to-line — max chord deviation)
 * </pre>
 */
public final class ClipperConfig {
    private ClipperConfig() {}

    // ─── General precision constants ────────────────────────────────

    /** General-purpose epsilon for degenerate geometry detection. */
    public static final double DEFAULT_EPSILON = 1e-9;

    /** Minimum entity length². Entities shorter than sqrt(this) are
     *  treated as degenerate. */
    public static final double DEGENERATE_LENGTH_SQ = 1e-30;

    /** Minimum cross product magnitude for line-line intersection parameter.
     *  Segments with cross product below this are treated as parallel. */
    public static final double PARALLEL_TOLERANCE = 1e-12;

    /** Tolerance for treating an edge as horizontal. */
    public static final double HORIZONTAL_TOLERANCE = 1e-15;

    // ─── Spatial hash scale ─────────────────────────────────────────

    /** Scale factor for spatial hash grid keys. 1e6 means coordinates are
     *  rounded to 1 nanometer before hashing. */
    public static final double DEFAULT_GRID_SCALE = 1e6;

    // ─── Arc tolerance parameters ───────────────────────────────────

    /** Max chord deviation from true arc for general offset output. */
    public static final double DEFAULT_ARC_TOLERANCE = 0.25;

    /** Max chord deviation for spatially-grouped offset input. Tighter than
     *  general arc tolerance to preserve small arc curvature. */
    public static final double DEFAULT_OFFSET_ARC_TOLERANCE = 0.005;

    /** Max chord deviation for arc-to-polyline linearization. */
    public static final double DEFAULT_LINEARIZATION_CHORD = 0.1;

    /** Miter limit used for offset joins. */
    public static final double DEFAULT_MITER_LIMIT = 2.0;

    // ─── Contour reconstruction tolerances ──────────────────────────

    /** Tolerance for vertex split detection during fragment classification. */
    public static final double DEFAULT_FRAGMENT_THRESHOLD = 1e-3;

    /** Multiplier applied when nudging collinear midpoints to resolve which
     *  subdivided segment they belong to. */
    public static final double DEFAULT_NUDGE_MULTIPLIER = 1000.0;

    /** Curvature threshold below which bbox refinement is skipped. For nearly-
     *  straight arcs, chord endpoints are sufficient for tight bounding boxes. */
    public static final double NEAR_STRAIGHT_CURVATURE = 0.002;
}
