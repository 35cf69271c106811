package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A B-spline curve — piecewise polynomial of given degree, defined by
 * control points and a knot vector.
 *
 * <p>A B-spline of degree {@code p} with {@code n+1} control points has
 * {@code n+p+2} knots. The curve is defined on the parameter interval
 * {@code [t[p], t[n+1]]} where {@code t} is the knot vector.
 *
 * <p>{@link #toBeziers()} requires a clamped (open) knot vector — where the first
 * {@code p+1} and last {@code p+1} knots are repeated, ensuring the
 * curve passes through the first and last control points.
 *
 * <p>Use {@link #toBeziers()} to decompose into an equivalent sequence of
 * {@link CubicBezier} segments via Bezier knot insertion (Bohm's algorithm).
 *
 * @param degree        the polynomial degree (2 = quadratic, 3 = cubic, etc.)
 * @param controlPoints the control points ({@code n+1} points)
 * @param knots         the knot vector ({@code n+p+2} values)
 * @see CubicBezier
 */
public record BSpline(int degree, List<Point> controlPoints, List<Double> knots) {

    public BSpline {
        if (degree < 1) {
            throw new IllegalArgumentException("degree must be >= 1, got " + degree);
        }
        Objects.requireNonNull(controlPoints, "controlPoints must not be null");
        Objects.requireNonNull(knots, "knots must not be null");
        if (controlPoints.size() < degree + 1) {
            throw new IllegalArgumentException(
                    "need at least " + (degree + 1) + " control points for degree "
                    + degree + ", got " + controlPoints.size());
        }
        int expectedKnots = controlPoints.size() + degree + 1;
        if (knots.size() != expectedKnots) {
            throw new IllegalArgumentException(
                    "knot vector size must be " + expectedKnots + ", got " + knots.size());
        }
        // Check knots are non-decreasing
        for (int i = 1; i < knots.size(); i++) {
            if (knots.get(i) < knots.get(i - 1) - 1e-9) {
                throw new IllegalArgumentException(
                        "knot vector must be non-decreasing, but knots[" + (i - 1)
                        + "]=" + knots.get(i - 1) + " > knots[" + i + "]=" + knots.get(i));
            }
        }
        // Defensive copies make the record unaffected by later changes to the caller's lists;
        // List.copyOf also rejects null elements.
        controlPoints = List.copyOf(controlPoints);
        knots = List.copyOf(knots);
    }

    /**
     * Create a B-spline from control points with a clamped uniform knot vector.
     *
     * <p>The clamped uniform knot vector repeats the first and last knots
     * {@code degree+1} times, with uniformly-spaced interior knots.
     *
     * @param degree        the desired polynomial degree
     * @param controlPoints the control points ({@code n+1} points, n >= degree)
     * @return a new B-spline with a clamped knot vector
     */
    public static BSpline clamped(int degree, List<Point> controlPoints) {
        // n must be at least degree here, or numInterior goes negative and the constructor rejects
        // the knot count.
        int n = controlPoints.size() - 1;
        // Knot count = n + degree + 2
        int numKnots = n + degree + 2;
        List<Double> knots = new ArrayList<>(numKnots);
        // Leading repeated knots
        for (int i = 0; i <= degree; i++) {
            knots.add(0.0);
        }
        // Interior knots (uniform)
        int numInterior = n - degree;
        for (int i = 1; i <= numInterior; i++) {
            // Example: 6 control points at degree 3 give n = 5 and 2 interior knots, 1/3 and 2/3.
            // The full vector is 0,0,0,0,1/3,2/3,1,1,1,1.
            knots.add((double) i / (numInterior + 1));
        }
        // Trailing repeated knots
        for (int i = 0; i <= degree; i++) {
            knots.add(1.0);
        }
        return new BSpline(degree, controlPoints, knots);
    }

    /**
     * The first valid parameter value.
     */
    public double domainStart() {
        return knots.get(degree);
    }

    /**
     * The last valid parameter value.
     */
    public double domainEnd() {
        // controlPoints.size() equals n + 1, so this is knots[n + 1], the end of the domain.
        return knots.get(controlPoints.size());
    }

    /**
     * Evaluate the B-spline at parameter value {@code u}.
     * Uses de Boor's algorithm.
     *
     * @param u parameter (must be within [domainStart, domainEnd])
     * @return the point on the curve
     */
    public Point evaluate(double u) {
        int k = findSpan(u);
        // de Boor triangle
        Point[] d = new Point[degree + 1];
        for (int j = 0; j <= degree; j++) {
            // The span k selects the degree + 1 control points k - degree .. k that influence u.
            d[j] = controlPoints.get(j + k - degree);
        }
        for (int r = 1; r <= degree; r++) {
            // j runs downward so that d[j - 1] still holds the previous level's value when d[j] is
            // overwritten.
            for (int j = degree; j >= r; j--) {
                double left = knots.get(j + k - degree);
                double right = knots.get(j + 1 + k - r);
                double denom = right - left;
                // Repeated knots give a zero-width interval; alpha = 0 keeps d[j - 1] instead of
                // dividing by zero.
                double alpha = Math.abs(denom) < 1e-9 ? 0 : (u - left) / denom;
                d[j] = lerp(d[j - 1], d[j], alpha);
            }
        }
        return d[degree];
    }

    /**
     * Tessellate with uniform parameter sampling.
     *
     * @param segments number of linear segments (at least 1)
     * @return list of tessellation points including both endpoints
     */
    public List<Point> tessellate(int segments) {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be >= 1, got " + segments);
        }
        double start = domainStart();
        double end = domainEnd();
        List<Point> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double u = start + (end - start) * ((double) i / segments);
            points.add(evaluate(u));
        }
        return points;
    }

    /**
     * Tessellate adaptively, balancing segment count against max deviation.
     *
     * <p>Uses the control polygon length as a heuristic for required segments,
     * ensuring enough sample points for reasonable curve approximation.
     *
     * @param maxDeviation max allowed perpendicular deviation
     * @return list of tessellation points including both endpoints
     */
    public List<Point> tessellate(double maxDeviation) {
        if (maxDeviation <= 0) {
            throw new IllegalArgumentException("maxDeviation must be > 0, got " + maxDeviation);
        }
        // Heuristic: use enough segments for the control polygon length.
        double polyLen = 0;
        for (int i = 1; i < controlPoints.size(); i++) {
            polyLen += controlPoints.get(i - 1).distanceTo(controlPoints.get(i));
        }
        // Simple heuristic: segment count = ceil(sqrt(polyLen / (8 * maxDeviation))),
        // minimum of 4 times the number of control points
        int segments = Math.max(controlPoints.size() * 4,
                (int) Math.ceil(Math.sqrt(polyLen / (8.0 * maxDeviation))));
        return tessellate(segments);
    }

    /**
     * Decompose this B-spline into an equivalent sequence of cubic Bezier
     * segments via Bezier knot insertion (Bohm's algorithm).
     *
     * <p>A degree-3 B-spline with N control points decomposes into N-3
     * Bezier segments. A degree-2 B-spline with N control points decomposes
     * into N-2 quadratic Bezier segments, each converted to cubic form using
     * the standard elevation formula.
     *
     * <p>Requires a clamped knot vector (see {@link #clamped}).
     *
     * @return unmodifiable list of equivalent {@link CubicBezier} segments
     * @throws UnsupportedOperationException if degree is not 2 or 3
     * @throws IllegalStateException         if the knot vector is not clamped
     */
    public List<CubicBezier> toBeziers() {
        if (degree != 2 && degree != 3) {
            throw new UnsupportedOperationException(
                    "toBeziers supports degree 2 and 3, got " + degree);
        }
        verifyClamped();

        // The work is done on copies because insertion rewrites both lists, and the record's own
        // lists are immutable.
        List<Double> t = new ArrayList<>(knots);
        List<Point> cp = new ArrayList<>(controlPoints);
        int p = degree;

        List<Double> interiorKnots = collectInteriorKnots(t, p);
        // Raising each interior knot to multiplicity p splits the curve into independent Bezier
        // pieces whose control points share their endpoints.
        insertInteriorKnots(t, cp, p, interiorKnots);
        return extractBezierSegments(cp, p);
    }

    private void verifyClamped() {
        double startKnot = knots.getFirst();
        double endKnot = knots.getLast();
        for (int i = 0; i <= degree; i++) {
            if (Math.abs(knots.get(i) - startKnot) > 1e-9
                    || Math.abs(knots.get(knots.size() - 1 - i) - endKnot) > 1e-9) {
                throw new IllegalStateException(
                        "toBeziers requires a clamped knot vector");
            }
        }
    }

    /**
     * Collect distinct interior knot values (excluding domain edges).
     */
    private static List<Double> collectInteriorKnots(List<Double> t, int p) {
        double startKnot = t.getFirst();
        double endKnot = t.getLast();
        List<Double> interiorKnots = new ArrayList<>();
        // Index bounds skip the p + 1 clamped knots at each end; the value checks also drop knots
        // equal to the ends.
        for (int i = p + 1; i < t.size() - p; i++) {
            double val = t.get(i);
            if (val > startKnot + 1e-9 && val < endKnot - 1e-9
                    && (interiorKnots.isEmpty() || val > interiorKnots.getLast() + 1e-9)) {
                interiorKnots.add(val);
            }
        }
        return interiorKnots;
    }

    /**
     * Insert each interior knot until it has multiplicity {@code p}.
     */
    private static void insertInteriorKnots(List<Double> t, List<Point> cp,
            int p, List<Double> interiorKnots) {
        for (double knot : interiorKnots) {
            int mult = knotMultiplicity(t, knot);
            for (int ins = 0; ins < p - mult; ins++) {
                boehmInsert(t, cp, p, knot);
            }
        }
    }

    /**
     * Extract Bezier segments from the refined control point list.
     */
    private static List<CubicBezier> extractBezierSegments(List<Point> cp, int p) {
        List<CubicBezier> result = new ArrayList<>();
        // Consecutive pieces share an endpoint, so the window advances by p, not p + 1.
        for (int i = 0; i + p < cp.size(); i += p) {
            if (p == 3) {
                result.add(new CubicBezier(
                        cp.get(i), cp.get(i + 1), cp.get(i + 2), cp.get(i + 3)));
            } else {
                // Degree 2: elevate quadratic to cubic
                Point q0 = cp.get(i);
                Point q1 = cp.get(i + 1);
                Point q2 = cp.get(i + 2);
                result.add(new CubicBezier(q0,
                        lerp(q0, q1, 2.0 / 3.0),
                        lerp(q2, q1, 2.0 / 3.0),
                        q2));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Convert to a {@link PathFitter.FittedPath} by tessellating to
     * a tolerance-acceptable number of linear points and feeding them
     * into PathFitter's recursive split-and-fit pipeline.
     *
     * @param tolerance max allowed perpendicular deviation
     * @return a stitched, simplified fitted path
     */
    public PathFitter.FittedPath toFittedPath(double tolerance) {
        // Tessellating at a quarter of the tolerance leaves room for the fitter's own deviation.
        List<Point> points = tessellate(tolerance / 4);
        return PathFitter.fit(points, tolerance, false);
    }

    // ================================================================
    // Internals
    // ================================================================

    /**
     * Find the knot span index {@code k} such that
     * {@code knots[k] <= u < knots[k+1]}.
     */
    private int findSpan(double u) {
        int n = controlPoints.size() - 1;
        // u at or past the domain end maps to the last span, so evaluate(domainEnd) returns the
        // last control point instead of indexing past the end.
        if (u >= knots.get(n + 1)) {
            return n;
        }
        if (u <= knots.get(degree)) {
            return degree;
        }
        for (int i = degree; i < n + 1; i++) {
            if (u < knots.get(i + 1)) {
                return i;
            }
        }
        return n;
    }

    /**
     * Count how many times the given knot appears in the knot vector.
     */
    private static int knotMultiplicity(List<Double> knots, double u) {
        int count = 0;
        for (double k : knots) {
            if (Math.abs(k - u) < 1e-9) {
                count++;
            }
        }
        return count;
    }

    /**
     * Insert a single knot at parameter {@code u} into the knot vector
     * and control point list using Bohm's algorithm.
     */
    private static void boehmInsert(List<Double> t, List<Point> cp,
            int p, double insertKnot) {
        // find knot span k such that t[k] <= insertKnot < t[k+1]
        int k = 0;
        for (int i = 0; i < t.size() - 1; i++) {
            // The last index with t[i] <= knot wins, so with repeated knots k is the end of the
            // run.
            if (t.get(i) <= insertKnot + 1e-9) {
                k = i;
            }
        }
        int n = cp.size() - 1;

        // new control points
        List<Point> newCp = new ArrayList<>(cp.size() + 1);
        // points before k-p+1 are unchanged
        for (int i = 0; i <= k - p; i++) {
            newCp.add(cp.get(i));
        }
        // blended points
        for (int i = k - p + 1; i <= k; i++) {
            double denom = t.get(i + p) - t.get(i);
            // A zero-width interval takes alpha = 1, which keeps cp[i] unchanged.
            double alpha = Math.abs(denom) < 1e-9 ? 1.0 : (insertKnot - t.get(i)) / denom;
            newCp.add(lerp(cp.get(i - 1), cp.get(i), alpha));
        }
        // points from k onward are unchanged
        for (int i = k; i <= n; i++) {
            // Index k is added both by the blend loop (as a blend ending at cp[k]) and by this
            // loop (as cp[k] itself), so the list grows by exactly one point.
            newCp.add(cp.get(i));
        }

        // insert knot
        t.add(k + 1, insertKnot);
        cp.clear();
        cp.addAll(newCp);
    }

    private static Point lerp(Point a, Point b, double t) {
        return new Point(
                a.x() + t * (b.x() - a.x()),
                a.y() + t * (b.y() - a.y()));
    }
}
