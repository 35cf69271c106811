package ca.lanrazo.polygon;

import java.util.Objects;

/**
 * A contour edge with an exact arc center, preventing recompute-from-points
 * precision loss for chain-linked contours.
 *
 * <p>When an arc contour is sampled into a polygon, only the start and end
 * points are preserved. The center is lost. If the contour is stored with
 * the center attached, downstream operations can snap fitted centers to
 * the exact original.
 *
 * <p>Lines have no center — a line-only contour stores no EdgeArcs.
 *
 * @param center     the exact arc center
 * @param clockwise  whether the sweep is clockwise
 * @param linearized whether this edge was linearized from an arc or spline
 */
public record EdgeArc(Point center, boolean clockwise, boolean linearized) {

    /** Convenience constructor defaulting {@code linearized} to {@code false}. */
    public EdgeArc(Point center, boolean clockwise) {
        this(center, clockwise, false);
    }

    /**
     * Only center is checked; both boolean fields are primitives and cannot be null.
     */
    public EdgeArc {
        Objects.requireNonNull(center, "center must not be null");
    }

    /** Returns a reversed copy — flips clockwise. Center is invariant. */
    public EdgeArc reversed() {
        // Reversing traversal flips direction; the circle itself is unchanged.
        return new EdgeArc(center, !clockwise, linearized);
    }

    /** Returns a copy with {@code linearized = true}. */
    public EdgeArc asLinearized() {
        return new EdgeArc(center, clockwise, true);
    }

    /**
     * Returns a copy with the center projected onto the perpendicular bisector
     * of the given start/end points, correcting any floating-point error
     * accumulated during chain tracing. Does NOT change clockwise.
     *
     * <p>The projection removes only the component of the center offset that
     * runs along the chord; the component along the bisector is preserved.
     */
    public EdgeArc snapCenter(Point start, Point end) {
        double dx = end.x() - start.x(), dy = end.y() - start.y();
        double lenSq = dx * dx + dy * dy;
        // With coincident endpoints there is no bisector, so the edge is returned unchanged.
        if (lenSq < GeometryUtil.EPSILON_SQ) return this;
        double mx = (start.x() + end.x()) / 2, my = (start.y() + end.y()) / 2;
        // Vector from chord midpoint to current center
        double cx = center.x() - mx, cy = center.y() - my;
        // Component along the bisector direction (-dy, dx) — this is kept
        double t = (-dy * cx + dx * cy) / lenSq;
        // Drop the chord-parallel component: center = midpoint + bisector component
        Point snapped = new Point(mx - dy * t, my + dx * t);
        return new EdgeArc(snapped, clockwise, linearized);
    }

    /**
     * Constructs an {@link Arc} from start/end points using this edge's center.
     *
     * <p>Uses the exact radius from the start point.
     *
     * @param start the arc start point
     * @param end   the arc end point (must be at the same radius as start)
     * @return the constructed arc, or {@code null} if start is at the center
     */
    public Arc toArc(Point start, Point end) {
        double dx = start.x() - center.x(), dy = start.y() - center.y();
        double r2 = dx * dx + dy * dy;
        // A start point at the center has no defined radius or angle.
        if (r2 <= GeometryUtil.EPSILON_SQ) return null;
        // Radius comes from start only; an end at a different radius is placed by angle alone.
        double radius = Math.sqrt(r2);
        double sa = Math.atan2(dy, dx);
        double ea = Math.atan2(end.y() - center.y(), end.x() - center.x());
        double sweep;
        if (clockwise) {
            sweep = -normalizeAngle(sa - ea);
            // Equal start and end angles give a full circle, matching CircleFit.sweepAngle.
            if (sweep == 0) sweep = -2 * Math.PI;
        } else {
            sweep = normalizeAngle(ea - sa);
            if (sweep == 0) sweep = 2 * Math.PI;
        }
        return new Arc(center, radius, sa, sweep);
    }

    private static double normalizeAngle(double angle) {
        // Java % keeps the sign of the dividend, so negative results are shifted into [0, 2π).
        double a = angle % (2 * Math.PI);
        if (a < 0) a += 2 * Math.PI;
        return a;
    }
}
