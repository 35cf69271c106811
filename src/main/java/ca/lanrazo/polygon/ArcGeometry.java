package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private geometry helpers for the polygon layer — arc construction,
 * winding contribution (linear + arc), linearization, and metadata validation.
 *
 * <p>Stateless utilities; all methods are static.
 */
final class ArcGeometry {

    private ArcGeometry() {}

    // ----------------------------------------------------------------
    // Arc queries
    // ----------------------------------------------------------------

    /** Returns {@code ea} if it represents an active arc, {@code null} otherwise. */
    static EdgeArc activeArc(EdgeArc ea) {
        return (ea != null && !ea.linearized()) ? ea : null;
    }

    /**
     * Constructs an Arc from edge metadata and the edge's endpoints.
     * The radius is computed from the start point; the sweep is determined
     * from the arc direction and the end point's angle.
     */
    static Arc buildArc(EdgeArc ea, Point start, Point end) {
        double sdx = start.x() - ea.center().x();
        double sdy = start.y() - ea.center().y();
        double r2 = sdx * sdx + sdy * sdy;
        // A start point on the centre gives no radius or start angle, so no arc is built.
        if (r2 <= 1e-18) return null;

        double r = Math.sqrt(r2);
        double startAngle = Math.atan2(sdy, sdx);
        double endAngle = Math.atan2(end.y() - ea.center().y(), end.x() - ea.center().x());

        double sweep;
        if (ea.clockwise()) {
            // Clockwise sweeps are negative; the normalized start-to-end difference is taken so
            // the magnitude runs the clockwise way.
            sweep = -Arc.normalizeAngle(startAngle - endAngle);
            // Coincident start and end angles are treated as a full turn.
            if (sweep == 0.0) sweep = -2.0 * Math.PI;
        } else {
            sweep = Arc.normalizeAngle(endAngle - startAngle);
            if (sweep == 0.0) sweep = 2.0 * Math.PI;
        }
        return new Arc(ea.center(), r, startAngle, sweep);
    }

    /**
     * Tests whether a point lies on the arc (near-circle and within the angular range).
     */
    static boolean pointOnArc(Point p, Arc arc) {
        double dx = p.x() - arc.center().x();
        double dy = p.y() - arc.center().y();
        double distSq = dx * dx + dy * dy;
        double r = arc.radius();
        // The test is on squared distance: |d² − r²| ≈ 2r·|d − r|, so this allows about 1e-9 of
        // radial error.
        if (Math.abs(distSq - r * r) > 2e-9 * r) return false;
        return arc.containsAngle(Math.atan2(dy, dx));
    }

    // ----------------------------------------------------------------
    // Arc-aware winding
    // ----------------------------------------------------------------

    /**
     * Ray-casting winding contribution of a single straight edge relative to
     * the horizontal ray cast from {@code p} in the +x direction.
     * Returns 0, 1, or -1.
     */
    static int straightWindingContribution(Point p, Point a, Point b) {
        // Half-open in y, lower end inclusive, so a vertex shared by two edges is counted once;
        // upward crossings with p on the left add 1, downward ones on the right subtract 1.
        if (a.y() <= p.y()) {
            if (b.y() > p.y() && GeometryUtil.orientation(a, b, p) > 0) return 1;
        } else {
            if (b.y() <= p.y() && GeometryUtil.orientation(a, b, p) < 0) return -1;
        }
        return 0;
    }

    /**
     * Ray-casting winding contribution of an arc relative to the horizontal
     * ray cast from {@code p} in the +x direction. Returns the net winding
     * crossing count: +/-1 per signed crossing, summed over all crossings.
     */
    static int arcWindingContribution(Point p, Arc arc) {
        return arcWindingContribution(p.x(), p.y(), arc);
    }

    static int arcWindingContribution(double px, double py, Arc arc) {
        // Callers may pass the edge's actual vertex y values instead, so crossings agree with
        // neighbouring straight edges at shared vertices.
        return arcWindingContribution(px, py, arc, arc.startPoint().y(), arc.endPoint().y());
    }

    static int arcWindingContribution(double px, double py, Arc arc, double startY, double endY) {
        double cy = arc.center().y();
        double r = arc.radius();

        // Quick rejection: arc can't cross a horizontal line outside its Y range.
        double pyRel = py - cy;
        // The small margin keeps a ray grazing the top or bottom of the circle from being cut off
        // by rounding.
        if (Math.abs(pyRel) > r + 1e-9) return 0;

        // Split the arc at its vertical extremes so that each piece is
        // monotonic in Y, then count crossings per piece.
        double a0 = arc.startAngle(), sweep = arc.sweepAngle();
        double[] ts = new double[4];
        double[] ys = new double[4];
        // Between breakpoints y changes in one direction only, so each piece crosses the ray's
        // line at most once.
        int count = monotonicBreakpoints(ts, ys, a0, sweep, cy, r, startY, endY);

        // Ray direction is always +x.
        double sqrtD = Math.sqrt(Math.max(0, r * r - pyRel * pyRel));
        double cx = arc.center().x();
        int winding = 0;

        for (int i = 0; i < count - 1; i++) {
            // The middle angle of a piece tells which side of the circle it lies on, and so which
            // of the two crossing x values it owns.
            double midAngle = a0 + 0.5 * (ts[i] + ts[i + 1]) * sweep;
            winding += pieceCrossing(px, py, cx, sqrtD, midAngle, ys[i], ys[i + 1]);
        }
        return winding;
    }

    /** Fills {@code ts}/{@code ys} with the monotonic breakpoints of the arc over
     *  t∈[0,1], returning how many entries are valid. */
    private static int monotonicBreakpoints(double[] ts, double[] ys, double a0, double sweep,
                                             double cy, double r,
                                             double startY, double endY) {
        int count = 0;
        ts[count] = 0;
        ys[count] = startY;
        count++;
        // Add vertical-extreme crossings (top and bottom of the circle).
        for (double phi : new double[]{Math.PI / 2, -Math.PI / 2}) {
            double t = interiorAngleParam(a0, sweep, phi);
            // Extremes lying exactly on an endpoint are skipped, since the endpoint already marks
            // them.
            if (t > 0 && t < 1) {
                ts[count] = t;
                ys[count] = phi > 0 ? cy + r : cy - r;
                count++;
            }
        }
        ts[count] = 1;
        ys[count] = endY;
        count++;

        // Sort by t via insertion sort (max 4 elements).
        for (int i = 1; i < count; i++) {
            double tt = ts[i], yy = ys[i];
            int j = i - 1;
            for (; j >= 0 && ts[j] > tt; j--) {
                ts[j + 1] = ts[j];
                ys[j + 1] = ys[j];
            }
            ts[j + 1] = tt;
            ys[j + 1] = yy;
        }
        return count;
    }

    /** Signed crossing count for one monotonic arc piece [yA..yB] with midpoint at
     *  {@code midAngle}. Returns +1, -1, or 0. */
    private static int pieceCrossing(double px, double py, double cx, double sqrtD,
                                      double midAngle, double yA, double yB) {
        int dir;
        // The same half-open rule as straight edges, so arcs and lines meeting at a vertex do not
        // double count.
        if (yA <= py) {
            dir = (yB > py) ? 1 : 0;
        } else {
            dir = (yB <= py) ? -1 : 0;
        }
        if (dir == 0) return 0;
        // Determine whether the arc extends to x > px at this piece's midpoint.
        double crossX = (Math.cos(midAngle) >= 0) ? cx + sqrtD : cx - sqrtD;
        return (crossX > px) ? dir : 0;
    }

    /** Returns the parameter t of angle {@code phi} along the arc
     *  [a0, a0 + sweep]; values outside (0, 1) lie off the arc's interior. */
    private static double interiorAngleParam(double a0, double sweep, double phi) {
        if (sweep > 0) {
            double d = Arc.normalizeAngle(phi - a0);
            return d / sweep;
        } else {
            double d = Arc.normalizeAngle(a0 - phi);
            return d / (-sweep);
        }
    }

    // ----------------------------------------------------------------
    // Metadata checks
    // ----------------------------------------------------------------

    /** Returns true if any edge has active (non-linearized) arc metadata. */
    static boolean anyActiveArcs(List<EdgeArc> edgeArcs) {
        for (EdgeArc ea : edgeArcs) {
            if (ea != null && !ea.linearized()) return true;
        }
        return false;
    }

    /** Returns true if any edge has linearized arc metadata. */
    static boolean anyLinearizedArcs(List<EdgeArc> edgeArcs) {
        for (EdgeArc ea : edgeArcs) {
            if (ea != null && ea.linearized()) return true;
        }
        return false;
    }

    /**
     * Validates that each edge's arc metadata (center + endpoints) is consistent.
     * Returns a list of warning messages for degenerate, oversized, or
     * center-inconsistent arcs.
     */
    static List<String> validateArcMetadata(List<Point> vertices, Polygon polygon) {
        List<String> errors = new ArrayList<>();
        int n = vertices.size();
        for (int i = 0; i < n; i++) {
            EdgeArc ea = activeArc(polygon.edgeArc(i));
            if (ea == null) continue;
            Point start = vertices.get(i);
            Point end = vertices.get((i + 1) % n);
            double startR = ea.center().distanceTo(start);
            double endR = ea.center().distanceTo(end);
            double maxR = Math.max(startR, endR);
            Arc arc = ea.toArc(start, end);
            if (arc == null) {
                errors.add("edge " + i + ": degenerate arc (radius ≈ 0)");
                continue;
            }
            if (maxR > 1e-9) {
                // Relative mismatch; for example radii 10 and 12 give 2/12, about 16.7%, past the
                // 10% limit.
                double mismatch = Math.abs(startR - endR) / maxR;
                if (mismatch > 0.10) {
                    errors.add(String.format(
                            "edge %d: radius mismatch %.1f%% (start=%.6f, end=%.6f, center=%s)",
                            i, mismatch * 100.0, startR, endR, ea.center()));
                }
            }
            double chordLen = start.distanceTo(end);
            // A radius over 1000 times the chord means an almost straight edge whose centre is far
            // away.
            if (chordLen > 1e-9 && arc.radius() > chordLen * 1e3) {
                errors.add(String.format(
                        "edge %d: radius %.1f is unreasonably large vs chord %.6f (ratio=%.0f, center=%s)",
                        i, arc.radius(), chordLen, arc.radius() / chordLen, ea.center()));
            }
        }
        return errors;
    }

    // ----------------------------------------------------------------
    // Linearize
    // ----------------------------------------------------------------

    /** Returns a new polygon with all arc edges replaced by straight chords.
     *  Arc metadata edges are flagged as {@link EdgeArc#asLinearized()} and
     *  chain properly across interior tessellation points. */
    static Polygon linearize(Polygon polygon, double maxChordLength) {
        List<Point> pts = new ArrayList<>();
        List<EdgeArc> tags = new ArrayList<>();
        int n = polygon.size();
        for (int i = 0; i < n; i++) {
            EdgeArc ea = activeArc(polygon.edgeArc(i));
            Arc arc = (ea != null)
                    ? buildArc(ea, polygon.vertex(i), polygon.vertex((i + 1) % n))
                    : null;
            if (arc != null) {
                List<Point> arcPts = arc.tessellateUniform(maxChordLength);
                EdgeArc tag = ea.asLinearized();
                // The last tessellated point is skipped because it is the next edge's start
                // vertex, which that edge adds itself.
                for (int j = 0; j < arcPts.size() - 1; j++) {
                    pts.add(arcPts.get(j));
                    // Every sub-chord carries the same linearized tag, so the arc run can be
                    // recognised across the new interior points.
                    tags.add(tag);
                }
            } else {
                pts.add(polygon.vertex(i));
                // Linearized or absent metadata is carried over unchanged.
                tags.add(polygon.edgeArc(i));
            }
        }
        return new Polygon(pts, tags);
    }
}
