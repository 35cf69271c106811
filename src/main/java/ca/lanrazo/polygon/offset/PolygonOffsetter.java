/*
 * Offsets every polygon of a set by a signed distance, with join style, miter limit and execution
 * strategy supplied through the overloads, and merges the results. offsetCore checks whether the
 * set has any counter-clockwise contour, builds one raw offset loop per polygon through
 * RawOffsetBuilder under the given strategy, drops polygons that yield none, and unions the rest
 * under a fill rule. A process-wide flag, checked after each call that requests verification,
 * decides whether OffsetVerifier receives the input, distance and result.
 */
package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.clip.PolygonClipper;
import ca.lanrazo.polygon.internal.ParallelExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PolygonOffsetter {

    private PolygonOffsetter() {}

    /**
     * Off by default and shared by every caller; AtomicBoolean makes a change visible to later
     * reads on other threads.
     */
    private static final AtomicBoolean OFFSET_VERIFICATION_ENABLED =
            new AtomicBoolean();

    public static void setOffsetVerificationEnabled(boolean enabled) {
        OFFSET_VERIFICATION_ENABLED.set(enabled);
    }

    public static boolean isOffsetVerificationEnabled() {
        return OFFSET_VERIFICATION_ENABLED.get();
    }

    public static PolygonSet offset(PolygonSet input, double distance) {
        return offset(input, distance, JoinStyle.ROUND);
    }

    public static PolygonSet offset(PolygonSet input, double distance, JoinStyle joinStyle) {
        return offset(input, distance, joinStyle, 2.0);
    }

    public static PolygonSet offset(PolygonSet input, double distance, JoinStyle joinStyle, double miterLimit) {
        return offset(input, distance, joinStyle, miterLimit, ExecutionStrategy.serial());
    }

    public static PolygonSet offset(
            PolygonSet input, double distance, JoinStyle joinStyle, double miterLimit,
            ExecutionStrategy strategy) {
        return offset(input, distance, joinStyle, miterLimit, strategy, 0.0);
    }

    public static PolygonSet offset(PolygonSet input, double distance, OffsetOptions options) {
        return offsetCore(
                input, distance, options.joinStyle(), options.miterLimit(), options.strategy(),
                options.verify());
    }

    public static PolygonSet offset(
            PolygonSet input, double distance, JoinStyle joinStyle, double miterLimit,
            ExecutionStrategy strategy,
            double arcTolerance) {
        // This overload always requests verification, but verification still runs only while the
        // global flag is on.
        return offsetCore(input, distance, joinStyle, miterLimit, strategy, true);
    }

    private static PolygonSet offsetCore(
            PolygonSet input, double distance, JoinStyle joinStyle, double miterLimit,
            ExecutionStrategy strategy, boolean verify) {
        Objects.requireNonNull(input, "input must not be null");
        Objects.requireNonNull(joinStyle, "joinStyle must not be null");
        Objects.requireNonNull(strategy, "strategy must not be null");
        if (input.isEmpty()) return PolygonSet.empty();
        // When the magnitude is below 1e-9, the input set itself is returned, not a copy, and no
        // verification runs.
        if (Math.abs(distance) < 1e-09) return input;

        // True only when no polygon is counter-clockwise, i.e. the input has no outer contour.
        boolean hasOuter = false;
        for (Polygon p : input.polygons()) {
            if (p.isCounterClockwise()) {
                hasOuter = true;
                break;
            }
        }
        boolean isAllHoles = !hasOuter;

        // All-hole: negate the delta, then union with FillRule.NEGATIVE.
        double groupDelta = isAllHoles ? -distance : distance;

        // Pre-compute the squared miter limit once across all polygons.
        double mitLimSqr = miterLimit <= 1.0 ? 2.0 : 2.0 / (miterLimit * miterLimit);
        final double gd = groupDelta;
        final double mls = mitLimSqr;

        List<Polygon> rawPaths = ParallelExecutor.parallelMap(input.polygons(),
                polygon -> RawOffsetBuilder.build(polygon, gd, joinStyle, mls), strategy);

        List<Polygon> filtered = new ArrayList<>();
        for (Polygon p : rawPaths) {
            // build returns null for fewer than two vertices, for a polygon judged to collapse, or
            // when arc coalescing fails; such polygons add nothing.
            if (p != null) filtered.add(p);
        }

        if (filtered.isEmpty()) return PolygonSet.empty();

        // All-hole: FillRule.NEGATIVE; otherwise FillRule.POSITIVE.
        FillRule fillRule = isAllHoles ? FillRule.NEGATIVE : FillRule.POSITIVE;
        // POSITIVE keeps regions with positive winding, where counter-clockwise offsets are not
        // cancelled by clockwise hole offsets. When every contour is clockwise, every covered
        // region winds negatively, which is why NEGATIVE is used.
        PolygonSet result = PolygonClipper.union(
                new PolygonSet(filtered), PolygonSet.empty(), fillRule);
        maybeVerify(input, distance, result, verify);
        return result;
    }

    private static void maybeVerify(
            PolygonSet input, double distance, PolygonSet result, boolean verify) {
        // Both the per-call request and the global flag must be true.
        if (verify && OFFSET_VERIFICATION_ENABLED.get()) {
            OffsetVerifier.verify(input, distance, result);
        }
    }
}
