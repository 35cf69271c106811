package ca.lanrazo.polygon;

/**
 * Computational geometry primitives used across the library.
 * All methods are stateless static utilities.
 */
public final class GeometryUtil {
    private GeometryUtil() {}

    public static final double EPSILON = ClipperConfig.DEFAULT_EPSILON;
    /**
     * Square of EPSILON (1e-9), for comparing squared lengths and products of two lengths.
     */
    public static final double EPSILON_SQ = 1e-18;

    /**
     * Signed area of the triangle (p, q, r) multiplied by 2.
     * Positive = counterclockwise, negative = clockwise, zero = collinear.
     */
    public static double orientation(Point p, Point q, Point r) {
        return (q.x() - p.x()) * (r.y() - p.y()) - (q.y() - p.y()) * (r.x() - p.x());
    }

    /**
     * Tests if point p lies on segment (a, b) within epsilon tolerance.
     */
    public static boolean pointOnSegment(Point p, Point a, Point b) {
        double cross = (p.x() - a.x()) * (b.y() - a.y()) - (p.y() - a.y()) * (b.x() - a.x());
        double lenSq = a.distanceSquaredTo(b);
        // Below EPSILON length the segment is treated as a point.
        if (lenSq < EPSILON_SQ) {
            // Degenerate segment: check if p coincides with a
            return a.distanceSquaredTo(p) < EPSILON_SQ;
        }
        // Perpendicular distance² = cross² / lenSq; threshold EPSILON² ≈ 1e-18
        if (cross * cross > EPSILON_SQ * lenSq) return false;

        double dot = (p.x() - a.x()) * (b.x() - a.x()) + (p.y() - a.y()) * (b.y() - a.y());
        // Projection must fall within the segment; the slack is an absolute EPSILON on the dot
        // product, which has units of length squared.
        return dot >= -EPSILON && dot <= lenSq + EPSILON;
    }

    /**
     * Computes the intersection point of segments (p1, p2) and (p3, p4).
     * Returns null if the segments do not intersect.
     */
    public static Point segmentIntersection(Point p1, Point p2, Point p3, Point p4) {
        double d1x = p2.x() - p1.x(), d1y = p2.y() - p1.y();
        double d2x = p4.x() - p3.x(), d2y = p4.y() - p3.y();
        double denom = d1x * d2y - d1y * d2x;

        double dx = p3.x() - p1.x(), dy = p3.y() - p1.y();
        // Parallel or overlapping segments give null, so collinear overlap is never reported here.
        if (Math.abs(denom) < EPSILON) return null; // parallel or coincident

        // t is the parameter along p1→p2 and u along p3→p4; both must lie in [0,1] within EPSILON.
        double t = (dx * d2y - dy * d2x) / denom;
        double u = (dx * d1y - dy * d1x) / denom;

        if (t >= -EPSILON && t <= 1 + EPSILON && u >= -EPSILON && u <= 1 + EPSILON) {
            return new Point(p1.x() + t * d1x, p1.y() + t * d1y);
        }
        return null;
    }

    /**
     * Computes the parameter {@code t} of the intersection point on the
     * line defined by points {@code (p1, p2)}.
     *
     * <p>Returns {@code t} such that the infinite-line intersection is at
     * {@code p1 + t*(p2-p1)}. The parameter can be any real number (negative
     * for intersections behind p1, &gt;1 for intersections beyond p2).
     *
     * <p>Returns {@link Double#NaN} if the lines are parallel (denominator
     * below {@link #EPSILON}).
     */
    public static double lineIntersectionParam(Point p1, Point p2, Point p3, Point p4) {
        double d1x = p2.x() - p1.x(), d1y = p2.y() - p1.y();
        double d2x = p4.x() - p3.x(), d2y = p4.y() - p3.y();
        double denom = d1x * d2y - d1y * d2x;
        // Uses EPSILON, while lineLineIntersection uses the smaller PARALLEL_TOLERANCE, so
        // near-parallel inputs can differ between them.
        if (Math.abs(denom) < EPSILON) return Double.NaN;
        double dx = p3.x() - p1.x(), dy = p3.y() - p1.y();
        return (dx * d2y - dy * d2x) / denom;
    }

    /**
     * Checks if two doubles are approximately equal within {@link #EPSILON}.
     */
    public static boolean approxEqual(double a, double b) {
        // Absolute tolerance; values that differ slightly but are very large compare unequal.
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Checks if two points are approximately equal via
     * {@link Point#approximatelyEquals(Point)}.
     */
    public static boolean pointsEqual(Point a, Point b) {
        return a.approximatelyEquals(b);
    }

    /**
     * Signed area of the triangle formed by three points.
     * Positive value indicates counterclockwise orientation,
     * negative indicates clockwise, zero indicates collinear.
     */
    public static double triangleArea(Point a, Point b, Point c) {
        // Half of orientation(a, b, c).
        return 0.5 * ((b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x()));
    }

    /**
     * Computes the intersection point of lines (a1, a2) and (b1, b2).
     * Unlike {@link #segmentIntersection}, this does NOT check that the
     * intersection lies within the segment bounds — it treats both inputs
     * as infinite lines.
     *
     * <p>Returns null if lines are parallel (|denom| &lt; 1e-12).
     */
    public static Point lineLineIntersection(Point a1, Point a2, Point b1, Point b2) {
        double dx1 = a2.x() - a1.x(), dy1 = a2.y() - a1.y();
        double dx2 = b2.x() - b1.x(), dy2 = b2.y() - b1.y();
        double det = dx1 * dy2 - dy1 * dx2;
        if (Math.abs(det) < ClipperConfig.PARALLEL_TOLERANCE) return null;
        double t = ((b1.x() - a1.x()) * dy2 - (b1.y() - a1.y()) * dx2) / det;
        // t is unbounded, so nearly parallel lines can give far-away points.
        return new Point(a1.x() + t * dx1, a1.y() + t * dy1);
    }
}
