package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Cubic Bezier curve segment defined by four control points:
 * start point P₀, two control points P₁ and P₂, and end point P₃.
 *
 * <p>The curve passes through P₀ at t=0 and P₃ at t=1. The tangent
 * at P₀ points from P₀ toward P₁; the tangent at P₃ points from P₂
 * toward P₃. P₁ and P₂ are "pulled" toward the curve but need not
 * lie on it.
 */
public record CubicBezier(Point p0, Point p1, Point p2, Point p3) {

    /**
     * Points are required non-null so every later method can read coordinates without checks.
     */
    public CubicBezier {
        Objects.requireNonNull(p0, "p0 must not be null");
        Objects.requireNonNull(p1, "p1 must not be null");
        Objects.requireNonNull(p2, "p2 must not be null");
        Objects.requireNonNull(p3, "p3 must not be null");
    }

    /** Evaluates the curve point at parameter t ∈ [0, 1]. Bernstein form. */
    public Point evaluate(double t) {
        // u = 1 - t; evaluating outside [0, 1] extrapolates instead of failing.
        double u = 1 - t;
        double uu = u * u;
        double uuu = uu * u;
        double tt = t * t;
        double ttt = tt * t;

        return new Point(
                uuu * p0.x() + 3 * uu * t * p1.x() + 3 * u * tt * p2.x() + ttt * p3.x(),
                uuu * p0.y() + 3 * uu * t * p1.y() + 3 * u * tt * p2.y() + ttt * p3.y()
        );
    }

    /**
     * First derivative (tangent vector) at parameter t. NOT normalized.
     */
    public Point tangentAt(double t) {
        double u = 1 - t;
        // Derivative of the Bernstein form, written with explicit control-point differences
        double dx01 = p1.x() - p0.x(), dy01 = p1.y() - p0.y();
        double dx12 = p2.x() - p1.x(), dy12 = p2.y() - p1.y();
        double dx23 = p3.x() - p2.x(), dy23 = p3.y() - p2.y();

        return new Point(
                3 * u * u * dx01 + 6 * u * t * dx12 + 3 * t * t * dx23,
                3 * u * u * dy01 + 6 * u * t * dy12 + 3 * t * t * dy23
        );
    }

    /**
     * Splits this curve at parameter t using de Casteljau's algorithm.
     *
     * @param t split parameter ∈ (0, 1)
     * @return array of exactly 2 sub-curves: [left (0→t), right (t→1)]
     */
    public CubicBezier[] split(double t) {
        // De Casteljau levels: a, b, c, then d, e, then f on the curve. The left half is (p0, a,
        // d, f) and the right is (f, e, c, p3).
        Point a = lerp(p0, p1, t);
        Point b = lerp(p1, p2, t);
        Point c = lerp(p2, p3, t);
        Point d = lerp(a, b, t);
        Point e = lerp(b, c, t);
        Point f = lerp(d, e, t); // point on curve at t

        return new CubicBezier[]{
                new CubicBezier(p0, a, d, f),
                new CubicBezier(f, e, c, p3)
        };
    }

    /** Returns the reverse traversal of this curve. */
    public CubicBezier reversed() {
        return new CubicBezier(p3, p2, p1, p0);
    }

    /**
     * Tessellates this curve into a polyline with a fixed number of segments.
     *
     * @param segments number of equal parameter steps (must be ≥ 1)
     * @return polyline points from (0 to segments), including endpoints
     */
    public List<Point> tessellate(int segments) {
        if (segments < 1) throw new IllegalArgumentException("segments must be >= 1, got " + segments);
        List<Point> points = new ArrayList<>(segments + 1);
        // Uses i/segments rather than repeated addition, so the last parameter is exactly 1 and
        // ends on p3.
        for (int i = 0; i <= segments; i++) {
            points.add(evaluate((double) i / segments));
        }
        return points;
    }

    /**
     * Tessellates this curve into a polyline adaptively. Each segment's maximum
     * deviation from the true curve is at most maxDeviation.
     *
     * @param maxDeviation maximum deviation in drawing units (e.g., mm)
     * @return polyline points from 0 to 1
     */
    public List<Point> tessellate(double maxDeviation) {
        if (maxDeviation <= 0) throw new IllegalArgumentException("maxDeviation must be > 0, got " + maxDeviation);

        List<Point> points = new ArrayList<>();
        // subdivide only appends interior junctions, so both endpoints are added here and never
        // duplicated.
        points.add(p0);
        subdivide(p0, p1, p2, p3, maxDeviation, points);
        points.add(p3);

        return points;
    }

    /**
     * Converts this curve to a fitted arc/line/polyline path.
     *
     * <p>Internally tessellates at {@code tolerance / 4}, then runs the
     * arc fitting pipeline on the resulting points.
     *
     * @param tolerance maximum allowed deviation from the true curve
     * @return fitted path (arcs, lines, or both)
     */
    public PathFitter.FittedPath toFittedPath(double tolerance) {
        // Tessellating at a quarter of the tolerance leaves headroom for the fitting step's own
        // deviation.
        List<Point> raw = tessellate(tolerance / 4.0);
        return PathFitter.fit(raw, tolerance, false);
    }

    // ───── Internal ────────────────────────────────────────────────

    /**
     * Adaptive subdivision with flatness test.
     *
     * <p>Uses a line-based flatness metric: curve is flat when both interior
     * control points lie within maxDeviation of the chord.
     */
    private static void subdivide(Point p0, Point p1, Point p2, Point p3,
                                  double tol, List<Point> out) {
        // Recursion depth follows curvature; halving each step means flatness is reached quickly
        // for any positive tolerance.
        if (isFlat(p0, p1, p2, p3, tol)) {
            return; // chord approximates the curve within tolerance
        }

        Point a = mid(p0, p1);
        Point b = mid(p1, p2);
        Point c = mid(p2, p3);
        Point d = mid(a, b);
        Point e = mid(b, c);
        Point f = mid(d, e);

        subdivide(p0, a, d, f, tol, out); // left half
        // Adding f between the two recursive calls keeps the output ordered from t=0 to t=1.
        out.add(f);                         // junction point
        subdivide(f, e, c, p3, tol, out); // right half
    }

    /**
     * Checks if the curve is flat within tolerance.
     *
     * <p>Uses squared cross-product distance: a control point P is within
     * tolerance of the chord iff {@code cross² ≤ tol² · |chord|²}, avoiding
     * sqrt and division.
     */
    private static boolean isFlat(Point p0, Point p1, Point p2, Point p3, double tol) {
        double dx = p3.x() - p0.x();
        double dy = p3.y() - p0.y();
        double lenSq = dx * dx + dy * dy;
        double tolSq = tol * tol;

        // Degenerate: endpoints coincide
        if (lenSq < GeometryUtil.EPSILON_SQ) {
            // Check if all control points are within tolerance of start point
            return p0.distanceSquaredTo(p1) <= tolSq
                    && p0.distanceSquaredTo(p2) <= tolSq;
        }

        // Cross product squared distance: cross² ≤ tol² · lenSq
        double c1 = (p1.x() - p0.x()) * dy - (p1.y() - p0.y()) * dx;
        double c2 = (p2.x() - p0.x()) * dy - (p2.y() - p0.y()) * dx;
        double tolSqLenSq = tolSq * lenSq;

        return c1 * c1 <= tolSqLenSq && c2 * c2 <= tolSqLenSq;
    }

    private static Point mid(Point a, Point b) {
        // Equivalent to lerp at t=0.5, used for the fixed bisection in subdivide.
        return new Point((a.x() + b.x()) * 0.5, (a.y() + b.y()) * 0.5);
    }

    private static Point lerp(Point a, Point b, double t) {
        return new Point(a.x() + t * (b.x() - a.x()), a.y() + t * (b.y() - a.y()));
    }
}
