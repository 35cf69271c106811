package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.polygon.CircleFit;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Arc detection and emission for the medial-axis branch optimizer.
 *
 * <p><b>Invariants:</b> Owns headroom computation and all arc-fitting queries. Delegates
 * speculative circle fits exclusively to {@link CircleFit#fitMultiStrategy}. The headroom
 * array caps XY deviation to the profile detail available at each vertex.
 */
final class ArcFitter {
    private final double[] px;
    private final double[] py;
    private final double[] headroom;
    private final double xyArcTolerance;
    private final double sagittaThreshold;
    private final List<Point> xyPoints;

    ArcFitter(
            BranchGeometry geo,
            ZProfile zProfile,
            Tool tool,
            double surfaceZ,
            Tolerances tol,
            OptimizerDiagnostics diag) {
        this.px = geo.px();
        this.py = geo.py();
        this.xyArcTolerance = tol.xyArcTolerance();
        this.sagittaThreshold = tol.sagittaThreshold();
        // Headroom must be computed before any fit query, because every deviation check reads it.
        this.headroom = computeHeadroom(geo, zProfile, tool, surfaceZ, diag);
        this.xyPoints = new ArrayList<>(px.length);
        for (int i = 0; i < px.length; i++) {
            xyPoints.add(new Point(px[i], py[i]));
        }
    }

    /**
     * Compute per-vertex XY headroom — how much radial deviation from the medial-axis profile
     * center is safe at each vertex.
     *
     * <p>Headroom = actual_radius - linear_profile_radius, measured as the difference in
     * perpendicular half-widths between the true tool cone and the piecewise-linear Z envelope.
     * Floored at {@code xyArcTolerance}.
     */
    private double[] computeHeadroom(
            BranchGeometry geo,
            ZProfile zProfile,
            Tool tool,
            double surfaceZ,
            OptimizerDiagnostics diag) {
        int n = geo.n();
        double[] pz = geo.pz();
        double[] arcLen = geo.arcLen();
        double[] hr = new double[n];
        for (int i = 0; i < n; i++) {
            double linearZ = zProfile.zAt(arcLen[i]);
            // Half-width of the cone at the vertex's own depth, compared with the half-width at
            // the interpolated Z-profile depth.
            double actualHalfWidth = tool.getWidthAtHeight(surfaceZ - pz[i]) / 2.0;
            double linearHalfWidth = tool.getWidthAtHeight(surfaceZ - linearZ) / 2.0;
            // Floored at xyArcTolerance, so min(xyArcTolerance, headroom[i]) is never below
            // xyArcTolerance; a value at the floor is counted as tight.
            hr[i] = Math.max(actualHalfWidth - linearHalfWidth, xyArcTolerance);
            if (hr[i] <= xyArcTolerance) {
                diag.tightHeadroom++;
            }
        }
        return hr;
    }

    /**
     * Find the longest endpoint such that vertices {@code start..end} can be represented by a
     * single arc within {@code xyArcTolerance} and {@code sagittaThreshold}.
     *
     * <p>Probes doubling distances for a first valid arc, then gallops forward with doubling
     * steps until a probe fails, and finally scans linearly to the exact end.
     */
    int longestArcEnd(int start, int maxEnd) {
        return findLongestArcEnd(start, maxEnd, this::canFitArc);
    }

    /**
     * Check whether vertices {@code start..end} can be represented by a single arc within
     * {@code xyArcTolerance} and {@code sagittaThreshold}.
     *
     * <p>Deviation is measured radially: {@code |dist(vertex, center) - r|} from the fitted circle,
     * bounded by both {@code xyArcTolerance} and {@code headroom[i]}.
     *
     * <p>Requires at least 3 vertices (2 intervals) and distinct endpoints to form an arc.
     */
    boolean canFitArc(int start, int end) {
        // Two vertices span only one interval, which cannot define a unique arc.
        if (end - start + 1 < OptimizerConstants.MIN_POINTS_FOR_ARC) {
            return false;
        }
        Point startPt = xyPoints.get(start);
        Point endPt = xyPoints.get(end);
        double chordDx = endPt.x() - startPt.x();
        double chordDy = endPt.y() - startPt.y();
        // Squared chord below 1e-12 means the endpoints are about 1e-6 apart or less, a closed or
        // degenerate span with no usable arc direction.
        if (chordDx * chordDx + chordDy * chordDy < 1e-12) {
            return false;
        }
        return CircleFit.fitMultiStrategy(
                        xyPoints.subList(start, end + 1),
                        (center, r) -> validateCircleFit(start, end, center, r))
                != null;
    }

    /** Validate a speculative fit against nominal XY tolerance, headroom, and minimum sagitta. */
    private boolean validateCircleFit(int start, int end, Point center, double r) {
        // Radii below 0.001 are rejected as degenerate fits.
        if (r < OptimizerConstants.MIN_ARC_RADIUS) {
            return false;
        }
        double cx = center.x();
        double cy = center.y();
        // Sagitta check BEFORE deviation walk (fail-fast: reject large radii cheaply).
        // Formula: sagitta = r - sqrt(r² - (chord/2)²)
        Point startPt = xyPoints.get(start);
        Point endPt = xyPoints.get(end);
        double chordDx = endPt.x() - startPt.x();
        double chordDy = endPt.y() - startPt.y();
        double chord = Math.sqrt(chordDx * chordDx + chordDy * chordDy);
        // When the chord is at least the diameter, the square root would be NaN, so the sagitta is
        // set to r.
        double sagitta = (chord < 2 * r)
                ? r - Math.sqrt(r * r - (chord / 2) * (chord / 2))
                : r; // degenerate
        // A sagitta at or below the threshold is too close to straight to be worth an arc; the
        // caller emits a line instead.
        if (sagitta <= sagittaThreshold) {
            return false;
        }
        // Sample the arc at its angular midpoint and compare against the vertex at the mid
        // index. This catches fits that pass near the endpoints but diverge in the middle.
        List<Point> subList = xyPoints.subList(start, end + 1);
        boolean clockwise = CircleFit.isClockwise(subList, center);
        double totalAngle = Math.abs(CircleFit.sweepAngle(startPt, endPt, center, clockwise));
        double angle1 = Math.atan2(startPt.y() - cy, startPt.x() - cx);
        double midAngle = clockwise ? angle1 - totalAngle / 2.0 : angle1 + totalAngle / 2.0;
        double arcMidX = cx + r * Math.cos(midAngle);
        double arcMidY = cy + r * Math.sin(midAngle);
        // Example: start 4, end 9 gives midIdx 6.
        int midIdx = start + (end - start) / 2;
        Point midPt = xyPoints.get(midIdx);
        double midDev = Math.sqrt(
                (arcMidX - midPt.x()) * (arcMidX - midPt.x()) + (arcMidY - midPt.y()) * (arcMidY - midPt.y()));
        double midMaxDev = Math.min(xyArcTolerance, headroom[midIdx]);
        if (midDev > midMaxDev) {
            return false;
        }
        // Every vertex must lie within min(xyArcTolerance, headroom[i]) of the circle.
        for (int i = start; i <= end; i++) {
            Point p = xyPoints.get(i);
            double dist = Math.sqrt((p.x() - cx) * (p.x() - cx) + (p.y() - cy) * (p.y() - cy));
            double xyDev = Math.abs(dist - r);
            double maxDev = Math.min(xyArcTolerance, headroom[i]);
            if (xyDev > maxDev) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    ToolMove tryEmitArc(int start, int end, Point3D target, double feedRate) {
        if (end - start + 1 < OptimizerConstants.MIN_POINTS_FOR_ARC) {
            return null;
        }
        CircleFit.Result circle = CircleFit.fitMultiStrategy(
                xyPoints.subList(start, end + 1),
                (center, r) -> canEmitWithCircle(start, end, center.x(), center.y(), r));
        if (circle == null) {
            return null;
        }
        return buildEmitArc(start, end, circle.center().x(), circle.center().y(), target, feedRate);
    }

    /** Check deviation and sagitta for a given circle fit. */
    private boolean canEmitWithCircle(int start, int end, double cx, double cy, double r) {
        // Only the interior vertices are checked here; the endpoints are not.
        for (int i = start + 1; i < end; i++) {
            Point p = xyPoints.get(i);
            double dist = Math.sqrt((p.x() - cx) * (p.x() - cx) + (p.y() - cy) * (p.y() - cy));
            double maxDev = Math.min(xyArcTolerance, headroom[i]);
            if (Math.abs(dist - r) > maxDev) {
                return false;
            }
        }
        Point startPt = xyPoints.get(start);
        Point endPt = xyPoints.get(end);
        double chordDx = endPt.x() - startPt.x();
        double chordDy = endPt.y() - startPt.y();
        double chord = Math.sqrt(chordDx * chordDx + chordDy * chordDy);
        if (chord < 1e-6) {
            return false;
        }
        double sagitta = (chord < 2 * r) ? r - Math.sqrt(r * r - (chord / 2) * (chord / 2)) : r;
        return sagitta > sagittaThreshold;
    }

    private ToolMove buildEmitArc(int start, int end, double cx, double cy, Point3D target, double feedRate) {
        // The fitted center is projected with the chord endpoints before being emitted, and the
        // direction is recomputed around that projected center.
        Point proj = CircleFit.projectCenterOnChord(xyPoints.get(start), xyPoints.get(end), new Point(cx, cy));
        boolean clockwise = CircleFit.isClockwise(xyPoints.subList(start, end + 1), proj);
        // The arc center takes the target's Z, so the move is a helical or planar arc ending at
        // the target.
        Point3D center = new Point3D(proj.x(), proj.y(), target.z());
        return clockwise ? BaseToolMove.arcCW(target, center, feedRate) : BaseToolMove.arcCCW(target, center, feedRate);
    }

    /** Check whether all XY points in {@code [lo+1, hi-1]} fit within {@code xyArcTolerance}. */
    boolean allPointsNearLine(int lo, int hi) {
        if (hi - lo <= 1) {
            return true;
        }
        double dx = px[hi] - px[lo];
        double dy = py[hi] - py[lo];
        double lenSq = dx * dx + dy * dy;
        // When the endpoints coincide, the perpendicular distance is undefined, so the distance
        // from the start point is used instead.
        if (lenSq < OptimizerConstants.ZERO_LENGTH_SQ) {
            for (int i = lo + 1; i < hi; i++) {
                double d = Math.sqrt((px[i] - px[lo]) * (px[i] - px[lo]) + (py[i] - py[lo]) * (py[i] - py[lo]));
                double maxDev = Math.min(xyArcTolerance, headroom[i]);
                if (d > maxDev) {
                    return false;
                }
            }
            return true;
        }
        double invLen = 1.0 / Math.sqrt(lenSq);
        for (int i = lo + 1; i < hi; i++) {
            double vx = px[i] - px[lo];
            double vy = py[i] - py[lo];
            // The cross product divided by the chord length gives the perpendicular distance to
            // the line through lo and hi.
            double perpDist = Math.abs(vx * dy - vy * dx) * invLen;
            double maxDev = Math.min(xyArcTolerance, headroom[i]);
            if (perpDist > maxDev) {
                return false;
            }
        }
        return true;
    }

    @FunctionalInterface
    private interface RangeValidator {
        boolean test(int startIndex, int endIndex);
    }

    private static int findLongestArcEnd(int start, int maxEnd, RangeValidator validator) {
        if (start >= maxEnd) {
            return start;
        }

        // Example: start 10 gives minEnd 12.
        int minEnd = start + 3 - 1; // need at least 3 vertices for an arc
        if (minEnd > maxEnd) {
            return start;
        }

        int lastValid = start;

        // Probe doubling distances and stop at the first one that yields a valid arc.
        int dist = 2;
        while (true) {
            if (start + dist > maxEnd) {
                break;
            }
            if (validator.test(start, start + dist)) {
                lastValid = start + dist;
                break;
            }
            dist *= 2;
        }

        if (lastValid == start) {
            return start;
        }

        // Gallop forward from lastValid with doubling steps until a probe fails
        int step = 1;
        int probe = lastValid;
        while (probe < maxEnd) {
            step *= 2;
            // Clamped to maxEnd; after a clamped success, probe equals maxEnd and the loop ends.
            probe = Math.min(lastValid + step, maxEnd);
            if (validator.test(start, probe)) {
                lastValid = probe;
            } else {
                break;
            }
        }

        // Linear scan from lastValid+1 to find exact end
        int searchEnd = Math.min(probe, maxEnd);
        for (int j = lastValid + 1; j <= searchEnd; j++) {
            if (validator.test(start, j)) {
                lastValid = j;
            } else {
                break;
            }
        }

        return lastValid;
    }
}
