package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.arith.RobustFma;
import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;

/**
 * Double-precision computation of the circle touching three sites: its center and its lower x
 * (center x plus radius, where the sweep line reaches the circle).
 *
 * <p>Site order and the index of the odd site follow {@link CircleExistence}. A segment site is
 * touched on the right side of its current direction (point0 to point1). Where two circles touch
 * the same sites, the index of the odd site picks the one whose tangent points follow the beach
 * line order. A circle that cannot be formed (parallel or coincident input, no real solution) is
 * reported with a lower x of negative infinity.
 *
 * <p>Each flag says whether the matching value of {@code circle} is written.
 */
final class CircleFormation {

    private CircleFormation() {
    }

    /** Circle through three points (the circumcircle). */
    static void ppp(SiteEvent site1, SiteEvent site2, SiteEvent site3, CircleEvent circle,
                    boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        double difX1 = site1.x() - site2.x();
        double difX2 = site2.x() - site3.x();
        double difY1 = site1.y() - site2.y();
        double difY2 = site2.y() - site3.y();
        // Sign-exact, so collinear points give exactly zero and reach the degenerate branch.
        double orientation = RobustFma.robustCrossProduct(difX1, difY1, difX2, difY2);
        if (orientation == 0) {
            degenerate(circle);
            return;
        }
        // The 0.5 folds in the 2 of 2 * orientation.
        double invOrientation = 0.5 / orientation;
        double sumX1 = site1.x() + site2.x();
        double sumX2 = site2.x() + site3.x();
        double sumY1 = site1.y() + site2.y();
        double sumY2 = site2.y() + site3.y();
        double difX3 = site1.x() - site3.x();
        double difY3 = site1.y() - site3.y();
        // Center from c . d1 = d1 . s1 / 2 and c . d2 = d2 . s2 / 2, with d the differences and s
        // the sums of consecutive points.
        double k1 = difX1 * sumX1 + difY1 * sumY1;
        double k2 = difX2 * sumX2 + difY2 * sumY2;
        double cX = k1 * difY2 - k2 * difY1;
        double cY = k2 * difX1 - k1 * difX2;
        // The radius is |d1| |d2| |d3| / (2 |orientation|); the orientation of a valid triple is
        // negative, so subtracting before the scaling adds the radius.
        double lowerX = cX - Math.sqrt((difX1 * difX1 + difY1 * difY1)
                * (difX2 * difX2 + difY2 * difY2)
                * (difX3 * difX3 + difY3 * difY3));
        // Example: (0,0), (0,1), (1,0) give orientation -1, cX -1, cY -1 and root sqrt(2), so the
        // center is (0.5, 0.5) and lower x is 0.5 + sqrt(2)/2, about 1.207.
        store(circle, cX * invOrientation, cY * invOrientation, lowerX * invOrientation,
                recomputeCx, recomputeCy, recomputeLowerX);
    }

    /**
     * Circle through two points and touching a segment; site3 is the segment and
     * {@code segmentIndex} its beach line position.
     */
    static void pps(SiteEvent site1, SiteEvent site2, SiteEvent site3, int segmentIndex,
                    CircleEvent circle, boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        double lineA = site3.y1() - site3.y0();
        double lineB = site3.x0() - site3.x1();
        double vecX = site2.y() - site1.y();
        double vecY = site1.x() - site2.x();
        // teta = ds . dp, A and B the scaled distances of both points to the segment line, denom =
        // dp x ds.
        double teta = RobustFma.robustCrossProduct(site3.y1() - site3.y0(), site3.x0() - site3.x1(),
                site2.x() - site1.x(), site2.y() - site1.y());
        double a = RobustFma.robustCrossProduct(site3.y0() - site3.y1(), site3.x0() - site3.x1(),
                site3.y1() - site1.y(), site3.x1() - site1.x());
        double b = RobustFma.robustCrossProduct(site3.y0() - site3.y1(), site3.x0() - site3.x1(),
                site3.y1() - site2.y(), site3.x1() - site2.x());
        double denom = RobustFma.robustCrossProduct(site1.y() - site2.y(), site1.x() - site2.x(),
                site3.y1() - site3.y0(), site3.x1() - site3.x0());
        // A zero-length segment makes this infinite; r is then zero or NaN, so lower x becomes NaN
        // and store reports no circle.
        double invSegmLen = 1.0 / Math.sqrt(lineA * lineA + lineB * lineB);
        double t;
        if (Orientation.eval(denom) == OrientationType.COLLINEAR) {
            // The points lie on a parallel to the segment: a single circle.
            t = teta / (8.0 * a) - a / (2.0 * teta);
        } else {
            double product = (teta * teta + denom * denom) * a * b;
            if (product < 0) {
                // The points lie on opposite sides of the segment line.
                degenerate(circle);
                return;
            }
            double det = Math.sqrt(product);
            double denomSq = denom * denom;
            // denomSq is positive, so segmentIndex 2 takes the smaller t and the other positions
            // take the larger.
            t = (segmentIndex == 2 ? -det : det) / denomSq + teta * (a + b) / (2.0 * denomSq);
        }
        double cX = 0.5 * (site1.x() + site2.x()) + vecX * t;
        double cY = 0.5 * (site1.y() + site2.y()) + vecY * t;
        double r = lineA * (cX - site3.x0()) + lineB * (cY - site3.y0());
        // |r| / |segment| is the distance from the center to the segment line, which is the
        // radius.
        store(circle, cX, cY, cX + Math.abs(r) * invSegmLen, recomputeCx, recomputeCy, recomputeLowerX);
    }

    /**
     * Circle through a point and touching two segments; site1 is the point and
     * {@code pointIndex} its beach line position.
     */
    static void pss(SiteEvent site1, SiteEvent site2, SiteEvent site3, int pointIndex,
                    CircleEvent circle, boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        // The first segment is taken reversed so that the two directions combine into the
        // direction of the bisector of equal right-side distances.
        double start1X = site2.x1();
        double start1Y = site2.y1();
        double end1X = site2.x0();
        double end1Y = site2.y0();
        double start2X = site3.x0();
        double start2Y = site3.y0();
        double end2X = site3.x1();
        double end2Y = site3.y1();
        double px = site1.x();
        double py = site1.y();
        double a1 = end1X - start1X;
        double b1 = end1Y - start1Y;
        double a2 = end2X - start2X;
        double b2 = end2Y - start2Y;
        double orientation = RobustFma.robustCrossProduct(b1, a1, b2, a2);
        double cX;
        double cY;
        double lowerX;
        if (Orientation.eval(orientation) == OrientationType.COLLINEAR) {
            // Parallel segments: the center runs along the middle line.
            double a = a1 * a1 + b1 * b1;
            double c = RobustFma.robustCrossProduct(b1, a1, start2Y - start1Y, start2X - start1X);
            double det = RobustFma.robustCrossProduct(a1, b1, px - start1X, py - start1Y)
                    * RobustFma.robustCrossProduct(b1, a1, py - start2Y, px - start2X);
            // a == 0 is a zero-length segment; det < 0 has no real root.
            if (det < 0 || a == 0) {
                degenerate(circle);
                return;
            }
            double t = -a1 * ((start1X + start2X) * 0.5 - px) - b1 * ((start1Y + start2Y) * 0.5 - py);
            // a is positive here, so pointIndex 2 takes the larger t.
            t += pointIndex == 2 ? Math.sqrt(det) : -Math.sqrt(det);
            t /= a;
            cX = 0.5 * (start1X + start2X) + a1 * t;
            cY = 0.5 * (start1Y + start2Y) + b1 * t;
            // |c| / sqrt(a) is the distance between the parallel lines, and the radius is half of
            // it.
            lowerX = cX + 0.5 * Math.abs(c) / Math.sqrt(a);
        } else {
            double sqrSum1 = Math.sqrt(a1 * a1 + b1 * b1);
            double sqrSum2 = Math.sqrt(a2 * a2 + b2 * b2);
            // a = |d1| |d2| + d1 . d2 written without cancellation.
            double a = RobustFma.robustCrossProduct(a1, b1, start2Y - end2Y, end2X - start2X);
            // -0.0 is not negative, so it takes the direct sum.
            if (!RobustFma.isNeg(a)) {
                a += sqrSum1 * sqrSum2;
            } else {
                // For a < 0, |d1| |d2| + a equals orientation^2 / (|d1| |d2| - a), since the
                // product of both is |d1|^2 |d2|^2 - a^2.
                a = (orientation * orientation) / (sqrSum1 * sqrSum2 - a);
            }
            double or1 = RobustFma.robustCrossProduct(b1, a1, end1Y - py, end1X - px);
            double or2 = RobustFma.robustCrossProduct(a2, b2, end2X - px, end2Y - py);
            double det = 2.0 * a * or1 * or2;
            // No real root; Math.sqrt would return NaN.
            if (det < 0) {
                degenerate(circle);
                return;
            }
            double c1 = RobustFma.robustCrossProduct(b1, a1, end1Y, end1X);
            double c2 = RobustFma.robustCrossProduct(a2, b2, end2X, end2Y);
            double invOrientation = 1.0 / orientation;
            // Intersection of the two segment lines.
            double ix = (a2 * c1 + a1 * c2) * invOrientation;
            double iy = (b1 * c2 + b2 * c1) * invOrientation;
            double dirX = a1 * sqrSum2 + a2 * sqrSum1;
            double dirY = b1 * sqrSum2 + b2 * sqrSum1;
            double b = ix * dirX + iy * dirY
                    - sqrSum1 * RobustFma.robustCrossProduct(a2, b2, -py, px)
                    - sqrSum2 * RobustFma.robustCrossProduct(a1, b1, -py, px);
            double t = -b + (pointIndex == 2 ? Math.sqrt(det) : -Math.sqrt(det));
            t /= a * a;
            cX = ix + t * dirX;
            cY = iy + t * dirY;
            lowerX = cX + Math.abs(t * orientation);
        }
        store(circle, cX, cY, lowerX, recomputeCx, recomputeCy, recomputeLowerX);
    }

    /**
     * Circle touching three segments, each on the right side of its direction: the solution of
     * n_i . c - r = n_i . p_i for the three right normals n_i.
     */
    static void sss(SiteEvent site1, SiteEvent site2, SiteEvent site3, CircleEvent circle,
                    boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        double[] row1 = row(site1);
        double[] row2 = row(site2);
        double[] row3 = row(site3);
        double det = det3(row1[0], row1[1], row1[2], row2[0], row2[1], row2[2], row3[0], row3[1], row3[2]);
        // A zero det leaves no unique center, and it is also the divisor below.
        if (det == 0) {
            degenerate(circle);
            return;
        }
        double detX = det3(row1[3], row1[1], row1[2], row2[3], row2[1], row2[2], row3[3], row3[1], row3[2]);
        double detY = det3(row1[0], row1[3], row1[2], row2[0], row2[3], row2[2], row3[0], row3[3], row3[2]);
        double detR = det3(row1[0], row1[1], row1[3], row2[0], row2[1], row2[3], row3[0], row3[1], row3[3]);
        double cX = detX / det;
        double cY = detY / det;
        double r = detR / det;
        // r is the common right-side distance, so cX + r is where the sweep line reaches the
        // circle.
        store(circle, cX, cY, cX + r, recomputeCx, recomputeCy, recomputeLowerX);
    }

    /** Row (dy, -dx, -|d|, cross(p0, d)) of the right-side distance equation of a segment. */
    private static double[] row(SiteEvent site) {
        double dx = site.x1() - site.x0();
        double dy = site.y1() - site.y0();
        double len = Math.sqrt(dx * dx + dy * dy);
        // Example: segment (0,0) to (2,0) gives (0, -2, -2, 0), i.e. -2 cy - 2 r = 0, so a center
        // at y = -1 has r = 1, below and thus right of the segment.
        return new double[] {dy, -dx, -len, RobustFma.robustCrossProduct(site.x0(), site.y0(), dx, dy)};
    }

    private static double det3(double a, double b, double c, double d, double e, double f,
                               double g, double h, double i) {
        // Cofactor expansion along the first row, in plain doubles.
        return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
    }

    private static void store(CircleEvent circle, double cX, double cY, double lowerX,
                              boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        // A non-finite result (division by a vanishing term) cannot be placed in the event queue.
        if (!Double.isFinite(cX) || !Double.isFinite(cY) || !Double.isFinite(lowerX)) {
            degenerate(circle);
            return;
        }
        if (recomputeCx) {
            circle.x(cX);
        }
        if (recomputeCy) {
            circle.y(cY);
        }
        if (recomputeLowerX) {
            circle.lowerX(lowerX);
        }
    }

    private static void degenerate(CircleEvent circle) {
        // Only lower x changes; the center fields keep their previous values.
        circle.lowerX(Double.NEGATIVE_INFINITY);
    }
}
