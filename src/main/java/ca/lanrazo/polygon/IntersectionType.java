package ca.lanrazo.polygon;

/**
 * Classification of how two geometric entities intersect.
 */
public enum IntersectionType {

    /** Edges cross each other properly at a single point. */
    CROSSING,

    /** An edge's vertex lies on the other edge's interior. */
    TOUCH_VERTEX,

    /** Edges are collinear and share a sub-segment. */
    OVERLAP
}
