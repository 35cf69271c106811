package ca.lanrazo.polygon.offset;

import java.util.Objects;

/// Options for buffer end caps, joins and miter limit.
public record BufferOptions(EndCapStyle endCapStyle, JoinStyle joinStyle, double miterLimit) {

    /// @param endCapStyle how the buffer handles open path ends
    /// @param joinStyle   how the buffer joins polygon edges at vertices
    /// @param miterLimit  maximum miter length ratio
    public BufferOptions {
        // miterLimit is not validated, so any double, including zero, negative or NaN, is
        // accepted.
        Objects.requireNonNull(endCapStyle, "endCapStyle must not be null");
        Objects.requireNonNull(joinStyle, "joinStyle must not be null");
    }

    /// Returns buffer options with round caps, miter join, and miter limit 2.0.
    public static BufferOptions defaults() {
        // These are the values used when a caller supplies no options.
        return new BufferOptions(EndCapStyle.ROUND, JoinStyle.MITER, 2.0);
    }

    /// Create a copy with a different end-cap style.
    public BufferOptions withEndCapStyle(EndCapStyle endCapStyle) {
        // Each with-method builds a new record through the canonical constructor, so the null
        // checks apply to copies as well.
        return new BufferOptions(endCapStyle, joinStyle, miterLimit);
    }

    /// Create a copy with a different join style.
    public BufferOptions withJoinStyle(JoinStyle joinStyle) {
        return new BufferOptions(endCapStyle, joinStyle, miterLimit);
    }

    /// Create a copy with a different miter limit.
    public BufferOptions withMiterLimit(double miterLimit) {
        return new BufferOptions(endCapStyle, joinStyle, miterLimit);
    }
}
