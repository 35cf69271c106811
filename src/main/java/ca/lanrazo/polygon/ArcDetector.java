package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Detects arcs in tessellated contours.
 *
 * <h2>Algorithm</h2>
 * <p>A sliding 3-point circumcircle window is grown into the longest
 * consistent arc run. Points are accepted only if they fit the equation of the
 * current 3-point circumcircle within tolerance. At arc boundaries, a point
 * may satisfy the current circle but be inconsistent with the arc's local step
 * or curvature history; those points become segment breaks and the next window
 * restarts there.</p>
 * <p>The candidate arc is then refined by a Kasa-style algebraic least-squares
 * circle fit through the accumulated points. The LS circle is accepted only if
 * all accumulated points remain within tolerance and every span keeps a small
 * enough sagitta to preserve arc structure. After each refit, the algorithm
 * extends the run with the refined circle, repeating while the run keeps
 * growing, before committing the final segment.</p>
 *
 * @see Arc
 */
public final class ArcDetector {

    /** Maximum angular step per point-to-point move (30 degrees). */
    private static final double MAX_STEP_ANGLE = Math.PI / 6.0;

    /** Maximum total sweep for a single detected arc (180 degrees). */
    private static final double MAX_SWEEP = Math.PI;

    /** Minimum midpoint deviation to keep a candidate arc as a real arc. */
    private static final double MIN_SAGITTA = 0.1;

    /** Maximum allowed ratio of largest step to smallest step between successive points.
     *  A value of 5.0 means the step length may vary by up to 5x across the window. */
    private static final double MAX_STEP_LENGTH_RATIO = 5.0;

    private ArcDetector() {}

    /**
     * A detected arc segment within a tessellated contour.
     *
     * @param arc        the fitted arc geometry
     * @param startIndex index of the first detected point
     * @param endIndex   index of the last detected point (shares with next segment's start)
     */
    public record DetectedArc(Arc arc, int startIndex, int endIndex) {
        public DetectedArc {
            Objects.requireNonNull(arc, "arc must not be null");
            if (startIndex < 0) {
                throw new IllegalArgumentException("startIndex must be >= 0, got " + startIndex);
            }
            if (endIndex < startIndex + 2) {
                throw new IllegalArgumentException(
                        "endIndex must be >= startIndex + 2, got " + endIndex + " (startIndex=" + startIndex + ")");
            }
        }

        /** Number of points in this arc (inclusive of both endpoints). */
        public int pointCount() {
            return endIndex - startIndex + 1;
        }
    }

    /**
     * Detects arcs in a tessellated contour using the default minimum point count.
     *
     * @param points    the tessellated contour points (ordered)
     * @param tolerance maximum deviation from fitted circle
     * @return unmodifiable list of detected arcs, never null
     */
    public static List<DetectedArc> detect(List<Point> points, double tolerance) {
        return detect(points, tolerance, 4);
    }

    /**
     * Detects arcs in a tessellated contour. Returns all valid arc runs.
     * <p>
     * Algorithm:
     * <ol>
     *   <li>Probe points 0, 1, 2 to establish initial 3-point circumcircle</li>
     *   <li>Extend forward while new points fit the circle within tolerance
     *       and step consistency holds</li>
     *   <li>LS refit the circle using ALL accumulated points</li>
     *   <li>Accept refit only if ALL points pass the LS circle and
     *       ALL spans keep sagitta within tolerance</li>
     *   <li>Accept if arc count &gt;= {@code minPoints} and midpoint
     *       deviation &gt;= 0.1 (filters straight lines)</li>
     *   <li>Advance to the end of the accepted segment; restart probe next iteration</li>
     * </ol>
     *
     * @param points    the tessellated contour points (ordered)
     * @param tolerance maximum deviation from fitted circle
     * @param minPoints minimum points for a valid arc (at least 3)
     * @return unmodifiable list of detected arcs, never null
     */
    public static List<DetectedArc> detect(List<Point> points, double tolerance, int minPoints) {
        Objects.requireNonNull(points, "points must not be null");
        if (tolerance <= 0) {
            throw new IllegalArgumentException("tolerance must be > 0, got " + tolerance);
        }
        if (minPoints < 3) {
            throw new IllegalArgumentException("minPoints must be >= 3, got " + minPoints);
        }
        if (points.size() < 3) {
            return Collections.emptyList();
        }

        List<DetectedArc> result = new ArrayList<>();
        int n = points.size();
        int i = 0;

        // A seed needs three points, so the last usable start is n - 3.
        while (i <= n - 3) {
            // Probe A/B/C: skip seeds whose first three points are nearly collinear
            // (circumcircle is numerically unreliable at near-zero cross product).
            if (isCollinear(points.get(i), points.get(i + 1), points.get(i + 2))) {
                i++;
                continue;
            }

            double[] circle3 = fitCircumcircle(points.get(i), points.get(i + 1), points.get(i + 2));

            // Phase 1: Extend forward from 3-point circumcircle
            int j = extendArc(points, i, circle3[0], circle3[1], circle3[2], tolerance);
            double cxFit = circle3[0], cyFit = circle3[1], rFit = circle3[2];

            // Phase 2: LS refit + forward extension — only when enough points to fit meaningfully.
            // Short windows (<5 points) keep the raw circumcircle without refinement.
            Fit current = new Fit(cxFit, cyFit, rFit, j);
            // A Kasa fit on three or four points adds little beyond the circumcircle, so shorter
            // runs keep the seed circle.
            if (j - i + 1 >= 5) {
                current = refineWithLeastSquares(points, i, current, tolerance);
            }

            int endIdx = current.end();
            int count = endIdx - i + 1;

            // The sagitta test rejects nearly straight runs that still fit a huge circle within
            // tolerance.
            if (count >= minPoints && midpointDeviation(points, i, endIdx) >= MIN_SAGITTA) {
                Arc arc = buildArc(points, i, endIdx, current.cx(), current.cy(), current.radius());
                result.add(new DetectedArc(arc, i, endIdx));
                // The next run starts on this arc's last point, so adjacent arcs share an
                // endpoint; since endIdx is at least i + 2 here, i always moves forward.
                i = endIdx;  // advance to the arc's end point; next iteration re-probes
            } else {
                // A rejected seed moves on by one point only, so an arc starting at the next index
                // can still be found.
                i++;
            }
        }

        return Collections.unmodifiableList(result);
    }

    private record Fit(double cx, double cy, double radius, int end) {}

    /**
     * Iterative LS refit + forward extension, starting from a Phase-1 fit.
     * Stops when extension stops widening the run or a pass breaks the local LS fit.
     */
    private static Fit refineWithLeastSquares(List<Point> points, int arcStart,
                                               Fit initial, double tolerance) {
        Fit current = initial;
        int prevEnd;
        // Each pass refits on the grown run and tries to extend again; the loop ends once a pass
        // adds no point, which bounds it by the list size.
        do {
            prevEnd = current.end();
            double[] ls = fitCircleLeastSquares(points, arcStart, current.end());
            // An empty result means the fit was degenerate; a refit that loses any point or makes
            // a span sag too far is dropped and the previous fit is kept.
            if (ls.length != 3
                    || !allOnCircle(points, arcStart, current.end(), ls[0], ls[1], ls[2], tolerance)
                    || !allSpansWithinSagitta(points, arcStart, current.end(), ls[2], tolerance)) {
                break;
            }
            int newEnd = extendFrom(points, arcStart, current.end(), ls[0], ls[1], ls[2], tolerance);
            // Extension on a large refit circle can flatten the run, so a pass whose run drops
            // below the sagitta floor is dropped as well.
            if (midpointDeviation(points, arcStart, newEnd) < MIN_SAGITTA) break;
            current = new Fit(ls[0], ls[1], ls[2], newEnd);
        } while (current.end() > prevEnd);
        return current;
    }

    /**
     * Returns true if the three points are nearly collinear, indicating that a
     * circumcircle fit would be numerically unreliable (near-zero cross product).
     */
    private static boolean isCollinear(Point a, Point b, Point c) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double ex = c.x() - a.x();
        double ey = c.y() - a.y();
        // Twice the signed triangle area; below 1e-9 the circumcircle divisor in fitCircumcircle
        // is near zero.
        return Math.abs(2.0 * (dx * ey - dy * ex)) < 1e-9;
    }

    /**
     * Fits a circumcircle through three points.
     *
     * @return {centerX, centerY, radius}
     */
    private static double[] fitCircumcircle(Point a, Point b, Point c) {
        double dx1 = b.x() - a.x();
        double dy1 = b.y() - a.y();
        double dx2 = c.x() - a.x();
        double dy2 = c.y() - a.y();

        // This is the same quantity isCollinear tests, so callers must screen collinear seeds
        // first or the division yields infinities.
        double d = 2.0 * (dx1 * dy2 - dy1 * dx2);
        double aa = dx1 * dx1 + dy1 * dy1;
        double bb = dx2 * dx2 + dy2 * dy2;
        double cx = a.x() + (dy2 * aa - dy1 * bb) / d;
        double cy = a.y() + (dx1 * bb - dx2 * aa) / d;
        double r = Math.sqrt((a.x() - cx) * (a.x() - cx) + (a.y() - cy) * (a.y() - cy));

        return new double[]{cx, cy, r};
    }

    /**
     * Extends arc from 3-point seed, returns last index still on circle with consistent step.
     */
    private static int extendArc(List<Point> points, int i,
                                  double cx, double cy, double r,
                                  double tolerance) {
        double angle0 = angleFrom(points.get(i), cx, cy);
        double angle1 = angleFrom(points.get(i + 1), cx, cy);
        double angle2 = angleFrom(points.get(i + 2), cx, cy);

        double step01 = normalizeAngleDiff(angle1 - angle0);
        double step12 = normalizeAngleDiff(angle2 - angle1);

        // Reject seeds with excessive step angles
        if (Math.abs(step01) > MAX_STEP_ANGLE || Math.abs(step12) > MAX_STEP_ANGLE) {
            // Returning i + 1 yields a two-point run, which the caller can never accept because
            // minPoints is at least 3.
            return i + 1;
        }

        // The direction is fixed by the first step; every later step must turn the same way.
        boolean ccw = step01 > 0;
        if (!isConsistentStep(step12, ccw)) {
            return i + 1;
        }

        // Validate initial step length ratio
        double d01 = points.get(i).distanceTo(points.get(i + 1));
        double d12 = points.get(i + 1).distanceTo(points.get(i + 2));
        double initialMinStep = Math.min(d01, d12);
        double initialMaxStep = Math.max(d01, d12);
        // A zero step means duplicate points; it also guards the ratio division.
        if (initialMinStep <= 0 || initialMaxStep / initialMinStep > MAX_STEP_LENGTH_RATIO) {
            return i + 1;
        }

        // Sagitta check: a chord of length c sags r - sqrt(r² - (c/2)²) from the
        // arc; reject the seed if that exceeds the tolerance.
        if (0.25 * initialMaxStep * initialMaxStep > maxHalfChordSq(r, tolerance)) {
            return i + 1;
        }

        double prevAngle = angle2;
        double prevMinStep = initialMinStep, prevMaxStep = initialMaxStep;
        // Sweep is tracked as a sum of absolute steps, which stays accurate past ±π where raw
        // angles wrap.
        double cumulativeSweep = Math.abs(step01) + Math.abs(step12);

        int j = i + 2;
        Point prev = points.get(j);
        int n = points.size();

        while (j + 1 < n) {
            Point next = points.get(j + 1);
            StepState s = tryStep(next, prev, prevAngle, cx, cy, r,
                    tolerance, ccw, prevMinStep, prevMaxStep, cumulativeSweep);
            if (s == null) break;
            prevMinStep = s.minStep();
            prevMaxStep = s.maxStep();
            cumulativeSweep = s.sweep();
            prevAngle = s.nextAngle();
            prev = next;
            j++;
        }

        return j;
    }

    /** State after successfully stepping to a new point during arc extension. */
    private record StepState(double minStep, double maxStep, double sweep, double nextAngle) {}

    /**
     * Attempts to extend the arc by one point. Returns the updated step state
     * if {@code next} passes all validation checks (on-circle, consistent-step,
     * size-ratio, sagitta, max-sweep), or {@code null} if it should stop.
     */
    private static StepState tryStep(Point next, Point prev, double prevAngle,
                                     double cx, double cy, double r,
                                     double tolerance, boolean ccw,
                                     double prevMinStep, double prevMaxStep,
                                     double cumulativeSweep) {
        if (!isOnCircle(next, cx, cy, r, tolerance)) {
            return null;
        }
        double nextAngle = angleFrom(next, cx, cy);
        double step = normalizeAngleDiff(nextAngle - prevAngle);
        if (!isConsistentStep(step, ccw) || Math.abs(step) > MAX_STEP_ANGLE) {
            return null;
        }
        double nextDist = prev.distanceTo(next);
        // A zero-length step is treated as a break so duplicates never enter a run.
        if (nextDist <= 0 || 0.25 * nextDist * nextDist > maxHalfChordSq(r, tolerance)) {
            return null;
        }
        double newMinStep = Math.min(prevMinStep, nextDist);
        double newMaxStep = Math.max(prevMaxStep, nextDist);
        // The ratio is checked against the whole run's extremes, not just the last two steps.
        if (newMaxStep / newMinStep > MAX_STEP_LENGTH_RATIO) {
            return null;
        }
        double newSweep = cumulativeSweep + Math.abs(step);
        // Capping the sweep at π keeps each arc to at most a half circle.
        if (newSweep > MAX_SWEEP) {
            return null;
        }
        return new StepState(newMinStep, newMaxStep, newSweep, nextAngle);
    }

    /**
     * Extends arc forward from a LS-refit circle.
     */
    private static int extendFrom(List<Point> points, int arcStart, int currentEnd,
                                   double cx, double cy, double r, double tolerance) {
        // Compute cumulative angle state and step length state at currentEnd
        double cumulativeSweep = 0;
        // Angles and step lengths are recomputed from the refit circle, because the new centre
        // shifts every point's angle.
        double prevAngle = angleFrom(points.get(arcStart), cx, cy);
        double minStep = Double.POSITIVE_INFINITY, maxStep = 0;
        for (int k = arcStart + 1; k <= currentEnd; k++) {
            double ak = angleFrom(points.get(k), cx, cy);
            cumulativeSweep += normalizeAngleDiff(ak - prevAngle);
            prevAngle = ak;
            double d = points.get(k - 1).distanceTo(points.get(k));
            // Zero-length steps are left out so they cannot set minStep to zero.
            if (d > 0) { minStep = Math.min(minStep, d); maxStep = Math.max(maxStep, d); }
        }
        // The sign of the summed signed steps decides direction on the refit circle.
        boolean ccw = cumulativeSweep > 0;
        cumulativeSweep = Math.abs(cumulativeSweep);
        double prevMinStep = minStep, prevMaxStep = maxStep;

        int j = currentEnd;
        int n = points.size();
        Point prev = points.get(j);

        while (j + 1 < n) {
            Point next = points.get(j + 1);
            StepState s = tryStep(next, prev, prevAngle, cx, cy, r,
                    tolerance, ccw, prevMinStep, prevMaxStep, cumulativeSweep);
            if (s == null) break;
            prevMinStep = s.minStep();
            prevMaxStep = s.maxStep();
            cumulativeSweep = s.sweep();
            prevAngle = s.nextAngle();
            prev = next;
            j++;
        }

        return j;
    }

    /**
     * Algebraic least-squares circle fit (Kasa method).
     *
     * @return {centerX, centerY, radius} or empty array if degenerate
     */
    private static double[] fitCircleLeastSquares(List<Point> points, int start, int end) {
        int n = end - start + 1;
        if (n < 3) return new double[0];

        double sumX = 0, sumY = 0;
        for (int k = start; k <= end; k++) {
            sumX += points.get(k).x();
            sumY += points.get(k).y();
        }
        // Coordinates are centred on the mean before summing, which keeps the squared and cubed
        // sums small and the system better conditioned.
        double meanX = sumX / n, meanY = sumY / n;

        double suu = 0, suv = 0, svv = 0;
        double suuu = 0, suvv = 0, svvv = 0, svuu = 0;

        for (int k = start; k <= end; k++) {
            double u = points.get(k).x() - meanX;
            double v = points.get(k).y() - meanY;
            double uu = u * u, uv = u * v, vv = v * v;
            suu += uu; suv += uv; svv += vv;
            suuu += uu * u; suvv += u * vv; svvv += vv * v; svuu += v * uu;
        }

        double rhs1 = 0.5 * (suuu + suvv);
        double rhs2 = 0.5 * (svvv + svuu);

        double det = suu * svv - suv * suv;
        // A near-zero determinant means the points have almost no spread in one direction, as on a
        // line, so no fit is returned.
        if (Math.abs(det) < 1e-9) return new double[0];

        double uc = (svv * rhs1 - suv * rhs2) / det;
        double vc = (suu * rhs2 - suv * rhs1) / det;

        double cx = uc + meanX, cy = vc + meanY;
        // The radius squared is the centre offset squared plus the mean squared distance of the
        // points from their centroid.
        double r = Math.sqrt(uc * uc + vc * vc + (suu + svv) / n);

        return new double[]{cx, cy, r};
    }

    /**
     * Midpoint deviation — how far the actual arc midpoint deviates from the
     * chord line. For a straight line, midpoint lies exactly on the chord
     * (deviation 0). 0.1 threshold catches any real arc while ignoring
     * floating-point noise on collinear points.
     */
    private static double midpointDeviation(List<Point> points, int start, int end) {
        // For even point counts the middle index rounds toward start.
        int mid = start + (end - start) / 2;
        double dx = points.get(end).x() - points.get(start).x();
        double dy = points.get(end).y() - points.get(start).y();
        double px = points.get(mid).x() - points.get(start).x();
        double py = points.get(mid).y() - points.get(start).y();
        double len2 = dx * dx + dy * dy;
        // A closed or nearly closed run has no usable chord and counts as straight.
        if (len2 < 1e-9) return 0;
        return Math.abs(dx * py - dy * px) / Math.sqrt(len2);
    }

    /**
     * Returns the maximum squared half-chord length for a chord to sag by ≤ tolerance
     * on a circle of radius r: solve sqrt(r² - h²) = r - tolerance for h².
     */
    private static double maxHalfChordSq(double r, double tolerance) {
        // When the tolerance reaches the radius, any chord length passes.
        if (tolerance >= r) return Double.POSITIVE_INFINITY;
        double d = r - tolerance;
        // Expanded this is 2·r·tol − tol², for example r = 10, tol = 0.1 gives 1.99.
        return r * r - d * d;
    }

    private static boolean allSpansWithinSagitta(List<Point> points, int start, int end,
                                                 double r, double tolerance) {
        double maxHalfChord = maxHalfChordSq(r, tolerance);
        for (int k = start; k < end; k++) {
            if (0.25 * points.get(k).distanceSquaredTo(points.get(k + 1)) > maxHalfChord) {
                return false;
            }
        }
        return true;
    }

    private static boolean allOnCircle(List<Point> points, int start, int end,
                                        double cx, double cy, double r,
                                        double tolerance) {
        for (int k = start; k <= end; k++) {
            if (!isOnCircle(points.get(k), cx, cy, r, tolerance)) return false;
        }
        return true;
    }

    /**
     * Builds an Arc from the span [i, j] on the given fitted circle.
     */
    private static Arc buildArc(List<Point> points, int i, int j,
                                 double cx, double cy, double r) {
        double startAngle = angleFrom(points.get(i), cx, cy);
        double cumulativeSweep = 0;
        double prevAngle = startAngle;

        for (int k = i + 1; k <= j; k++) {
            double a = angleFrom(points.get(k), cx, cy);
            cumulativeSweep += normalizeAngleDiff(a - prevAngle);
            prevAngle = a;
        }

        return new Arc(new Point(cx, cy), r, startAngle, cumulativeSweep);
    }

    private static double angleFrom(Point p, double cx, double cy) {
        return Math.atan2(p.y() - cy, p.x() - cx);
    }

    private static boolean isConsistentStep(double angleDelta, boolean ccw) {
        return ccw ? angleDelta > 0 : angleDelta < 0;
    }

    private static boolean isOnCircle(Point p, double cx, double cy, double r,
                                       double tolerance) {
        double distSq = (p.x() - cx) * (p.x() - cx) + (p.y() - cy) * (p.y() - cy);
        double maxR = r + tolerance;
        if (distSq > maxR * maxR) return false;
        double minR = r - tolerance;
        // A tolerance band reaching the centre has no inner limit.
        return minR <= 0 || distSq >= minR * minR;
    }

    private static double normalizeAngleDiff(double diff) {
        // Java's % keeps the sign of the dividend, so the result is folded into [-π, π]
        // afterwards.
        diff = diff % (2.0 * Math.PI);
        if (diff > Math.PI) diff -= 2.0 * Math.PI;
        else if (diff < -Math.PI) diff += 2.0 * Math.PI;
        return diff;
    }
}
