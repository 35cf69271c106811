package ca.lanrazo.voxel.internal;

/**
 * 2D line segment path.
 *
 * <p>Parameterized by {@code t ∈ [0, 1]}. At {@code t = 0} the position
 * is {@code (x1, y1)}; at {@code t = 1} it is {@code (x2, y2)}.
 */
public final class LinePath implements ToolPath {

    private final double x1, y1, x2, y2;

    // Pre-computed direction
    private final double dx, dy;  // x2 - x1, y2 - y1
    private final double lenSq;   // dx*dx + dy*dy (for t-parameter)

    /**
     * Creates a line segment from (x1, y1) to (x2, y2).
     */
    public LinePath(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.dx = x2 - x1;
        this.dy = y2 - y1;
        this.lenSq = dx * dx + dy * dy;
    }

    @Override
    public double positionX(double t) {
        return x1 + t * dx;
    }

    @Override
    public double positionY(double t) {
        return y1 + t * dy;
    }

    /**
     * Finds the t parameter that minimizes distance from (px, py) to this line.
     *
     * <p>Projects the point onto the line and clamps to [0, 1].
     *
     * @param px test point x
     * @param py test point y
     * @return t in [0, 1]
     */
    @Override
    public double nearestT(double px, double py) {
        return nearestT(px, py, 0.0, 1.0);
    }

    /**
     * Finds the t parameter that minimizes distance from (px, py) to this line,
     * clamped to the range [tMin, tMax].
     */
    @Override
    public double nearestT(double px, double py, double tMin, double tMax) {
        // Below this length, the division below would blow up. Any t maps to the same point, so
        // the midpoint is used and still respects the caller's range.
        if (lenSq < 1e-20) {
            // Degenerate: both endpoints are the same point
            return clamp(0.5, tMin, tMax);
        }

        // t = dot(P - A, B - A) / |B - A|²
        double t = ((px - x1) * dx + (py - y1) * dy) / lenSq;

        return clamp(t, tMin, tMax);
    }

    /**
     * Computes minimum squared distance from this line segment to an AABB.
     *
     * <p>Returns 0 if the segment intersects the box. Otherwise returns
     * the smaller of the segment endpoints' distances² to the box and
     * the box corners' distances² to the segment.
     */
    @Override
    public double minDistSqToBox(double bMinX, double bMinY, double bMaxX, double bMaxY) {
        // Check if segment intersects the box (parametric clip)
        if (segmentIntersectsBox(bMinX, bMinY, bMaxX, bMaxY)) return 0;

        // If the segment misses the box, the closest pair either has an endpoint of the segment or
        // a corner of the box as one side, so these six checks cover every case.
        double min = Double.MAX_VALUE;

        // Distance from segment endpoints to box
        min = Math.min(min, pointToBoxDistSq(x1, y1, bMinX, bMinY, bMaxX, bMaxY));
        min = Math.min(min, pointToBoxDistSq(x2, y2, bMinX, bMinY, bMaxX, bMaxY));

        // Distance from box corners to segment
        min = Math.min(min, pointToSegmentDistSq(bMinX, bMinY));
        min = Math.min(min, pointToSegmentDistSq(bMaxX, bMinY));
        min = Math.min(min, pointToSegmentDistSq(bMinX, bMaxY));
        min = Math.min(min, pointToSegmentDistSq(bMaxX, bMaxY));

        return min;
    }

    /**
     * Computes max squared distance from this line segment to any AABB corner.
     *
     * @return maximum squared distance from any of the 4 box corners to the segment
     */
    @Override
    public double maxCornerDistSqToPath(double bMinX, double bMinY, double bMaxX, double bMaxY) {
        // Squared distances are never negative, so 0 is a valid starting maximum.
        double max = 0;
        max = Math.max(max, pointToSegmentDistSq(bMinX, bMinY));
        max = Math.max(max, pointToSegmentDistSq(bMaxX, bMinY));
        max = Math.max(max, pointToSegmentDistSq(bMinX, bMaxY));
        max = Math.max(max, pointToSegmentDistSq(bMaxX, bMaxY));
        return max;
    }

    /**
     * Distance² from point (px, py) to the nearest point on this line segment.
     */
    @Override
    public double nearestPointDistSq(double px, double py) {
        return pointToSegmentDistSq(px, py);
    }

    /**
     * Fills {@code result[0]} = xMin, {@code result[1]} = xMax for the X range
     * at {@code y} covered by the stroke within this segment.
     *
     * <p>Considers: (1) row pass at {@code y1} and {@code y2} endpoints (the
     * end caps of the stroke), (2) the perpendicular band between the
     * perpendicular lines through the endpoints.</p>
     *
     * <p><b>Cost:</b> O(1). For diagonal segments the perpendicular band is
     * tightened by intersecting with the parametric extent of the segment.
     *
     * @param y        the Y row
     * @param radiusSq tool radius squared
     * @param result   output array of length ≥ 2: [xMin, xMax]
     * @return {@code true} if any X position qualifies
     */
    @Override
    public boolean xRange(double y, double radiusSq, double[] result) {
        // Sentinels stay inverted (lo > hi) when no cap or band touches the row, which turns into
        // a false return below.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;

        if (lenSq < 1e-20) {
            // Degenerate: single point (x1, y1)
            double dy1Sq = (y - y1) * (y - y1);
            if (dy1Sq > radiusSq) return false;
            // A lone point covers a disc, so the row chord half-width is sqrt(r² - dy²). Example:
            // r² 25 and dy 3 give h 4.
            double h = Math.sqrt(radiusSq - dy1Sq);
            result[0] = x1 - h; result[1] = x1 + h;
            return true;
        }

        // (1) Row pass at endpoint y1
        double dy1Sq = (y - y1) * (y - y1);
        if (dy1Sq <= radiusSq) {
            double h1 = Math.sqrt(radiusSq - dy1Sq);
            lo = x1 - h1; hi = x1 + h1;
        }

        // (2) Row pass at endpoint y2
        double dy2Sq = (y - y2) * (y - y2);
        if (dy2Sq <= radiusSq) {
            double h2 = Math.sqrt(radiusSq - dy2Sq);
            lo = Math.min(lo, x2 - h2); hi = Math.max(hi, x2 + h2);
        }

        // (3) Perpendicular band between the perpendicular lines
        double[] loHi = {lo, hi};
        addPerpBand(y, dy1Sq, radiusSq, loHi);
        lo = loHi[0]; hi = loHi[1];

        if (lo > hi) return false;
        result[0] = lo; result[1] = hi;
        return true;
    }

    // Cache for perpendicular band sqrt(r² * lenSq), reused while the radius stays the same
    private double cachedRadiusSq = Double.NaN;
    private double cachedSqrtRSqLenSq;

    private void addPerpBand(double y, double dy1Sq, double radiusSq, double[] loHi) {
        if (Math.abs(dy) < 1e-20) {
            // Horizontal segment: perpendicular lines are vertical lines at x1 and x2.
            // Row pass at y1 covers |x - x1| ≤ sqrt(r²). If dy1Sq (≈0 for y≈y1) ≤ radiusSq,
            // the band between x1 and x2 is entirely within the stroke at this y.
            if (dy1Sq <= radiusSq) {
                // With dy about 0, xCenter would divide by zero, so the band is taken as the full
                // span between the endpoints whenever the row is within reach.
                loHi[0] = Math.min(loHi[0], Math.min(x1, x2));
                loHi[1] = Math.max(loHi[1], Math.max(x1, x2));
            }
            return;
        }

        // X of the infinite line at this y
        double xCenter = x1 + (y - y1) * dx / dy;

        // Horizontal half-width of the band: sqrt(r² * lenSq) / |dy| (cached)
        double sqrtRSqLenSq;
        // The cache is keyed on radiusSq alone, because lenSq is fixed per instance. The initial
        // NaN never compares equal, so the first call always computes. This mutable state makes
        // concurrent calls on one instance share the cache.
        if (radiusSq == cachedRadiusSq) {
            sqrtRSqLenSq = cachedSqrtRSqLenSq;
        } else {
            sqrtRSqLenSq = Math.sqrt(radiusSq * lenSq);
            cachedRadiusSq = radiusSq;
            cachedSqrtRSqLenSq = sqrtRSqLenSq;
        }
        // The band holds the points within r of the infinite line. Moving horizontally by w
        // changes perpendicular distance by w*|dy|/len, so the half-width is r*len/|dy|. Example:
        // segment (0,0)-(3,4), len 5, r 1, gives 5/4 = 1.25.
        double halfWidth = sqrtRSqLenSq / Math.abs(dy);

        // Compute the x range at this y where t stays within [0, 1]
        double alpha = (y - y1) * dy;
        double tXLo, tXHi;
        if (Math.abs(dx) < 1e-20) {
            // Vertical segment: t independent of x
            double tAtY = alpha / lenSq;
            if (tAtY >= 0 && tAtY <= 1) {
                tXLo = xCenter - halfWidth;
                tXHi = xCenter + halfWidth;
            } else {
                // An inverted range makes perpLo >= 1 > 0 >= perpHi, so the band contributes
                // nothing when this row lies outside the segment's t-extent.
                tXLo = 1; tXHi = 0; // empty after clip
            }
        } else {
            // Diagonal: t(x) = t0(x1) + (x - x1) * dx / lenSq
            double xAtT0 = x1 - alpha / dx;
            double xAtT1 = x1 + (lenSq - alpha) / dx;
            // A negative dx puts the t = 1 crossing left of the t = 0 crossing, so order them
            // before intersecting.
            tXLo = Math.min(xAtT0, xAtT1);
            tXHi = Math.max(xAtT0, xAtT1);
        }

        // Tighten perp band by the segment's parametric extent
        double perpLo = Math.max(xCenter - halfWidth, tXLo);
        double perpHi = Math.min(xCenter + halfWidth, tXHi);

        if (perpLo <= perpHi) {
            loHi[0] = Math.min(loHi[0], perpLo);
            loHi[1] = Math.max(loHi[1], perpHi);
        }
    }

    // ================================================================
    // AABB query helpers
    // ================================================================

    /**
     * Computes the minimum distance² from point (px, py) to the line
     * segment defined by t=0 and t=1.
     */
    private double pointToSegmentDistSq(double px, double py) {
        // This uses the [0, 1] clamp so the measured point always lies on the segment, not the
        // infinite line.
        double t = nearestT(px, py);
        double sx = positionX(t);
        double sy = positionY(t);
        double ex = px - sx;
        double ey = py - sy;
        return ex * ex + ey * ey;
    }

    /**
     * Computes hypot² from a point to the closest point on an AABB.
     * Handles the point being inside the box (distance = 0).
     */
    private static double pointToBoxDistSq(double px, double py,
                                            double bMinX, double bMinY,
                                            double bMaxX, double bMaxY) {
        // Each axis term is 0 when the coordinate lies inside that slab, so a point inside the box
        // gives 0.
        double dx = Math.max(bMinX - px, Math.max(0, px - bMaxX));
        double dy = Math.max(bMinY - py, Math.max(0, py - bMaxY));
        return dx * dx + dy * dy;
    }

    /**
     * Checks if this segment intersects the given AABB (2D AABB test).
     * Uses the segment-vs-axis-aligned-box clipping test.
     */
    private boolean segmentIntersectsBox(double bMinX, double bMinY,
                                          double bMaxX, double bMaxY) {
        // Trivial acceptance: either endpoint inside the box
        if (pointInBox(x1, y1, bMinX, bMinY, bMaxX, bMaxY)
                || pointInBox(x2, y2, bMinX, bMinY, bMaxX, bMaxY)) return true;

        // Full parametric clip
        return parametricClip(bMinX, bMinY, bMaxX, bMaxY);
    }

    /** Point-in-box test (inclusive bounds). */
    private static boolean pointInBox(double px, double py,
                                       double bMinX, double bMinY,
                                       double bMaxX, double bMaxY) {
        return px >= bMinX && px <= bMaxX && py >= bMinY && py <= bMaxY;
    }

    /**
     * Parametric clipping of the segment against an AABB.
     *
     * <p>Slab-based segment-vs-AABB clipping,
     * using the segment parameterization P(t) = A + t*(B-A), t ∈ [0,1].
     *
     * @return true if the segment intersects the box
     */
    private boolean parametricClip(double bMinX, double bMinY,
                                    double bMaxX, double bMaxY) {
        double[] t = {0.0, 1.0};

        // The slabs shrink the shared [tEnter, tExit] range one axis at a time, and any empty
        // intersection means a miss. The range starts at [0, 1] so only the finite segment counts.
        if (!clipSlab(x1, dx, bMinX, bMaxX, t)) return false;
        if (!clipSlab(y1, dy, bMinY, bMaxY, t)) return false;

        return true;
    }

    /** Clips one axis of the parametric line against a slab [slabMin, slabMax]. */
    private static boolean clipSlab(double origin, double direction,
                                     double slabMin, double slabMax,
                                     double[] tRange) {
        // A zero direction would divide by zero. In that case the segment stays at one coordinate
        // on this axis and hits only if that coordinate is inside the slab.
        if (Math.abs(direction) < 1e-20) {
            // Parallel to the slab — origin must be inside the slab
            return origin >= slabMin && origin <= slabMax;
        }

        double t1 = (slabMin - origin) / direction;
        double t2 = (slabMax - origin) / direction;

        // A negative direction reaches slabMax before slabMin, so swap to keep t1 as the entry and
        // t2 as the exit.
        if (t1 > t2) {
            double tmp = t1;
            t1 = t2;
            t2 = tmp;
        }

        tRange[0] = Math.max(tRange[0], t1);
        tRange[1] = Math.min(tRange[1], t2);

        // Touching boundaries count as a hit because the comparison is inclusive, matching
        // pointInBox.
        return tRange[0] <= tRange[1];
    }

    // ================================================================
    // Helpers
    // ================================================================

    private static double clamp(double v, double lo, double hi) {
        // Returns lo when v is below lo and hi when v is above hi. If lo > hi, lo wins.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Returns the minimum X of the path's bounding box.
     * For a line segment: {@code min(x1, x2)}.
     */
    @Override
    public double pathMinX() { return Math.min(x1, x2); }

    /**
     * Returns the minimum Y of the path's bounding box.
     * For a line segment: {@code min(y1, y2)}.
     */
    @Override
    public double pathMinY() { return Math.min(y1, y2); }

    /**
     * Returns the maximum X of the path's bounding box.
     * For a line segment: {@code max(x1, x2)}.
     */
    @Override
    public double pathMaxX() { return Math.max(x1, x2); }

    /**
     * Returns the maximum Y of the path's bounding box.
     * For a line segment: {@code max(y1, y2)}.
     */
    @Override
    public double pathMaxY() { return Math.max(y1, y2); }
}
