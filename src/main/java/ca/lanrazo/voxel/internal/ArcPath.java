/*
 * Models a circular arc as a tool path whose parameter t runs from 0 at the start angle to 1 at
 * the end of the signed sweep, and answers the ToolPath distance, box and row-range queries for
 * it. The constructor precomputes endpoints, unit directions toward them, which axis extremes the
 * arc passes and the bounding box, so later queries only read final fields. Angle membership is
 * tested two ways: normalizeAngleDiff turns an angle into a sweep fraction, while
 * arcContainsDirection compares a vector against the endpoint directions by cross products.
 * Distance queries project a point onto the circle when its direction falls inside the sweep and
 * fall back to the endpoints otherwise.
 */
package ca.lanrazo.voxel.internal;

/**
 * Circular-arc tool path: parametric position, closest-parameter query,
 * distance bounds against axis-aligned boxes, and x-range for band scanning.
 */
public final class ArcPath implements ToolPath {

    private final double cx;
    private final double cy;
    private final double radius;
    private final double startAngle;
    /**
     * Signed: a positive sweep runs counter-clockwise from startAngle, a negative one clockwise.
     */
    private final double sweepAngle;

    private final double startX;
    private final double startY;
    private final double endX;
    private final double endY;

    /**
     * Unit vectors from the center toward the endpoints; all zero when the radius is at or below
     * 1e-20, because invR is then 0.
     */
    private final double startDirX;
    private final double startDirY;
    private final double endDirX;
    private final double endDirY;
    /**
     * Set when the absolute sweep exceeds pi, so the covered wedge is wider than a half plane and
     * arcContainsDirection must use OR rather than AND.
     */
    private final boolean largeArc;
    private final boolean fullCircle;

    /**
     * Indexed like CARDINAL_ANGLES; a point is stored only when cardinalOnArc is true for that
     * index.
     */
    private final double[] cardinalX = new double[4];
    private final double[] cardinalY = new double[4];
    private final boolean[] cardinalOnArc = new boolean[4];

    /**
     * Axis-aligned bounds of the arc itself, without any tool radius.
     */
    private final double cachedMinX;
    private final double cachedMinY;
    private final double cachedMaxX;
    private final double cachedMaxY;

    private static final double[] CARDINAL_ANGLES = {
        0, Math.PI / 2, Math.PI, -Math.PI / 2
    };

    private static final double[] CARDINAL_COS = {1, 0, -1, 0};
    private static final double[] CARDINAL_SIN = {0, 1, 0, -1};

    public ArcPath(double cx, double cy, double radius,
                   double startAngle, double sweepAngle) {
        this.cx = cx;
        this.cy = cy;
        this.radius = radius;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;

        this.startX = cx + radius * Math.cos(startAngle);
        this.startY = cy + radius * Math.sin(startAngle);
        double endAngle = startAngle + sweepAngle;
        this.endX = cx + radius * Math.cos(endAngle);
        this.endY = cy + radius * Math.sin(endAngle);

        // Guards the division for a degenerate zero-radius arc.
        double invR = radius > 1e-20 ? 1.0 / radius : 0.0;
        this.startDirX = (startX - cx) * invR;
        this.startDirY = (startY - cy) * invR;
        this.endDirX = (endX - cx) * invR;
        this.endDirY = (endY - cy) * invR;

        double absSweep = Math.abs(sweepAngle);
        this.largeArc = absSweep > Math.PI;
        // threshold sits just below 2*pi
        this.fullCircle = absSweep >= 6.283185307079586;

        // An arc reaches its extreme x or y only at the angles 0, pi/2, pi and -pi/2, so these
        // four are the only interior points that can widen the endpoint box.
        for (int i = 0; i < 4; i++) {
            boolean onArc = arcContainsAngle(CARDINAL_ANGLES[i]);
            cardinalOnArc[i] = onArc;
            if (onArc) {
                cardinalX[i] = cx + radius * CARDINAL_COS[i];
                cardinalY[i] = cy + radius * CARDINAL_SIN[i];
            }
        }

        // Example: radius 1 at the origin, start 0, sweep pi/2 gives start (1,0) and end (0,1);
        // angles 0 and pi/2 map to fractions 0 and 1 and are on the arc, pi maps to 2 and is not,
        // so the box is x 0..1, y 0..1.
        double minX = Math.min(startX, endX);
        double minY = Math.min(startY, endY);
        double maxX = Math.max(startX, endX);
        double maxY = Math.max(startY, endY);
        if (cardinalOnArc[0]) maxX = cx + radius;
        if (cardinalOnArc[1]) maxY = cy + radius;
        if (cardinalOnArc[2]) minX = cx - radius;
        if (cardinalOnArc[3]) minY = cy - radius;
        this.cachedMinX = minX;
        this.cachedMinY = minY;
        this.cachedMaxX = maxX;
        this.cachedMaxY = maxY;
    }

    @Override
    public double positionX(double t) {
        return cx + radius * Math.cos(startAngle + t * sweepAngle);
    }

    @Override
    public double positionY(double t) {
        return cy + radius * Math.sin(startAngle + t * sweepAngle);
    }

    @Override
    public double nearestT(double x, double y) {
        return nearestT(x, y, 0.0, 1.0);
    }

    @Override
    public double nearestT(double x, double y, double tMin, double tMax) {
        double relX = x - cx;
        double relY = y - cy;
        // At the center every t is equally distant, so the middle of the range is returned.
        if (relX * relX + relY * relY < 1e-20) return (tMin + tMax) * 0.5;

        double theta = Math.atan2(relY, relX);
        double t = clamp(angleToT(theta), tMin, tMax);
        double bestT = t;
        double bestDistSq = distSqAt(x, y, t);

        double dMin = distSqAt(x, y, tMin);
        if (dMin < bestDistSq) {
            bestDistSq = dMin;
            bestT = tMin;
        }

        double dMax = distSqAt(x, y, tMax);
        if (dMax < bestDistSq) {
            bestT = tMax;
        }

        return bestT;
    }

    /**
     * Takes the smallest squared distance from the box to a set of candidate arc points: the two
     * endpoints, the on-arc axis extremes, and the arc points in the direction of the box's point
     * nearest the center and of each box corner. Each step returns early once a candidate touches
     * the box.
     */
    @Override
    public double minDistSqToBox(double bMinX, double bMinY,
                                 double bMaxX, double bMaxY) {
        double min = pointToBoxDistSq(startX, startY, bMinX, bMinY, bMaxX, bMaxY);
        if (min == 0) return 0;

        min = Math.min(min, pointToBoxDistSq(endX, endY, bMinX, bMinY, bMaxX, bMaxY));
        if (min == 0) return 0;

        min = minCardinalDistSq(min, bMinX, bMinY, bMaxX, bMaxY);
        if (min == 0) return 0;

        min = Math.min(min, directionDistSq(bMinX, bMinY, bMaxX, bMaxY));
        if (min == 0) return 0;

        min = Math.min(min, cornerDirectionDistSq(bMinX, bMinY, bMaxX, bMaxY));

        return min;
    }

    @Override
    public double maxCornerDistSqToPath(double bMinX, double bMinY,
                                        double bMaxX, double bMaxY) {
        // Largest squared distance from any of the four box corners to the arc, each measured with
        // pointToArcDistSqFast.
        double max = pointToArcDistSqFast(bMinX, bMinY);
        max = Math.max(max, pointToArcDistSqFast(bMaxX, bMinY));
        max = Math.max(max, pointToArcDistSqFast(bMinX, bMaxY));
        max = Math.max(max, pointToArcDistSqFast(bMaxX, bMaxY));
        return max;
    }

    @Override
    public double nearestPointDistSq(double x, double y) {
        return pointToArcDistSqFast(x, y);
    }

    @Override public double pathMinX() { return cachedMinX; }
    @Override public double pathMinY() { return cachedMinY; }
    @Override public double pathMaxX() { return cachedMaxX; }
    @Override public double pathMaxY() { return cachedMaxY; }

    /**
     * Starts from the running minimum so the caller's earlier candidates are kept.
     */
    private double minCardinalDistSq(double current, double bMinX, double bMinY,
                                     double bMaxX, double bMaxY) {
        double min = current;
        for (int i = 0; i < 4; i++) {
            if (!cardinalOnArc[i]) continue;
            min = Math.min(min, pointToBoxDistSq(
                cardinalX[i], cardinalY[i], bMinX, bMinY, bMaxX, bMaxY));
        }
        return min;
    }

    private double directionDistSq(double bMinX, double bMinY,
                                   double bMaxX, double bMaxY) {
        // Clamping the center into the box gives the box point nearest the center.
        double nx = clamp(cx, bMinX, bMaxX);
        double ny = clamp(cy, bMinY, bMaxY);

        double relX = nx - cx;
        double relY = ny - cy;
        double dCenterSq = relX * relX + relY * relY;
        // When the center lies inside the box no direction is defined, so this candidate is
        // dropped by returning Double.MAX_VALUE.
        if (dCenterSq <= 1e-20) return Double.MAX_VALUE;

        if (!arcContainsDirection(relX, relY)) return Double.MAX_VALUE;

        // Scales the direction vector to length radius, giving the circle point along it.
        double invDist = radius / Math.sqrt(dCenterSq);
        double ax = cx + relX * invDist;
        double ay = cy + relY * invDist;
        return pointToBoxDistSq(ax, ay, bMinX, bMinY, bMaxX, bMaxY);
    }

    private double cornerDirectionDistSq(double bMinX, double bMinY,
                                         double bMaxX, double bMaxY) {
        double best = Double.MAX_VALUE;
        for (int ci = 0; ci < 4; ci++) {
            // Bit 0 of ci picks the x side and bit 1 the y side, so ci 0 to 3 visits all four
            // corners.
            double crx = ((ci & 1) == 0) ? bMinX - cx : bMaxX - cx;
            double cry = ((ci & 2) == 0) ? bMinY - cy : bMaxY - cy;
            double cDistSq = crx * crx + cry * cry;
            if (cDistSq <= 1e-20 || !arcContainsDirection(crx, cry)) continue;

            double invD = radius / Math.sqrt(cDistSq);
            double ax = cx + crx * invD, ay = cy + cry * invD;
            best = Math.min(best, pointToBoxDistSq(ax, ay, bMinX, bMinY, bMaxX, bMaxY));
            if (best == 0) return 0;
        }
        return best;
    }

    private double pointToArcDistSqFast(double px, double py) {
        double relX = px - cx;
        double relY = py - cy;
        // Inside the wedge the nearest arc point lies on the ray through the point, so the
        // distance is the gap between its center distance and the radius. Example: radius 5 at the
        // origin, point (6,8): (10 - 5) squared is 25.
        if (arcContainsDirection(relX, relY)) {
            double d = Math.sqrt(relX * relX + relY * relY) - radius;
            return d * d;
        }
        // Outside the wedge the nearest arc point is one of the two endpoints.
        double ds = sqd(px - startX) + sqd(py - startY);
        double de = sqd(px - endX) + sqd(py - endY);
        return Math.min(ds, de);
    }

    private boolean arcContainsDirection(double relX, double relY) {
        if (fullCircle) return true;
        // Example for sweep pi/2 from 0: direction (1,1) gives crossS 1 and crossE -1, inside;
        // direction (-1,0) gives crossE 1, outside.
        double crossS = startDirX * relY - startDirY * relX;
        double crossE = endDirX * relY - endDirY * relX;
        if (sweepAngle > 0) {
            return largeArc ? (crossS >= 0 || crossE <= 0) : (crossS >= 0 && crossE <= 0);
        } else {
            return largeArc ? (crossS <= 0 || crossE >= 0) : (crossS <= 0 && crossE >= 0);
        }
    }

    /**
     * Computes the x interval on row y lying within sqrt(radiusSq) of the arc by taking the
     * extreme x of several boundary pieces: the round caps around both endpoints, the outer and
     * inner offset circles where they face the sweep, and the straight band ends along the start
     * and end directions. Example: radius 10 at the origin, sweep pi/2 from 0, radiusSq 1, y 5
     * gives about 7.48 to 9.80. result needs at least two slots and is written only when true is
     * returned.
     */
    @Override
    public boolean xRange(double y, double radiusSq, double[] result) {
        double r = Math.sqrt(radiusSq);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;

        double sDySq = sqd(y - startY);
        if (sDySq <= radiusSq) {
            double h = Math.sqrt(radiusSq - sDySq);
            lo = startX - h; hi = startX + h;
        }
        double eDySq = sqd(y - endY);
        if (eDySq <= radiusSq) {
            double h = Math.sqrt(radiusSq - eDySq);
            lo = Math.min(lo, endX - h); hi = Math.max(hi, endX + h);
        }

        double dy = y - cy;
        double outerR = radius + r;
        double outerDisc = sqd(outerR) - dy * dy;
        if (outerDisc >= 0) {
            double dx = Math.sqrt(outerDisc);
            // Only crossings whose direction lies inside the sweep belong to the band's outer
            // boundary.
            if (arcContainsDirection(-dx, dy)) { lo = Math.min(lo, cx - dx); hi = Math.max(hi, cx - dx); }
            if (arcContainsDirection(dx, dy)) { lo = Math.min(lo, cx + dx); hi = Math.max(hi, cx + dx); }
        }

        double innerR = radius - r;
        if (innerR > 0) {
            double innerDisc = sqd(innerR) - dy * dy;
            if (innerDisc >= 0) {
                double dx = Math.sqrt(innerDisc);
                boolean leftOn = arcContainsDirection(-dx, dy);
                boolean rightOn = arcContainsDirection(dx, dy);
                // With both inner crossings inside the sweep the method returns false without
                // writing result.
                if (leftOn && rightOn) return false;
                if (leftOn) { lo = Math.min(lo, cx - dx); hi = Math.max(hi, cx - dx); }
                if (rightOn) { lo = Math.min(lo, cx + dx); hi = Math.max(hi, cx + dx); }
            }
        }

        // The band ends are the parts of the start and end rays between the inner and outer radii;
        // lambda is the distance along a ray at which it meets row y.
        double absInnerR = Math.max(0, innerR);
        if (Math.abs(startDirY) > 1e-20) {
            double lambda = dy / startDirY;
            if (lambda >= absInnerR && lambda <= outerR) {
                double x = cx + lambda * startDirX;
                lo = Math.min(lo, x); hi = Math.max(hi, x);
            }
        }
        if (Math.abs(endDirY) > 1e-20) {
            double lambda = dy / endDirY;
            if (lambda >= absInnerR && lambda <= outerR) {
                double x = cx + lambda * endDirX;
                lo = Math.min(lo, x); hi = Math.max(hi, x);
            }
        }

        // lo still above hi means no boundary piece met this row.
        if (lo > hi) return false;

        // The span's midpoint is checked against the real distance so a span whose middle lies off
        // the band is rejected.
        double mid = (lo + hi) * 0.5;
        if (nearestPointDistSq(mid, y) > radiusSq) return false;

        result[0] = lo;
        result[1] = hi;
        return true;
    }

    private double distSqAt(double px, double py, double t) {
        double ax = positionX(t);
        double ay = positionY(t);
        double ex = px - ax, ey = py - ay;
        return ex * ex + ey * ey;
    }

    private double angleToT(double theta) {
        // A zero sweep would divide by zero in normalizeAngleDiff, so the fraction is fixed at 0.
        if (Math.abs(sweepAngle) < 1e-20) return 0.0;
        return normalizeAngleDiff(theta - startAngle);
    }

    private boolean arcContainsAngle(double angle) {
        double diff = normalizeAngleDiff(angle - startAngle);
        return diff >= 0 && diff <= 1.0;
    }

    /**
     * Reduces the angle difference into one turn in the sweep's direction and divides by the
     * sweep, giving a fraction that is 0 at the start, 1 at the end and above 1 off the arc. The
     * negative branch folds into (-2pi, 0] so dividing by the negative sweep still yields a
     * non-negative fraction.
     */
    private double normalizeAngleDiff(double rawDiff) {
        if (sweepAngle > 0) {
            double mod = rawDiff % (2.0 * Math.PI);
            if (mod < 0) mod += 2.0 * Math.PI;
            return mod / sweepAngle;
        } else {
            double mod = rawDiff % (2.0 * Math.PI);
            if (mod > 0) mod -= 2.0 * Math.PI;
            return mod / sweepAngle;
        }
    }

    private static double pointToBoxDistSq(double px, double py,
                                           double bMinX, double bMinY,
                                           double bMaxX, double bMaxY) {
        // Each axis gap is zero when the coordinate lies inside the box's range on that axis, so a
        // point inside the box gives 0.
        double dx = Math.max(bMinX - px, Math.max(0, px - bMaxX));
        double dy = Math.max(bMinY - py, Math.max(0, py - bMaxY));
        return dx * dx + dy * dy;
    }

    private static double sqd(double x) { return x * x; }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
