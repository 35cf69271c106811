package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.CircleFit;
import ca.lanrazo.polygon.Point;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Geometric helpers for arc fitting — validates circle fits against XY tolerance,
 * checks arc length/angle constraints, and tests points for collinearity.
 */
final class ArcFitGeometry {

    /**
     * Largest allowed difference between start and end radii before the center is projected onto
     * the chord bisector.
     */
    private static final double ARC_RADIUS_TOLERANCE = 0.001;
    private static final double MIN_ARC_RADIUS = 0.001;
    private static final int MIN_POINTS_FOR_ARC = 3;

    private final double xyTolerance;
    private final double zTolerance;
    private final double minArcLengthMm;
    private final double minArcAngleRad;

    ArcFitGeometry(double xyTolerance, double zTolerance, double minArcLengthMm, double minArcAngleRad) {
        this.xyTolerance = xyTolerance;
        this.zTolerance = zTolerance;
        this.minArcLengthMm = minArcLengthMm;
        this.minArcAngleRad = minArcAngleRad;
    }

    /**
     * Tests whether a circular arc can be fitted to points[startIdx..endIdx]
     * within XY tolerance, Z-linear constraint, and minimum chord length.
     */
    boolean canFitArcInSegment(List<Point3D> points, int startIdx, int endIdx) {
        // Indices are inclusive, so startIdx..endIdx of 4..6 counts 3 points, the minimum to
        // define a circle.
        int count = endIdx - startIdx + 1;
        if (count < MIN_POINTS_FOR_ARC) {
            return false;
        }

        // Check chord length
        Point3D p0 = points.get(startIdx);
        Point3D pN = points.get(endIdx);
        double chordDx = pN.x() - p0.x();
        double chordDy = pN.y() - p0.y();
        double chordLenSq = chordDx * chordDx + chordDy * chordDy;
        // Squared lengths are compared to avoid a square root; a 0.1 mm minimum means the squared
        // chord must reach 0.01.
        if (chordLenSq < minArcLengthMm * minArcLengthMm) {
            return false;
        }

        // Fit circle using sub-polyline offsets — no sublist copy.
        CircleFit.Result fit;
        try {
            // The fit runs over the whole list with end exclusive, hence endIdx + 1; a failed fit
            // throws and counts as no arc.
            fit = CircleFit.fitKasa(polyList(points), startIdx, endIdx + 1);
        } catch (IllegalArgumentException e) {
            return false;
        }

        if (fit.radius() < MIN_ARC_RADIUS) {
            return false;
        }

        return validateCircle(points, startIdx, endIdx, fit.center().x(), fit.center().y(), fit.radius());
    }

    /**
     * Last-resort arc fit: tries multiple fitting strategies and accepts
     * the first that passes validation. Returns null if all strategies fail.
     */
    @Nullable
    ArcInfo tryFitFinalArc(List<Point3D> points, int startIdx, int endIdx) {
        int count = endIdx - startIdx + 1;
        if (count < MIN_POINTS_FOR_ARC) {
            return null;
        }

        // fitMultiStrategy works on a sublist view of the run
        List<Point> subList = polyList(points).subList(startIdx, endIdx + 1);
        // Each candidate circle is accepted only if it passes the full sweep, midpoint and
        // validation checks in canBuildArc.
        CircleFit.Result result = CircleFit.fitMultiStrategy(subList,
                (center, r) -> canBuildArc(points, startIdx, endIdx, center.x(), center.y(), r));

        if (result == null) {
            return null;
        }

        // The center is resolved again here, so it matches the one validated in canBuildArc for
        // the same inputs.
        return buildArc(points, startIdx, endIdx, result.center().x(), result.center().y());
    }

    /** Checks if an arc can be constructed from the given circle fit parameters. */
    private boolean canBuildArc(List<Point3D> points, int startIdx, int endIdx,
                                double centerX, double centerY, double radius) {
        double[] resolved = resolveCenter(points, startIdx, endIdx, centerX, centerY);
        if (resolved == null) {
            return false;
        }
        double cx = resolved[0];
        double cy = resolved[1];
        double resolvedRadius = resolved[2];

        // Check sweep angle
        List<Point> subList = polyList(points).subList(startIdx, endIdx + 1);
        Point center = new Point(cx, cy);
        boolean clockwise = CircleFit.isClockwise(subList, center);

        Point3D start = points.get(startIdx);
        Point3D end = points.get(endIdx);
        double totalAngleRad = CircleFit.sweepAngle(start, end, center, clockwise);

        // The sweep is compared by magnitude, so short arcs in either direction below the minimum
        // angle are rejected.
        if (Math.abs(totalAngleRad) < minArcAngleRad) {
            return false;
        }

        // Check midpoint deviation
        double midDeviation = CircleFit.arcMidpointDeviation(subList, center, resolvedRadius, clockwise);
        if (midDeviation > xyTolerance) {
            return false;
        }

        // Check XY deviation + Z-linearity + polyline-hug
        return validateCircle(points, startIdx, endIdx, cx, cy, resolvedRadius);
    }

    /** Builds an ArcInfo from a validated circle fit. Returns null if the center cannot be resolved. */
    @Nullable
    private ArcInfo buildArc(List<Point3D> points, int startIdx, int endIdx,
                             double centerX, double centerY) {
        double[] resolved = resolveCenter(points, startIdx, endIdx, centerX, centerY);
        if (resolved == null) {
            return null;
        }
        double cx = resolved[0];
        double cy = resolved[1];

        // Z-center is always 0: IJ is 2D in the XY plane.
        List<Point> subList = polyList(points).subList(startIdx, endIdx + 1);
        Point center = new Point(cx, cy);
        boolean clockwise = CircleFit.isClockwise(subList, center);
        return new ArcInfo(new Point3D(cx, cy, 0), clockwise);
    }

    /**
     * Validates and refines a circle-fit center against sanity and accuracy
     * constraints. Returns {@code {cx, cy, radius}} or {@code null} if the
     * fit is degenerate.
     * <ul>
     *   <li>Rejects degenerate fits (center at an endpoint).</li>
     *   <li>Projects the center onto the perpendicular bisector of the chord
     *       when the fit produces unequal endpoint radii.</li>
     * </ul>
     */
    @Nullable
    private double[] resolveCenter(List<Point3D> points, int startIdx, int endIdx,
                                   double centerX, double centerY) {
        Point3D start = points.get(startIdx);
        Point3D end = points.get(endIdx);

        // 1. Degenerate fit check
        double radiusStart = dist(start.x() - centerX, start.y() - centerY);
        double radiusEnd   = dist(end.x() - centerX, end.y() - centerY);
        // A center at an endpoint gives no usable radius, so the fit is rejected rather than
        // projected.
        if (radiusStart < MIN_ARC_RADIUS || radiusEnd < MIN_ARC_RADIUS) {
            return null;
        }

        // 2. Accuracy check — project center onto chord bisector if radii differ.
        if (Math.abs(radiusStart - radiusEnd) > ARC_RADIUS_TOLERANCE) {
            Point projected = CircleFit.projectCenterOnChord(start, end, new Point(centerX, centerY));
            centerX = projected.x();
            centerY = projected.y();
            radiusStart = dist(start.x() - centerX, start.y() - centerY);
            radiusEnd   = dist(end.x()   - centerX, end.y()   - centerY);
            // If projection still leaves the radii apart by more than the tolerance, the fit is
            // rejected.
            if (Math.abs(radiusStart - radiusEnd) > ARC_RADIUS_TOLERANCE) {
                return null;
            }
        }

        // The returned radius is the mean of the two endpoint radii after any projection.
        return new double[]{centerX, centerY, (radiusStart + radiusEnd) / 2.0};
    }

    /** Checks XY deviation, Z-linearity and the polyline-hug bound. */
    boolean validateCircle(List<Point3D> points, int startIdx, int endIdx,
                           double centerX, double centerY, double radius) {
        double zStart = points.get(startIdx).z();
        double zEnd   = points.get(endIdx).z();
        int count = endIdx - startIdx;

        for (int i = startIdx; i <= endIdx; i++) {
            Point3D p = points.get(i);
            double radialDist = dist(p.x() - centerX, p.y() - centerY);
            if (Math.abs(radialDist - radius) > xyTolerance) {
                return false;
            }
            // Z is expected to rise linearly with point index, not with arc length, so unevenly
            // spaced points need a Z profile that follows the index.
            double expectedZ = zStart + (double)(i - startIdx) / count * (zEnd - zStart);
            if (Math.abs(p.z() - expectedZ) > zTolerance) {
                return false;
            }
        }

        return hugsPolyline(points, startIdx, endIdx, radius);
    }

    /**
     * Checks whether the arc between each pair of consecutive points deviates
     * from their chord by at most {@code xyTolerance}.
     *
     * <p>A chord of length {@code L} on a circle of radius {@code r} has sagitta
     * {@code δ} with {@code (L/2)² + (r−δ)² = r²}, i.e.,
     * {@code L²/4 = 2rδ − δ²}. The half-chord bound is therefore checked against
     * {@code 2·r·tol − tol²}; circles with a radius within tolerance always pass.</p>
     */
    private boolean hugsPolyline(List<Point3D> points,
                                 int startIdx, int endIdx, double radius) {
        // When the radius is within tolerance the bound below would be zero or negative, so such
        // circles pass directly.
        if (radius <= xyTolerance) {
            // Every point of a tiny/degenerate circle hugs it within tolerance.
            return true;
        }
        // With r = 1 and tol = 0.01 this gives 0.0199, so each step may be up to about 0.282 mm
        // long.
        double maxHalfChordSquared = 2.0 * radius * xyTolerance - xyTolerance * xyTolerance;
        for (int i = startIdx; i < endIdx; i++) {
            Point3D a = points.get(i);
            Point3D b = points.get(i + 1);
            double dx = b.x() - a.x();
            double dy = b.y() - a.y();
            double halfChordSq = (dx * dx + dy * dy) / 4.0;
            if (halfChordSq > maxHalfChordSquared) {
                return false;
            }
        }
        return true;
    }

    /** Tests whether all interior points in [lo,hi] are within xyTolerance (in XY) of the segment
     *  connecting points[lo] to points[hi], and abs(z deviation) <= zTolerance against the
     *  linearly interpolated Z. */
    boolean allPointsNearLine3D(List<Point3D> points, int lo, int hi) {
        if (hi - lo <= 1) {
            return true;
        }

        Point3D p0 = points.get(lo);
        Point3D pN = points.get(hi);
        double dx = pN.x() - p0.x();
        double dy = pN.y() - p0.y();
        double dz = pN.z() - p0.z();
        double chordLenSq = dx * dx + dy * dy;
        // Start and end coincide in XY, so there is no line to project onto and each point is
        // compared to the start in XY and to the Z span of the two ends instead.
        if (chordLenSq < 1e-20) {
            return allWithinXyTolerance(points, lo, hi, p0);
        }

        double invChordLenSq = 1.0 / chordLenSq;
        for (int i = lo + 1; i < hi; i++) {
            Point3D pi = points.get(i);
            double t = ((pi.x() - p0.x()) * dx + (pi.y() - p0.y()) * dy) * invChordLenSq;
            // Clamping the projection measures distance to the segment, not the infinite line, so
            // points beyond an end are checked against that end.
            t = Math.max(0.0, Math.min(1.0, t));
            double projX = p0.x() + t * dx;
            double projY = p0.y() + t * dy;
            if (Math.hypot(pi.x() - projX, pi.y() - projY) > xyTolerance) {
                return false;
            }
            if (Math.abs(pi.z() - (p0.z() + t * dz)) > zTolerance) {
                return false;
            }
        }
        return true;
    }

    /** Degenerate case: all points near a degenerate chord (coincident in XY, within its Z span). */
    private boolean allWithinXyTolerance(List<Point3D> points, int lo, int hi, Point3D anchor) {
        double zMin = Math.min(points.get(lo).z(), points.get(hi).z());
        double zMax = Math.max(points.get(lo).z(), points.get(hi).z());
        for (int i = lo + 1; i < hi; i++) {
            Point3D pi = points.get(i);
            if (Math.hypot(pi.x() - anchor.x(), pi.y() - anchor.y()) > xyTolerance) {
                return false;
            }
            if (pi.z() < zMin - zTolerance || pi.z() > zMax + zTolerance) {
                return false;
            }
        }
        return true;
    }

    /** Computes the 2D Euclidean length of (dx, dy). */
    private static double dist(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Views a list of Point subtypes as a List<Point> for CircleFit. */
    @SuppressWarnings("unchecked")
    private static List<Point> polyList(List<? extends Point> points) {
        // Unchecked cast relies on Point3D being a Point; the list is viewed, not copied, so it
        // reads the caller's list directly.
        return (List<Point>) points;
    }
}
