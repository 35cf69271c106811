package ca.lanrazo.medialaxis.core;

/**
 * Core constants and configuration for the Voronoi diagram library.
 * 
 * <p>This class centralizes constant values used throughout the library,
 * including epsilon values for numerical stability and index constants for
 * edge/cell classification.
 * 
 * <h2>Design Notes</h2>
 * <p>Several constants share the same underlying value (0, 1) but represent
 * different concepts in different contexts. For example:
 * <ul>
 *   <li>{@link #FORWARD} = 1 (direction: 0=REVERSE, 1=FORWARD)</li>
 *   <li>{@link #RIGHT} = 1 (site position: 0=LEFT, 1=RIGHT)</li>
 *   <li>{@link #POSITIVE} = 1 (orientation: 0=NEGATIVE, 1=POSITIVE)</li>
 * </ul>
 * 
 * <p>These are kept as separate constants for semantic clarity, even when numeric
 * values overlap.
 */
public final class Constants {
    
    /**
     * All members are static, so no instances are ever needed.
     */
    private Constants() {
        // Non-instantiable utility class
    }
    
    // ========================================================================
    // Numerical Stability Constants
    // ========================================================================
    
    /** Small epsilon value for floating-point comparisons to avoid numerical errors */
    public static final double EPSILON = 1e-5;
    
    // ========================================================================
    // Site Position Index Constants
    // ========================================================================
    
    // These share the same underlying values as other constants below but represent
    // different concepts in different contexts. Kept separate for semantic clarity.
    
    /** Low/source point index */
    public static final int LOW = 0;
    
    /** High/end point index */
    public static final int HIGH = 1;
    
    // ========================================================================
    // Site Location Index Constants
    // ========================================================================
    
    /** Left site side index */
    public static final int LEFT = 0;
    
    /** Right site side index */
    public static final int RIGHT = 1;
    
    // ========================================================================
    // Edge Direction Constants
    // ========================================================================
    
    /** Counterclockwise direction index */
    public static final int COUNTERCLOCKWISE = 1;
    
    /** Clockwise direction index */
    public static final int CLOCKWISE = 0;
    
    /** Forward direction index */
    public static final int FORWARD = 1;
    
    /** Reverse direction index */
    public static final int REVERSE = 0;
    
    // ========================================================================
    // Orientation Constants
    // ========================================================================
    
    /** Negative orientation index */
    public static final int NEGATIVE = 0;
    
    /** Positive orientation index */
    public static final int POSITIVE = 1;
    
    // ========================================================================
    // Axis Orientation Constants
    // ========================================================================
    
    /** Horizontal axis index */
    public static final int HORIZONTAL = 0;
    
    /** Vertical axis index */
    public static final int VERTICAL = 1;
    
    // ========================================================================
    // Direction Constants
    // ========================================================================
    
    /** West/left direction */
    public static final int WEST = 0;
    
    /** East/right direction */
    public static final int EAST = 1;
    
    /** South/bottom direction */
    public static final int SOUTH = 2;
    
    /** North/top direction */
    public static final int NORTH = 3;
    
    /** Proximal direction */
    public static final int PROXIMAL = 2;
    
    /** Down direction */
    public static final int DOWN = 4;
    
    /** Up direction */
    public static final int UP = 5;
    
    // ========================================================================
    // Polygon Winding Constants
    // ========================================================================
    
    /** Clockwise winding direction index */
    public static final int CLOCKWISE_WINDING = 0;
    
    /** Counterclockwise winding direction index */
    public static final int COUNTERCLOCKWISE_WINDING = 1;
    
    /** Unknown winding direction index */
    public static final int UNKNOWN_WINDING = 2;
    
    // ========================================================================
    // Tolerance Constants
    // ========================================================================
    
    /** Relative tolerance for geometric computations */
    public static final double GEOMETRIC_RELATIVE_TOLERANCE = 1E-10;
    
    /** Relative tolerance for predicate decisions */
    public static final double PREDICATE_RELATIVE_TOLERANCE = 1E-12;
    
    /** Relative tolerance for arithmetic operations */
    public static final double ARITHMETIC_RELATIVE_TOLERANCE = 1E-14;
    
    /** Small absolute floor for relative epsilon checks */
    public static final double EPSILON_FLOOR = 1e-30;
    
    // ========================================================================
    // Bit Manipulation Constants
    // ========================================================================
    
    /** Number of low bits used for a packed category field */
    public static final int BITS_SHIFT = 5;
    
    /** Mask for 5 bits: 00011111b */
    public static final int BITS_MASK = (1 << BITS_SHIFT) - 1;
}
