package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.ClipperConfig;
import ca.lanrazo.polygon.ExecutionStrategy;

import java.util.Objects;

/**
 * Configuration for offset/buffer operations.
 *
 * @param joinStyle   applied at convex and reflex vertices
 * @param miterLimit  (MITER only) cap on miter spike length; corners
 *                    demanding a longer spike fall back to SQUARE
 * @param strategy    execution strategy — {@code serial}, {@code parallel},
 *                    or custom
 * @param arcTolerance arc tolerance
 * @param verify      when true (the default), offset results are checked for
 *                    inward gouging against the input boundary and
 *                    {@link OffsetVerificationException} is thrown on a
 *                    detection. See {@link OffsetVerifier}
 */
public record OffsetOptions(
    JoinStyle joinStyle,
    double miterLimit,
    ExecutionStrategy strategy,
    double arcTolerance,
    boolean verify
) {
    /**
     * Numeric fields are not range-checked here; only null references are rejected.
     */
    public OffsetOptions {
        Objects.requireNonNull(joinStyle, "joinStyle must not be null");
        Objects.requireNonNull(strategy, "strategy must not be null");
    }

    /** Constructor with verification enabled. */
    public OffsetOptions(JoinStyle joinStyle, double miterLimit,
                         ExecutionStrategy strategy, double arcTolerance) {
        this(joinStyle, miterLimit, strategy, arcTolerance, true);
    }

    public static OffsetOptions defaults() {
        // The defaults are a ROUND join, miter limit 2.0 (which ROUND ignores), serial execution,
        // arc tolerance 0.005 and verification on.
        return new OffsetOptions(JoinStyle.ROUND, ClipperConfig.DEFAULT_MITER_LIMIT, ExecutionStrategy.serial(), 0.005, true);
    }

    /**
     * Each with-method builds a new record with one field changed, so the null checks run again on
     * the new value.
     */
    public OffsetOptions withJoinStyle(JoinStyle style) {
        return new OffsetOptions(style, miterLimit, strategy, arcTolerance, verify);
    }

    public OffsetOptions withMiterLimit(double limit) {
        return new OffsetOptions(joinStyle, limit, strategy, arcTolerance, verify);
    }

    public OffsetOptions withStrategy(ExecutionStrategy strategy) {
        return new OffsetOptions(joinStyle, miterLimit, strategy, arcTolerance, verify);
    }

    public OffsetOptions withArcTolerance(double tolerance) {
        return new OffsetOptions(joinStyle, miterLimit, strategy, tolerance, verify);
    }

    public OffsetOptions withVerify(boolean verify) {
        return new OffsetOptions(joinStyle, miterLimit, strategy, arcTolerance, verify);
    }
}
