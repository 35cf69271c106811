package ca.lanrazo.medialaxis;

import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class LinearEdgeSubdivider {
    /**
     * Minimum spacing in the edge parameter t between inserted points, and the
     * margin kept from the edge endpoints.
     */
    private static final double T_VALUE_EPSILON = 1e-06;

    /** Below this magnitude the quadratic coefficient A (and the linear
     *  coefficient B) are treated as zero. */
    private static final double QUADRATIC_DEGENERACY_THRESHOLD = 1e-12;

    /** Discriminant absolute floor; below this, a quadratic is treated as degenerate. */
    private static final double DISCRIMINANT_FLOOR = 1e-20;

    /** Roots are kept only if the discriminant exceeds this fraction of
     *  max(B^2, |4*A*C|); otherwise the crossing is rejected as near-tangent. */
    private static final double DISCRIMINANT_RELATIVE_TOLERANCE = 1e-10;

    /** Fraction of the interpolated radius used as the radius error tolerance. */
    private static final double RADIUS_INTERPOLATION_FRACTION = 0.001;

    private final InscribedRadiusCalculator radiusCalc;
    private final boolean enabled;

    LinearEdgeSubdivider(InscribedRadiusCalculator radiusCalc, boolean enabled) {
        this.radiusCalc = radiusCalc;
        this.enabled = enabled;
    }

    // -------------------------------------------------------------------------
    // Preprocessing
    // -------------------------------------------------------------------------

    private static void addIfInUnitInterval(List<Double> candidates, double t) {
        // Keep t strictly inside (eps, 1 - eps) so crossings never duplicate the endpoints added
        // later.
        if (t > T_VALUE_EPSILON && t < 1.0 - T_VALUE_EPSILON) {
            candidates.add(t);
        }
    }

    // -------------------------------------------------------------------------
    // Subdivision
    // -------------------------------------------------------------------------

    List<MedialAxis.MedialSegment> subdivide(
            double x0, double y0, double r0,
            double x1, double y1, double r1,
            Set<Point> boundaryVertices) {
        // When disabled, the edge becomes one straight line keeping the endpoint radii.
        if (!enabled) {
            return List.of(new MedialAxis.MedialSegment.Line(
                new MedialAxis.MedialVertex(new Point(x0, y0), r0),
                new MedialAxis.MedialVertex(new Point(x1, y1), r1)));
        }

        double dx = x1-x0;
        double dy = y1-y0;
        double dr = r1-r0;

        // Solve for boundary vertex crossings
        List<Double> candidates = new ArrayList<>();
        for (Point v : boundaryVertices) {
            double ex = x0-v.x(), ey = y0-v.y();
            // Solves for t where the distance from the point on the edge to v equals the linearly
            // interpolated radius, giving A t^2 + B t + C = 0.
            double A  = dx*dx + dy*dy - dr*dr;
            double B  = 2.0*(ex*dx + ey*dy - r0*dr);
            double C  = ex*ex + ey*ey - r0*r0;

            // With A near zero the equation is linear, and B near zero then means no crossing.
            if (Math.abs(A) < QUADRATIC_DEGENERACY_THRESHOLD) {
                if (Math.abs(B) > QUADRATIC_DEGENERACY_THRESHOLD) {
                    addIfInUnitInterval(candidates, -C / B);
                }
            } else {
                double disc = B*B - 4.0*A*C;
                double maxTerm = Math.max(B*B, Math.abs(4.0*A*C));
                // Near-tangent or tiny discriminants are rejected so rounding does not create
                // phantom crossings.
                if (maxTerm > DISCRIMINANT_FLOOR && disc > maxTerm * DISCRIMINANT_RELATIVE_TOLERANCE) {
                    double sqrtDisc = Math.sqrt(disc);
                    addIfInUnitInterval(candidates, (-B - sqrtDisc) / (2.0*A));
                    addIfInUnitInterval(candidates, (-B + sqrtDisc) / (2.0*A));
                }
            }
        }

        Collections.sort(candidates);

        // Build base point list: each entry is {t, x, y, radius}
        // Boundary-vertex crossings get their actual radius.
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{0.0, x0, y0, r0});
        double prevT = 0.0;
        for (double t : candidates) {
            // Skip crossings closer than T_VALUE_EPSILON to the last kept one; candidates must be
            // sorted first.
            if (t - prevT < T_VALUE_EPSILON) continue;
            double px      = x0 + t*dx, py = y0 + t*dy;
            // Crossings take the true inscribed radius rather than the interpolated one.
            double actualR = radiusCalc.compute(px, py);
            pts.add(new double[]{t, px, py, actualR});
            prevT = t;
        }
        pts.add(new double[]{1.0, x1, y1, r1});

        // Adaptive error-based insertion: linear interpolation error
        // vs actual local minimum determines insertion and convergence
        for (int pass = 0; pass < 8; pass++) {
            boolean inserted = false;
            List<double[]> refined = new ArrayList<>();
            refined.add(pts.get(0));

            for (int i = 0; i < pts.size() - 1; i++) {
                double[] p0 = pts.get(i);
                double[] p1 = pts.get(i + 1);
                double midT = (p0[0] + p1[0]) / 2.0;
                double midX = x0 + midT * dx;
                double midY = y0 + midT * dy;
                double interpR = (p0[3] + p1[3]) / 2.0;
                double actualR = radiusCalc.compute(midX, midY);

                // Insert a midpoint only when linear interpolation overstates the true radius by
                // more than 0.1%; an interpolated 10 allows 0.01.
                if (interpR - actualR > RADIUS_INTERPOLATION_FRACTION * interpR) {
                    refined.add(new double[]{midT, midX, midY, actualR});
                    inserted = true;
                }
                refined.add(p1);
            }

            if (!inserted) break;
            pts = refined;
        }

        // Cleanup: remove points already well-represented by their neighbors
        for (int i = pts.size() - 2; i >= 1; i--) {
            double[] prev = pts.get(i - 1), next = pts.get(i + 1);
            double gapMidT = (prev[0] + next[0]) / 2.0;
            double gapMidX = x0 + gapMidT * dx;
            double gapMidY = y0 + gapMidT * dy;
            double gapInterpR = (prev[3] + next[3]) / 2.0;
            double gapActualR = radiusCalc.compute(gapMidX, gapMidY);
            // A point is dropped when its neighbours' chord still meets the same 0.1% tolerance at
            // their midpoint.
            if (gapInterpR - gapActualR <= RADIUS_INTERPOLATION_FRACTION * gapInterpR) {
                pts.remove(i);
            }
        }

        // Convert to Line segments
        List<MedialAxis.MedialSegment> result = new ArrayList<>();
        for (int i = 0; i < pts.size() - 1; i++) {
            var p0 = pts.get(i);
            var p1 = pts.get(i + 1);
            result.add(new MedialAxis.MedialSegment.Line(
                new MedialAxis.MedialVertex(new Point(p0[1], p0[2]), p0[3]),
                new MedialAxis.MedialVertex(new Point(p1[1], p1[2]), p1[3])));
        }
        return result;
    }
}
