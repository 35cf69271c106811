package ca.lanrazo.polygon.offset;

/// Join style for buffered polygons at vertices.
public enum JoinStyle {

    /// Round join with an arc filling the gap at each vertex.
    ROUND,
    /// Square join connecting adjacent offset edges with a straight line.
    SQUARE,
    /// Miter join at vertices, bounded by the miter limit.
    MITER
}
