package ca.lanrazo.polygon.offset;

/// End-cap style for buffered paths.
public enum EndCapStyle {

    /// Round end cap.
    ROUND,
    /// Square end cap.
    SQUARE,
    /// Butt end cap (flat, no extension).
    BUTT
}
