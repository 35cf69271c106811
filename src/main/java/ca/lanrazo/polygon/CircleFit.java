package ca.lanrazo.polygon;

import java.util.List;
import java.util.Objects;

/**
 * Circle fitting algorithms for arc detection in polylines.
 *
 * <h3>Algorithms</h3>
 * <ul>
 *   <li><b>3-point (circumcircle)</b> — exact fit for 3 non-collinear points</li>
 *   <li><b>Kasa method</b> — algebraic least-squares fit (≥ 3 points)</li>
 * </ul>
 *
 * <h3>Validation</h3>
 * After fitting, callers should validate via {@link #arcMidpointDeviation} or
 * use {@link #fitMultiStrategy} which handles validation internally with a
 * caller-supplied predicate.
 *
 * <h3>Coordinate convention</h3>
 * Positive angles go <em>counterclockwise</em> (standard math convention).
 * Clockwise sweep angles are returned as negative values.
 */
public final class CircleFit {
    private CircleFit() {}

    // ─── Result type ────────────────────────────────────────────────

    public record Result(Point center, double radius) {
        public Result {
            Objects.requireNonNull(center, "center must not be null");
            if (radius <= 0) throw new IllegalArgumentException("radius must be > 0, got " + radius);
        }
    }

    /**
     * Predicate for validating a fitted circle. Receives the fitted center and
     * radius; returns {@code true} if the fit is acceptable.
     */
    @FunctionalInterface
    public interface CircleValidator {
        boolean test(Point center, double radius);
    }

    // ─── 3-point fit (circumcircle) ─────────────────────────────────

    /**
     * Computes the unique circle through three non-collinear points.
     *
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point
     * @return the circumcircle
     * @throws IllegalArgumentException if points are collinear or coincident
     */
    public static Result fit3Points(Point p1, Point p2, Point p3) {
        Objects.requireNonNull(p1, "p1 must not be null");
        Objects.requireNonNull(p2, "p2 must not be null");
        Objects.requireNonNull(p3, "p3 must not be null");

        // Work relative to p1 so the center formula stays well conditioned when the points sit far
        // from the origin.
        double ax = p2.x() - p1.x(), ay = p2.y() - p1.y();
        double bx = p3.x() - p1.x(), by = p3.y() - p1.y();

        // Twice the signed area of the triangle; zero means the points are collinear or two of
        // them coincide, so no unique circle exists.
        double det = 2.0 * (ax * by - ay * bx);
        if (Math.abs(det) < GeometryUtil.EPSILON) {
            throw new IllegalArgumentException("Points are collinear or coincident");
        }

        double asq = ax * ax + ay * ay;
        double bsq = bx * bx + by * by;

        // Center offset from p1 by Cramer's rule. Example: p1=(0,0), p2=(2,0), p3=(0,2) gives
        // det=8, center (1,1), radius sqrt(2).
        double cx = p1.x() + (by * asq - ay * bsq) / det;
        double cy = p1.y() + (ax * bsq - bx * asq) / det;
        double radius = Math.sqrt((p1.x() - cx) * (p1.x() - cx) + (p1.y() - cy) * (p1.y() - cy));

        return new Result(new Point(cx, cy), radius);
    }

    // ─── Multi-point fit (Kasa algebraic) ──────────────────────────

    /**
     * Algebraic least-squares circle fit using the Kasa method.
     *
     * <p>Minimizes algebraic distance by solving a 2×2 linear system on
     * mean-centered coordinates. Requires at least 3 non-collinear points.
     *
     * @param points the input points (at least 3)
     * @return the fitted circle
     * @throws IllegalArgumentException if fewer than 3 points or points are degenerate
     */
    public static Result fitKasa(List<Point> points) {
        Objects.requireNonNull(points, "points must not be null");
        if (points.size() < 3) {
            throw new IllegalArgumentException("need at least 3 points, got " + points.size());
        }
        return fitKasa(points, 0, points.size());
    }

    /**
     * Kasa algebraic fit over a range of points in a list.
     *
     * <p>Allocation-free variant that iterates {@code [from, to)} without
     * creating a sub-list.
     *
     * @param points the input points
     * @param from   start index (inclusive)
     * @param to     end index (exclusive)
     * @return the fitted circle
     * @throws IllegalArgumentException if fewer than 3 points in range or points are degenerate
     */
    public static Result fitKasa(List<Point> points, int from, int to) {
        Objects.requireNonNull(points, "points must not be null");
        // The range is half-open, so from=0 and to=3 is exactly three points; indices outside the
        // list fail in points.get.
        int n = to - from;
        if (n < 3) {
            throw new IllegalArgumentException("need at least 3 points, got " + n);
        }

        // Compute means
        double mx = 0, my = 0;
        // Subtracting the mean before summing keeps the squared and cubed sums small and limits
        // cancellation for far-from-origin data.
        for (int i = from; i < to; i++) {
            mx += points.get(i).x();
            my += points.get(i).y();
        }
        mx /= n;
        my /= n;

        // Accumulate sums
        double sxx = 0, syy = 0, sxy = 0;
        double sxz = 0, syz = 0;
        for (int i = from; i < to; i++) {
            double x = points.get(i).x() - mx;
            double y = points.get(i).y() - my;
            double z = x * x + y * y;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
            sxz += x * z;
            syz += y * z;
        }

        // Solve 2×2 system for circle center
        double det = sxx * syy - sxy * sxy;
        // The threshold is EPSILON_SQ rather than EPSILON because det is a product of two
        // second-moment sums.
        if (Math.abs(det) < GeometryUtil.EPSILON_SQ) {
            throw new IllegalArgumentException(
                    "Degenerate point configuration (collinear or coincident)");
        }

        double a = (sxz * syy - syz * sxy) / det;
        double b = (syz * sxx - sxz * sxy) / det;

        // The system solves for twice the center offset, hence the halving before shifting back by
        // the mean.
        double cx = a / 2.0 + mx;
        double cy = b / 2.0 + my;
        // r² = |offset|² + mean squared distance of the centered points from their mean.
        double radius = Math.sqrt(a * a / 4.0 + b * b / 4.0 + (sxx + syy) / n);

        // Catches NaN or infinity from near-degenerate input that slipped past the det check,
        // because Result only rejects radius <= 0.
        if (radius <= 0 || !Double.isFinite(radius)) {
            throw new IllegalArgumentException("Degenerate fit: computed radius is not positive");
        }

        return new Result(new Point(cx, cy), radius);
    }

    // ─── Multi-strategy fit ─────────────────────────────────────────

    /**
     * Tries multiple fitting strategies and returns the first result that
     * passes the caller-supplied validator, or null if all fail.
     *
     * <p>Strategy order:
     * <ol>
     *   <li>Kasa fit over all points — validate</li>
     *   <li>First-middle-last 3-point circumcircle — validate</li>
     *   <li>First-1/3-2/3 3-point circumcircle — validate</li>
     *   <li>First-last-1/2 3-point circumcircle — validate</li>
     * </ol>
     *
     * @param points    the input points (≥ 3)
     * @param validator predicate that returns true if the fit is acceptable
     * @return the first validated fit, or null if all strategies fail
     */
    public static Result fitMultiStrategy(List<Point> points, CircleValidator validator) {
        Objects.requireNonNull(points, "points must not be null");
        Objects.requireNonNull(validator, "validator must not be null");
        // Returns null rather than throwing, so callers can treat short input as simply not an
        // arc.
        if (points.size() < 3) return null;

        // Strategy 1: Kasa fit over all points
        Result kasa = tryKasa(points);
        if (kasa != null && validator.test(kasa.center(), kasa.radius())) {
            return kasa;
        }

        int n = points.size();

        // Strategy 2: First-middle-last
        Result fml = try3Points(points.getFirst(), points.get(n / 2), points.getLast());
        if (fml != null && validator.test(fml.center(), fml.radius())) {
            return fml;
        }

        // Strategy 3: First-1/3-2/3
        Result thirds = try3Points(points.getFirst(), points.get(n / 3), points.get(2 * n / 3));
        if (thirds != null && validator.test(thirds.center(), thirds.radius())) {
            return thirds;
        }

        // Strategy 4: First-last-1/2 (alternate order)
        Result flm = try3Points(points.getFirst(), points.getLast(), points.get(n / 2));
        if (flm != null && validator.test(flm.center(), flm.radius())) {
            return flm;
        }

        return null;
    }

    // ─── Helpers ────────────────────────────────────────────────────

    private static Result tryKasa(List<Point> points) {
        // Degenerate input shows up as an exception; mapping it to null lets the next strategy
        // run.
        try {
            return fitKasa(points);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Result try3Points(Point p1, Point p2, Point p3) {
        try {
            return fit3Points(p1, p2, p3);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ─── Utility: sweep direction ───────────────────────────────────

    /**
     * Determines the sweep direction of a set of ordered points around a center.
     *
     * <p>Uses the cross product of successive vectors from center to points.
     *
     * @param points the ordered points
     * @param center the arc center
     * @return true if the points sweep clockwise (total cross product &lt; 0)
     */
    public static boolean isClockwise(List<Point> points, Point center) {
        Objects.requireNonNull(points, "points must not be null");
        Objects.requireNonNull(center, "center must not be null");
        if (points.size() < 2) throw new IllegalArgumentException("need at least 2 points");
        double totalCross = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            double ax = points.get(i).x() - center.x();
            double ay = points.get(i).y() - center.y();
            double bx = points.get(i + 1).x() - center.x();
            double by = points.get(i + 1).y() - center.y();
            // Sums the cross products of consecutive radius vectors, so sign reflects net turning,
            // not just the first and last points.
            totalCross += ax * by - ay * bx;
        }
        return totalCross < 0;
    }

    /**
     * Computes the signed sweep angle between a start point and end point around
     * a center, using the given sweep direction.
     *
     * @param start     the start point
     * @param end       the end point
     * @param center    the arc center
     * @param clockwise true for clockwise (negative sweep)
     * @return the sweep angle in radians (positive for CCW, negative for CW)
     */
    public static double sweepAngle(Point start, Point end, Point center, boolean clockwise) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end, "end must not be null");
        Objects.requireNonNull(center, "center must not be null");
        double startAngle = Math.atan2(start.y() - center.y(), start.x() - center.x());
        double endAngle = Math.atan2(end.y() - center.y(), end.x() - center.x());

        if (clockwise) {
            // Normalizing start-end into [0, 2π) and negating gives a clockwise sweep in (-2π, 0].
            double sweep = -Arc.normalizeAngle(startAngle - endAngle);
            // Coincident start and end are treated as a full circle, never a zero-length arc.
            if (sweep == 0) sweep = -2 * Math.PI;
            return sweep;
        } else {
            double sweep = Arc.normalizeAngle(endAngle - startAngle);
            if (sweep == 0) sweep = 2 * Math.PI;
            return sweep;
        }
    }

    // ─── Utility: arc validation ────────────────────────────────────

    /**
     * Measures how well a fitted arc matches the original polyline by computing
     * the deviation at the midpoint of the arc.
     *
     * <p>This is a fast O(1) approximation — calculates the deviation at the
     * arc midpoint rather than checking all vertices.
     *
     * @param points   the polyline points
     * @param center   the fitted arc center
     * @param radius   the fitted arc radius
     * @param clockwise true if the arc sweeps clockwise
     * @return the distance between the polyline midpoint and the arc midpoint
     */
    public static double arcMidpointDeviation(List<Point> points, Point center, double radius, boolean clockwise) {
        Objects.requireNonNull(points, "points must not be null");
        Objects.requireNonNull(center, "center must not be null");
        if (points.size() < 2) throw new IllegalArgumentException("need at least 2 points");

        Point start = points.getFirst();
        Point end = points.getLast();
        double sweep = sweepAngle(start, end, center, clockwise);
        // Measured from the start angle plus half the signed sweep, so the midpoint lands on the
        // chosen side of the chord.
        double midAngle = Math.atan2(start.y() - center.y(), start.x() - center.x()) + sweep / 2;

        Point arcMid = new Point(
                center.x() + radius * Math.cos(midAngle),
                center.y() + radius * Math.sin(midAngle)
        );

        // Compares against the middle vertex by index, not by arc length, so uneven vertex spacing
        // biases the result.
        Point polyMid = points.get(points.size() / 2);
        return arcMid.distanceTo(polyMid);
    }

    // ─── Utility: center snapping ───────────────────────────────────

    /**
     * Projects a fitted center onto the perpendicular bisector of the chord
     * defined by the start and end points.
     *
     * <p>This ensures the center lies equidistant from both endpoints (which
     * they do mathematically, but numerical precision can introduce small
     * errors after rounding).
     *
     * @param start  the arc start point
     * @param end    the arc end point
     * @param center the fitted center (will be projected onto the bisector)
     * @return the center projected onto the perpendicular bisector of start-end
     */
    public static Point projectCenterOnChord(Point start, Point end, Point center) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end, "end must not be null");
        Objects.requireNonNull(center, "center must not be null");
        // Midpoint of the chord
        double mx = (start.x() + end.x()) / 2;
        double my = (start.y() + end.y()) / 2;
        // Direction vector of the chord
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double lenSq = dx * dx + dy * dy;
        // With coincident endpoints the bisector is undefined, so the center is returned
        // unchanged.
        if (lenSq < GeometryUtil.EPSILON_SQ) return center;
        // Vector from midpoint to center
        double px = center.x() - mx;
        double py = center.y() - my;
        // The bisector direction is perpendicular: (-dy, dx)
        // We keep only the component along the bisector direction
        double t = (-dy * px + dx * py) / lenSq;
        return new Point(mx + t * (-dy), my + t * dx);
    }
}
