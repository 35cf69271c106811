/*
 * Computes the center and lower x of the circle touching three beach line sites, one method per
 * mix of points and segments, with BigDecimal arithmetic. Each method converts the double
 * coordinates with bd, forms differences and cross products, and returns early through degenerate
 * when a determinant or discriminant rules the circle out. Otherwise it hands center and lower x
 * to store, which writes only the flagged fields of the event. Each signum check sits before the
 * sqrt or divide it guards, since BigDecimal throws ArithmeticException on a zero divisor or a
 * negative radicand.
 */
package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * High-precision counterpart of {@link CircleFormation}: the same formulas evaluated with
 * {@link BigDecimal}. Coordinates convert to BigDecimal exactly, sums and products stay exact, and
 * only divisions and square roots round (to {@value #DIGITS} significant digits), so the result
 * is the correctly rounded double of a near-exact value. The conventions (site order, right side
 * of segments, root choice, negative infinite lower x for no circle) are those of
 * CircleFormation.
 */
final class BigDecimalCircleFormation {

    /**
     * Precision of every rounded step; far above the roughly 17 digits a double holds, so the
     * final doubleValue conversion is the rounding that shows in the stored values.
     */
    private static final int DIGITS = 50;
    private static final MathContext MC = new MathContext(DIGITS, RoundingMode.HALF_EVEN);
    /**
     * Multiplying by the exact constant 0.5 halves a value without a rounded division.
     */
    private static final BigDecimal HALF = new BigDecimal("0.5");
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    private static final BigDecimal EIGHT = BigDecimal.valueOf(8);

    private BigDecimalCircleFormation() {
    }

    /** Circle through three points. */
    static void ppp(SiteEvent site1, SiteEvent site2, SiteEvent site3, CircleEvent circle,
                    boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        BigDecimal x1 = bd(site1.x()), y1 = bd(site1.y());
        BigDecimal x2 = bd(site2.x()), y2 = bd(site2.y());
        BigDecimal x3 = bd(site3.x()), y3 = bd(site3.y());
        BigDecimal difX1 = x1.subtract(x2);
        BigDecimal difX2 = x2.subtract(x3);
        BigDecimal difY1 = y1.subtract(y2);
        BigDecimal difY2 = y2.subtract(y3);
        // A zero cross product of the two differences means the points are collinear or coincide,
        // so no circumcircle exists.
        BigDecimal orientation = cross(difX1, difY1, difX2, difY2);
        if (orientation.signum() == 0) {
            degenerate(circle);
            return;
        }
        BigDecimal difX3 = x1.subtract(x3);
        BigDecimal difY3 = y1.subtract(y3);
        // k1 = d1 . s1 equals |p1|^2 - |p2|^2, exact because it uses only products and sums.
        BigDecimal k1 = difX1.multiply(x1.add(x2)).add(difY1.multiply(y1.add(y2)));
        BigDecimal k2 = difX2.multiply(x2.add(x3)).add(difY2.multiply(y2.add(y3)));
        BigDecimal cX = k1.multiply(difY2).subtract(k2.multiply(difY1));
        BigDecimal cY = k2.multiply(difX1).subtract(k1.multiply(difX2));
        BigDecimal radicand = sq(difX1).add(sq(difY1))
                .multiply(sq(difX2).add(sq(difY2)))
                .multiply(sq(difX3).add(sq(difY3)));
        // Kept unscaled until the division below. Example: (0,0), (1,1), (2,0) give orientation
        // -2, cX -4, cY 0, radicand 16 and lowerX -8; dividing by -4 yields center (1, 0) and
        // lower x 2, the center plus radius 1.
        BigDecimal lowerX = cX.subtract(radicand.sqrt(MC));
        BigDecimal twiceOrientation = orientation.multiply(TWO);
        store(circle, cX.divide(twiceOrientation, MC), cY.divide(twiceOrientation, MC),
                lowerX.divide(twiceOrientation, MC), recomputeCx, recomputeCy, recomputeLowerX);
    }

    /** Circle through two points and touching a segment (site3). */
    static void pps(SiteEvent site1, SiteEvent site2, SiteEvent site3, int segmentIndex,
                    CircleEvent circle, boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        BigDecimal p1x = bd(site1.x()), p1y = bd(site1.y());
        BigDecimal p2x = bd(site2.x()), p2y = bd(site2.y());
        BigDecimal q0x = bd(site3.x0()), q0y = bd(site3.y0());
        BigDecimal q1x = bd(site3.x1()), q1y = bd(site3.y1());
        BigDecimal lineA = q1y.subtract(q0y);
        BigDecimal lineB = q0x.subtract(q1x);
        BigDecimal vecX = p2y.subtract(p1y);
        BigDecimal vecY = p1x.subtract(p2x);
        BigDecimal teta = cross(lineA, lineB, p2x.subtract(p1x), p2y.subtract(p1y));
        BigDecimal a = cross(q0y.subtract(q1y), q0x.subtract(q1x), q1y.subtract(p1y), q1x.subtract(p1x));
        BigDecimal b = cross(q0y.subtract(q1y), q0x.subtract(q1x), q1y.subtract(p2y), q1x.subtract(p2x));
        BigDecimal denom = cross(p1y.subtract(p2y), p1x.subtract(p2x), lineA, q1x.subtract(q0x));
        BigDecimal t;
        // With denom zero the quadratic in t is linear; a or teta being zero would make either
        // divisor below zero.
        if (denom.signum() == 0) {
            if (a.signum() == 0 || teta.signum() == 0) {
                degenerate(circle);
                return;
            }
            t = teta.divide(EIGHT.multiply(a), MC).subtract(a.divide(TWO.multiply(teta), MC));
        } else {
            BigDecimal product = sq(teta).add(sq(denom)).multiply(a).multiply(b);
            // product is checked before the square root because sqrt(MC) throws on a negative
            // value.
            if (product.signum() < 0) {
                degenerate(circle);
                return;
            }
            BigDecimal det = product.sqrt(MC);
            BigDecimal denomSq = sq(denom);
            // The beach line position of the segment picks the root: index 2 takes the negative
            // one, the other indexes the positive one.
            t = (segmentIndex == 2 ? det.negate() : det).add(teta.multiply(a.add(b)).multiply(HALF))
                    .divide(denomSq, MC);
        }
        BigDecimal cX = p1x.add(p2x).multiply(HALF).add(vecX.multiply(t));
        BigDecimal cY = p1y.add(p2y).multiply(HALF).add(vecY.multiply(t));
        // lineA, lineB is a normal of the segment line, so this is the distance from the center to
        // that line scaled by the segment length; dividing by segmLen gives the radius.
        BigDecimal r = lineA.multiply(cX.subtract(q0x)).add(lineB.multiply(cY.subtract(q0y))).abs();
        BigDecimal segmLen = sq(lineA).add(sq(lineB)).sqrt(MC);
        store(circle, cX, cY, cX.add(r.divide(segmLen, MC)), recomputeCx, recomputeCy, recomputeLowerX);
    }

    /** Circle through a point (site1) and touching two segments. */
    static void pss(SiteEvent site1, SiteEvent site2, SiteEvent site3, int pointIndex,
                    CircleEvent circle, boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        // The first segment is read from its end to its start, matching the double version.
        BigDecimal start1X = bd(site2.x1()), start1Y = bd(site2.y1());
        BigDecimal end1X = bd(site2.x0()), end1Y = bd(site2.y0());
        BigDecimal start2X = bd(site3.x0()), start2Y = bd(site3.y0());
        BigDecimal end2X = bd(site3.x1()), end2Y = bd(site3.y1());
        BigDecimal px = bd(site1.x()), py = bd(site1.y());
        BigDecimal a1 = end1X.subtract(start1X);
        BigDecimal b1 = end1Y.subtract(start1Y);
        BigDecimal a2 = end2X.subtract(start2X);
        BigDecimal b2 = end2Y.subtract(start2Y);
        // b1 * a2 - a1 * b2; zero means the segment lines are parallel.
        BigDecimal orientation = cross(b1, a1, b2, a2);
        BigDecimal cX;
        BigDecimal cY;
        BigDecimal lowerX;
        if (orientation.signum() == 0) {
            BigDecimal a = sq(a1).add(sq(b1));
            BigDecimal c = cross(b1, a1, start2Y.subtract(start1Y), start2X.subtract(start1X));
            BigDecimal det = cross(a1, b1, px.subtract(start1X), py.subtract(start1Y))
                    .multiply(cross(b1, a1, py.subtract(start2Y), px.subtract(start2X)));
            // A negative product means the point is not between the two parallel lines in the
            // needed sense, and a zero a means a zero-length first segment, which would divide by
            // zero below.
            if (det.signum() < 0 || a.signum() == 0) {
                degenerate(circle);
                return;
            }
            BigDecimal midX = start1X.add(start2X).multiply(HALF);
            BigDecimal midY = start1Y.add(start2Y).multiply(HALF);
            BigDecimal t = a1.multiply(midX.subtract(px)).add(b1.multiply(midY.subtract(py))).negate();
            BigDecimal root = det.sqrt(MC);
            t = (pointIndex == 2 ? t.add(root) : t.subtract(root)).divide(a, MC);
            cX = midX.add(a1.multiply(t));
            cY = midY.add(b1.multiply(t));
            // |c| / sqrt(a) is the distance between the parallel lines; half of it is the radius.
            lowerX = cX.add(c.abs().multiply(HALF).divide(a.sqrt(MC), MC));
        } else {
            BigDecimal sqrSum1 = sq(a1).add(sq(b1)).sqrt(MC);
            BigDecimal sqrSum2 = sq(a2).add(sq(b2)).sqrt(MC);
            BigDecimal a = cross(a1, b1, start2Y.subtract(end2Y), end2X.subtract(start2X));
            // a starts as a1 * a2 + b1 * b2, the dot product of the directions.
            if (a.signum() >= 0) {
                a = a.add(sqrSum1.multiply(sqrSum2));
            } else {
                // Uses (s + x)(s - x) = s^2 - x^2 = orientation^2 with s = |d1||d2| and x the
                // negative dot product, so s + x is computed from s - x, which has no
                // cancellation.
                a = sq(orientation).divide(sqrSum1.multiply(sqrSum2).subtract(a), MC);
            }
            BigDecimal or1 = cross(b1, a1, end1Y.subtract(py), end1X.subtract(px));
            BigDecimal or2 = cross(a2, b2, end2X.subtract(px), end2Y.subtract(py));
            // Discriminant of the quadratic in t; negative means no real tangent circle through
            // the point.
            BigDecimal det = TWO.multiply(a).multiply(or1).multiply(or2);
            if (det.signum() < 0) {
                degenerate(circle);
                return;
            }
            BigDecimal c1 = cross(b1, a1, end1Y, end1X);
            BigDecimal c2 = cross(a2, b2, end2X, end2Y);
            // Intersection of the two segment lines, divided by their nonzero orientation.
            BigDecimal ix = a2.multiply(c1).add(a1.multiply(c2)).divide(orientation, MC);
            BigDecimal iy = b1.multiply(c2).add(b2.multiply(c1)).divide(orientation, MC);
            BigDecimal dirX = a1.multiply(sqrSum2).add(a2.multiply(sqrSum1));
            BigDecimal dirY = b1.multiply(sqrSum2).add(b2.multiply(sqrSum1));
            BigDecimal b = ix.multiply(dirX).add(iy.multiply(dirY))
                    .subtract(sqrSum1.multiply(cross(a2, b2, py.negate(), px)))
                    .subtract(sqrSum2.multiply(cross(a1, b1, py.negate(), px)));
            BigDecimal root = det.sqrt(MC);
            // pointIndex 2 takes the larger root and the other indexes the smaller.
            BigDecimal t = (pointIndex == 2 ? b.negate().add(root) : b.negate().subtract(root))
                    .divide(sq(a), MC);
            cX = ix.add(t.multiply(dirX));
            cY = iy.add(t.multiply(dirY));
            // The radius is |t * orientation|, the distance from the center to either segment
            // line.
            lowerX = cX.add(t.multiply(orientation).abs());
        }
        store(circle, cX, cY, lowerX, recomputeCx, recomputeCy, recomputeLowerX);
    }

    /** Circle touching three segments on the right side of each. */
    static void sss(SiteEvent site1, SiteEvent site2, SiteEvent site3, CircleEvent circle,
                    boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        BigDecimal[] row1 = row(site1);
        BigDecimal[] row2 = row(site2);
        BigDecimal[] row3 = row(site3);
        // Cramer's rule on the 3x3 system built by row; a zero determinant leaves no unique
        // solution.
        BigDecimal det = det3(row1[0], row1[1], row1[2], row2[0], row2[1], row2[2], row3[0], row3[1], row3[2]);
        if (det.signum() == 0) {
            degenerate(circle);
            return;
        }
        BigDecimal detX = det3(row1[3], row1[1], row1[2], row2[3], row2[1], row2[2], row3[3], row3[1], row3[2]);
        BigDecimal detY = det3(row1[0], row1[3], row1[2], row2[0], row2[3], row2[2], row3[0], row3[3], row3[2]);
        BigDecimal detR = det3(row1[0], row1[1], row1[3], row2[0], row2[1], row2[3], row3[0], row3[1], row3[3]);
        BigDecimal cX = detX.divide(det, MC);
        // detR / det is the radius, so adding it to cX gives the lower x.
        store(circle, cX, detY.divide(det, MC), cX.add(detR.divide(det, MC)),
                recomputeCx, recomputeCy, recomputeLowerX);
    }

    /**
     * Coefficients (dy, -dx, -|d|) of the center x, center y and radius in one right-side distance
     * equation, and its constant cross(p0, d) as the fourth entry.
     */
    private static BigDecimal[] row(SiteEvent site) {
        BigDecimal x0 = bd(site.x0());
        BigDecimal y0 = bd(site.y0());
        BigDecimal dx = bd(site.x1()).subtract(x0);
        BigDecimal dy = bd(site.y1()).subtract(y0);
        BigDecimal len = sq(dx).add(sq(dy)).sqrt(MC);
        return new BigDecimal[] {dy, dx.negate(), len.negate(), cross(x0, y0, dx, dy)};
    }

    private static BigDecimal det3(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal e,
                                   BigDecimal f, BigDecimal g, BigDecimal h, BigDecimal i) {
        BigDecimal m1 = e.multiply(i).subtract(f.multiply(h));
        BigDecimal m2 = d.multiply(i).subtract(f.multiply(g));
        BigDecimal m3 = d.multiply(h).subtract(e.multiply(g));
        // Cofactor expansion along the first row; exact, as it uses only multiply, add and
        // subtract.
        return a.multiply(m1).subtract(b.multiply(m2)).add(c.multiply(m3));
    }

    /** a1 * b2 - b1 * a2. */
    private static BigDecimal cross(BigDecimal a1, BigDecimal b1, BigDecimal a2, BigDecimal b2) {
        // Exact in BigDecimal, so its sign is exact, the property the double version gets from
        // fused multiply-add.
        return a1.multiply(b2).subtract(b1.multiply(a2));
    }

    private static BigDecimal sq(BigDecimal v) {
        return v.multiply(v);
    }

    private static BigDecimal bd(double v) {
        // The BigDecimal(double) constructor keeps the exact binary value of the double, with no
        // decimal rounding as in BigDecimal.valueOf.
        return new BigDecimal(v);
    }

    /**
     * Fields whose flag is false keep their prior values; each written value is the nearest double
     * to the BigDecimal.
     */
    private static void store(CircleEvent circle, BigDecimal cX, BigDecimal cY, BigDecimal lowerX,
                              boolean recomputeCx, boolean recomputeCy, boolean recomputeLowerX) {
        if (recomputeCx) {
            circle.x(cX.doubleValue());
        }
        if (recomputeCy) {
            circle.y(cY.doubleValue());
        }
        if (recomputeLowerX) {
            circle.lowerX(lowerX.doubleValue());
        }
    }

    private static void degenerate(CircleEvent circle) {
        // Only lower x is set, to negative infinity, the no-circle marker; center fields keep
        // whatever they held.
        circle.lowerX(Double.NEGATIVE_INFINITY);
    }
}
