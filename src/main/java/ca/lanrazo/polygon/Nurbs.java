package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parametric NURBS (Non-Uniform Rational B-Spline) curve.
 *
 * <p>A Nurbs represents smooth, free-form curves using control points,
 * weights, and a knot vector. Evaluation converts the control points to
 * homogeneous coordinates, evaluates them via de Boor's algorithm, then
 * converts the result back to Cartesian.
 *
 * <p>References: <i>The NURBS Book</i> (Piegl &amp; Tiller, 2nd ed.), A4.2.
 *
 * @param degree       polynomial degree ({@code >= 1})
 * @param controlPoints 2-D control point coordinates
 * @param weights      per-control-point weights, all positive
 * @param knots        knot vector, non-decreasing;
 *                     length = controlPoints.size() + degree + 1
 */
public record Nurbs(
        int degree,
        List<Point> controlPoints,
        List<Double> weights,
        List<Double> knots
) {
    public Nurbs {
        if (degree < 1) {
            throw new IllegalArgumentException(
                    "degree must be >= 1, got " + degree);
        }
        Objects.requireNonNull(controlPoints, "controlPoints must not be null");
        Objects.requireNonNull(weights, "weights must not be null");
        Objects.requireNonNull(knots, "knots must not be null");

        if (controlPoints.size() < degree + 1) {
            throw new IllegalArgumentException(
                    "need at least " + (degree + 1) + " control points for degree "
                            + degree + ", got " + controlPoints.size());
        }
        if (weights.size() != controlPoints.size()) {
            throw new IllegalArgumentException(
                    "weights size must match controlPoints size ("
                            + controlPoints.size() + "), got " + weights.size());
        }
        for (int i = 0; i < weights.size(); i++) {
            if (weights.get(i) <= 0) {
                throw new IllegalArgumentException(
                        "weights must be positive, but weights[" + i + "]="
                                + weights.get(i));
            }
        }
        int expectedKnots = controlPoints.size() + degree + 1;
        if (knots.size() != expectedKnots) {
            throw new IllegalArgumentException(
                    "knot vector size must be " + expectedKnots
                            + ", got " + knots.size());
        }
        for (int i = 1; i < knots.size(); i++) {
            // The 1e-9 slack lets a knot sit a hair below its predecessor from rounding without
            // being rejected; only drops larger than that fail.
            if (knots.get(i) < knots.get(i - 1) - 1e-9) {
                throw new IllegalArgumentException(
                        "knot vector must be non-decreasing, but knots["
                                + (i - 1) + "]=" + knots.get(i - 1)
                                + " > knots[" + i + "]=" + knots.get(i));
            }
        }

        // Copies are taken after validation so later changes to the caller's lists cannot break
        // the checks above.
        controlPoints = List.copyOf(controlPoints);
        weights = List.copyOf(weights);
        knots = List.copyOf(knots);
    }

    /**
     * Creates a clamped uniform NURBS (B-spline) from control points and weights.
     *
     * @param degree       polynomial degree, must be {@code >= 1}
     * @param controlPoints control point coordinates (size must be {@code >= degree + 1})
     * @param weights      per-control-point weights, all positive
     * @return a clamped uniform Nurbs curve
     */
    public static Nurbs clamped(int degree, List<Point> controlPoints, List<Double> weights) {
        int n = controlPoints.size() - 1;
        int numKnots = n + degree + 2; // n+1 control points + degree + 1

        List<Double> knots = new ArrayList<>(numKnots);
        // Leading degree+1 zeros
        for (int i = 0; i <= degree; i++) {
            knots.add(0.0);
        }
        // Uniformly distributed interior knots
        int numInterior = n - degree;
        for (int i = 1; i <= numInterior; i++) {
            knots.add((double) i / (numInterior + 1));
        }
        // Trailing degree+1 ones
        for (int i = 0; i <= degree; i++) {
            knots.add(1.0);
        }

        return new Nurbs(degree, controlPoints, weights, knots);
    }

    /**
     * Creates a NURBS circle from a center point and radius using 9 weighted
     * control points at degree 2.
     * Uses the cosine half-angle formula: w = cos(PI/4) for off-axis points.
     *
     * @param center the circle center
     * @param radius the circle radius (must be positive)
     * @return a NURBS curve exactly representing the circle
     */
    public static Nurbs circle(Point center, double radius) {
        if (radius <= 0) {
            throw new IllegalArgumentException("radius must be > 0, got " + radius);
        }

        double cx = center.x();
        double cy = center.y();
        // Half-angle between corners of a unit square = PI/4
        double w = Math.cos(Math.PI / 4.0); // ~0.7071067811865476

        // 9 control points: axis points at even indices, corners at odd indices
        List<Point> cp = List.of(
                new Point(cx + radius, cy),           // 0: right
                new Point(cx + radius, cy + radius),  // 1: top-right corner
                new Point(cx,          cy + radius),  // 2: top
                new Point(cx - radius, cy + radius),  // 3: top-left corner
                new Point(cx - radius, cy),           // 4: left
                new Point(cx - radius, cy - radius),  // 5: bottom-left corner
                new Point(cx,          cy - radius),  // 6: bottom
                new Point(cx + radius, cy - radius),  // 7: bottom-right corner
                new Point(cx + radius, cy)            // 8: right (closing)
        );

        // Corner points get weight cos(PI/4) and axis points 1, which makes each quarter an exact
        // circular arc rather than a parabola.
        List<Double> wts = List.of(1.0, w, 1.0, w, 1.0, w, 1.0, w, 1.0);

        // Knot vector for 9 control points, degree 2:
        // {0, 0, 0, 0.25, 0.25, 0.5, 0.5, 0.75, 0.75, 1, 1, 1}
        List<Double> knots = List.of(0.0, 0.0, 0.0,
                0.25, 0.25,
                0.5, 0.5,
                0.75, 0.75,
                1.0, 1.0, 1.0);

        return new Nurbs(2, cp, wts, knots);
    }

    /** Returns the start of the valid parameter domain. */
    public double domainStart() { return knots.get(degree); }

    /** Returns the end of the valid parameter domain. */
    public double domainEnd() { return knots.get(controlPoints.size()); }

    /**
     * Evaluates the NURBS curve at parameter u.
     *
     * <p>Uses de Boor's algorithm in homogeneous coordinates (Piegl-Tiller A4.2).
     *
     * @param u parameter value in [domainStart, domainEnd]
     * @return the evaluated point
     */
    public Point evaluate(double u) {
        // findSpan clamps u to the domain, so out-of-range parameters evaluate to an end point
        // instead of indexing out of bounds.
        int k = findSpan(u);

        // Initialize homogeneous coordinates for the degree+1 active control points
        double[] hx = new double[degree + 1];
        double[] hy = new double[degree + 1];
        double[] hw = new double[degree + 1];

        for (int j = 0; j <= degree; j++) {
            // The span k involves control points k-degree through k; k >= degree keeps the index
            // non-negative.
            int idx = j + k - degree;
            double wi = weights.get(idx);
            hx[j] = controlPoints.get(idx).x() * wi;
            hy[j] = controlPoints.get(idx).y() * wi;
            hw[j] = wi;
        }

        // de Boor's algorithm (Piegl-Tiller A4.1 in homogeneous space)
        for (int r = 1; r <= degree; r++) {
            // j runs downward so hx[j-1] still holds the previous round's value when hx[j] is
            // overwritten.
            for (int j = degree; j >= r; j--) {
                double left = knots.get(j + k - degree);
                double right = knots.get(j + 1 + k - r);
                double denom = right - left;
                // Zero-length knot intervals from repeated knots would divide by zero; alpha 0
                // keeps the left point there.
                double alpha = Math.abs(denom) < 1e-9 ? 0.0 : (u - left) / denom;
                double oneMinusAlpha = 1.0 - alpha;

                hx[j] = oneMinusAlpha * hx[j - 1] + alpha * hx[j];
                hy[j] = oneMinusAlpha * hy[j - 1] + alpha * hy[j];
                hw[j] = oneMinusAlpha * hw[j - 1] + alpha * hw[j];
            }
        }

        // Convert from homogeneous to Cartesian coordinates
        return new Point(hx[degree] / hw[degree], hy[degree] / hw[degree]);
    }

    /**
     * Tessellates the curve into a list of sample points.
     *
     * <p>Samples uniformly in parameter space across the valid domain.
     *
     * @param segments number of line segments (producing {@code segments + 1} points)
     * @return list of points along the curve
     */
    public List<Point> tessellate(int segments) {
        if (segments < 1) {
            throw new IllegalArgumentException(
                    "segments must be >= 1, got " + segments);
        }

        double start = domainStart();
        double end = domainEnd();
        List<Point> points = new ArrayList<>(segments + 1);

        for (int i = 0; i <= segments; i++) {
            // i/segments is computed per step instead of accumulating a step size, so the last
            // sample lands exactly on domainEnd.
            double u = start + (end - start) * ((double) i / segments);
            points.add(evaluate(u));
        }

        return points;
    }

    /**
     * Tessellates the curve with a segment count chosen so that segments
     * deviate from the ideal curve by roughly no more than the given maximum
     * deviation.
     *
     * <p>Uses a simple second-difference estimate of the curve's maximum
     * deviation from a linear approximation between breakpoints.
     *
     * @param maxDeviation maximum allowed deviation, must be {@code > 0}
     * @return list of points along the curve
     */
    public List<Point> tessellate(double maxDeviation) {
        if (maxDeviation <= 0) {
            throw new IllegalArgumentException(
                    "maxDeviation must be > 0, got " + maxDeviation);
        }

        // Estimate the required segment count from a second-difference bound
        double totalDeviation = degree * (degree - 1) / 8.0 * maxSecondDifference();

        int segmentsPerSpan = totalDeviation <= 0.0
                ? 1
                : (int) Math.ceil(Math.sqrt(totalDeviation / maxDeviation));

        // Four segments per control point are kept as a floor even when the estimate asks for
        // fewer.
        int minSeg = controlPoints.size() * 4;
        int segments = Math.max(minSeg, knotSpanCount() * segmentsPerSpan);

        return tessellate(segments);
    }

    /**
     * Largest norm of a - 2b + c over consecutive control point triples; 0 with fewer than 3
     * points.
     */
    private double maxSecondDifference() {
        double max = 0.0;
        for (int i = 2; i < controlPoints.size(); i++) {
            Point a = controlPoints.get(i - 2);
            Point b = controlPoints.get(i - 1);
            Point c = controlPoints.get(i);
            double dx = (a.x() - 2 * b.x() + c.x());
            double dy = (a.y() - 2 * b.y() + c.y());
            max = Math.max(max, Math.hypot(dx, dy));
        }
        return max;
    }

    private int knotSpanCount() {
        int spans = 0;
        // Only spans inside the domain with nonzero length are counted; at least 1 is returned so
        // the product above is never 0.
        for (int i = degree; i < knots.size() - degree - 1; i++) {
            if (knots.get(i + 1) > knots.get(i)) {
                spans++;
            }
        }
        return Math.max(1, spans);
    }

    /**
     * Tessellates the NURBS curve and fits the result to a FittedPath.
     *
     * <p>Uses tessellation followed by line simplification and arc detection.
     *
     * @param tolerance fitting tolerance, must be {@code > 0}
     * @return a fitted path approximating the NURBS
     */
    public PathFitter.FittedPath toFittedPath(double tolerance) {
        // Tessellating at a quarter of the tolerance leaves the remaining budget for the fitting
        // step.
        List<Point> points = tessellate(tolerance / 4.0);
        return PathFitter.fit(points, tolerance, false);
    }

    /**
     * Finds the knot span index such that {@code knots[span] <= u < knots[span+1]}.
     * Clamps to the valid domain.
     */
    private int findSpan(double u) {
        int n = controlPoints.size() - 1;

        // u at or past the domain end maps to the last span n so evaluate at domainEnd uses a
        // valid span despite the half-open interval.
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
}
