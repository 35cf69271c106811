package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.GeometryUtil;
import ca.lanrazo.polygon.Point;

import java.util.List;

/**
 * Per-vertex join geometry for offsetting: called once per input vertex, it
 * applies the miter/round/square join or, when an adjacent arc's offset
 * collapses, emits the precomputed cusp points.
 */
final class OffsetJoin {
    /**
     * Offset radius at or below which an arc's constant-tangent offset counts
     * as collapsed onto its own center.
     */
    private static final double COLLAPSE_RADIUS = 0.01;

    private OffsetJoin() {}

    /**
     * Computes the offset path at a single input vertex and appends the
     * emitted points to {@code pathOut}, with one matching entry per point in
     * {@code arcsOut}. Emits one to three points per call.
     *
     * <p>When either adjacent arc collapses at this vertex, the matching
     * {@code inTangency}/{@code outTangency} cusp is emitted (twice) if known,
     * otherwise each flank's radial offset point.
     */
    static void offsetPoint(Point pt, Point ptPrev,
                            double inNx, double inNy,
                            double outNx, double outNy,
                            double groupDelta,
                            JoinStyle joinStyle, double mitLimSqr,
                            EdgeArc inArc, EdgeArc outArc,
                            Point inTangency, Point outTangency,
                            List<Point> pathOut, List<EdgeArc> arcsOut) {
        // Clamps the cross product to [-1, 1], since rounding on unit normals can push it slightly
        // outside; callers compare sinA by sign only.
        double sinA = Math.max(-1.0, Math.min(1.0, outNy * inNx - inNy * outNx));
        double cosA = outNx * inNx + outNy * inNy;

        // A no-op offset (groupDelta ≈ 0) keeps the vertex in place.
        if (Math.abs(groupDelta) < 1.0e-9) {
            pathOut.add(pt);
            arcsOut.add(null);
            return;
        }

        // Cusp test: if either arc's constant-tangent offset degenerates past
        // its center at this vertex, emit the collapse geometry instead of a join.
        if (collapses(inArc, pt, groupDelta)
                || collapses(outArc, pt, groupDelta)) {
            // Collapse is checked before any join style, so a collapsing arc always overrides
            // MITER, ROUND and SQUARE at this vertex.
            emitCollapse(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy,
                    groupDelta, inArc, outArc, inTangency, outTangency);
            return;
        }

        // The near-tangent test comes before the overlap test, so a shallow corner is always
        // emitted as a single point even when sinA * groupDelta is negative.
        if (cosA > miterCosThreshold(groupDelta)) {
            emitNearTangent(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy,
                    groupDelta, cosA, inArc, outArc);
        } else if (cosA > -0.99 && sinA * groupDelta < 0) {
            // The offset edges overlap here: route the path through the
            // vertex itself between the two offset points.
            pathOut.add(new Point(pt.x() + inNx * groupDelta,
                                  pt.y() + inNy * groupDelta));
            arcsOut.add(null);
            pathOut.add(pt);
            arcsOut.add(null);
            pathOut.add(new Point(pt.x() + outNx * groupDelta,
                                  pt.y() + outNy * groupDelta));
            arcsOut.add(null);
        } else {
            // Generate join geometry using the requested style.
            applyJoinStyle(pathOut, arcsOut, pt, ptPrev,
                           inNx, inNy, outNx, outNy,
                           groupDelta, joinStyle, mitLimSqr, cosA);
        }
    }

    // === Constant-tangent cusps ===

    /**
     * Emits the geometry for a vertex where an adjacent arc's offset has
     * collapsed: the collapsing flank's cusp twice when it is known, otherwise
     * the radial offset point of each flank.
     */
    private static void emitCollapse(List<Point> pathOut, List<EdgeArc> arcsOut,
                                     Point pt, double inNx, double inNy,
                                     double outNx, double outNy, double groupDelta,
                                     EdgeArc inArc, EdgeArc outArc,
                                     Point inTangency, Point outTangency) {
        // When both arcs collapse, the incoming side takes precedence and only inTangency is used.
        Point cusp = collapses(inArc, pt, groupDelta) ? inTangency : outTangency;
        if (cusp != null) {
            // The cusp is emitted twice so the vertex contributes two points, like a bevel,
            // keeping the point count per vertex the same as the non-cusp path.
            pathOut.add(cusp);
            arcsOut.add(null);
            pathOut.add(cusp);
            arcsOut.add(null);
        } else {
            pathOut.add(radialOffset(pt, inNx, inNy, groupDelta, inArc));
            arcsOut.add(null);
            pathOut.add(radialOffset(pt, outNx, outNy, groupDelta, outArc));
            arcsOut.add(null);
        }
    }

    /** Offsets {@code pt} by {@code groupDelta} along (nx, ny), or returns the
     *  arc's center when {@code withArc}'s offset has collapsed at {@code pt}. */
    private static Point radialOffset(Point pt, double nx, double ny,
                                      double groupDelta, EdgeArc withArc) {
        if (collapses(withArc, pt, groupDelta)) return withArc.center();
        return new Point(pt.x() + nx * groupDelta, pt.y() + ny * groupDelta);
    }

    /**
     * True when {@code arc}'s constant-tangent offset has degenerated at
     * {@code pt}: the offset radius — the arc radius plus the offset distance,
     * signed by the arc's direction — is at most {@link #COLLAPSE_RADIUS}.
     */
    static boolean collapses(EdgeArc arc, Point pt, double groupDelta) {
        if (arc == null) return false;
        double r = arc.center().distanceTo(pt);
        // A clockwise arc shrinks when groupDelta is positive. For example, radius 2 clockwise
        // with groupDelta 1.995 gives 0.005, which is at most 0.01 and so collapses.
        double sign = arc.clockwise() ? -1.0 : 1.0;
        return r + sign * groupDelta <= COLLAPSE_RADIUS;
    }

    /**
     * The cusp where the offsets of the two flanks around a fillet meet.
     * Each flank is either an arc (its offset circle) or a straight edge (its
     * offset line through the fillet endpoint). Returns {@code null} when an
     * arc flank's offset has collapsed, when the flanks do not meet, or when
     * the meeting point lies beyond a straight flank's far end.
     */
    static Point collapseCusp(Point filletStart, Point filletEnd,
                              EdgeArc prevArc, double prevNx, double prevNy, Point prevFar,
                              EdgeArc nextArc, double nextNx, double nextNy, Point nextFar,
                              double groupDelta) {
        Point pa = new Point(filletStart.x() + prevNx * groupDelta, filletStart.y() + prevNy * groupDelta);
        Point pb = new Point(filletEnd.x() + nextNx * groupDelta, filletEnd.y() + nextNy * groupDelta);
        // Second points along each offset line (tangent direction).
        Point paDir = new Point(pa.x() - prevNy, pa.y() + prevNx);
        Point pbDir = new Point(pb.x() - nextNy, pb.y() + nextNx);
        double orPrev = offsetRadius(prevArc, filletStart, groupDelta);
        double orNext = offsetRadius(nextArc, filletEnd, groupDelta);
        if (overCollapsed(prevArc, orPrev) || overCollapsed(nextArc, orNext)) return null;

        Point cusp = flankIntersection(prevArc, orPrev, nextArc, orNext, pa, pb, paDir, pbDir);
        if (cusp == null) return null;
        // The far-end check applies only to straight flanks; arc flanks are bounded by their
        // circles instead.
        if (prevArc == null && overshootsFar(cusp, pa, prevFar, prevNx, prevNy, groupDelta)
                || nextArc == null && overshootsFar(cusp, pb, nextFar, nextNx, nextNy, groupDelta)) {
            return null;
        }
        return cusp;
    }

    /** Intersection of the two flank offsets (line/line, circle/line or
     *  circle/circle); of two candidates, the one nearest the midpoint of
     *  {@code pa} and {@code pb}. */
    private static Point flankIntersection(EdgeArc prevArc, double orPrev,
                                           EdgeArc nextArc, double orNext,
                                           Point pa, Point pb, Point paDir, Point pbDir) {
        if (prevArc == null && nextArc == null) {
            return GeometryUtil.lineLineIntersection(pa, paDir, pb, pbDir);
        }
        Point[] pts;
        if (prevArc != null && nextArc != null) {
            pts = circleCircleIntersect(prevArc.center(), orPrev, nextArc.center(), orNext);
        } else if (prevArc != null) {
            pts = circleLineIntersect(prevArc.center(), orPrev, pb, pbDir);
        } else {
            pts = circleLineIntersect(nextArc.center(), orNext, pa, paDir);
        }
        // Two candidates are split by nearness to the midpoint of the plain offset points, which
        // picks the branch that lies near this corner.
        Point ref = new Point((pa.x() + pb.x()) / 2, (pa.y() + pb.y()) / 2);
        return pts.length == 0 ? null : closest(pts, ref);
    }

    /** True when {@code cusp} projects past the offset of {@code far} along the
     *  offset edge starting at {@code sharedOff}. */
    private static boolean overshootsFar(Point cusp, Point sharedOff, Point far,
                                         double nx, double ny, double groupDelta) {
        double dx = far.x() + nx * groupDelta - sharedOff.x();
        double dy = far.y() + ny * groupDelta - sharedOff.y();
        double len2 = dx * dx + dy * dy;
        // A zero-length offset edge has no direction to project onto, so it is never treated as an
        // overshoot.
        if (len2 < 1e-18) return false;
        double t = ((cusp.x() - sharedOff.x()) * dx + (cusp.y() - sharedOff.y()) * dy) / len2;
        // The 1e-9 slack keeps a cusp that falls exactly on the far end from being rejected
        // because of rounding.
        return t > 1.000000001;
    }

    // === Join styles ===

    private static void applyJoinStyle(List<Point> pathOut, List<EdgeArc> arcsOut,
                                       Point pt, Point ptPrev,
                                       double inNx, double inNy,
                                       double outNx, double outNy,
                                       double groupDelta,
                                       JoinStyle joinStyle, double mitLimSqr,
                                       double cosA) {
        if (joinStyle == JoinStyle.MITER) {
            // With a miter limit m, the spike length is groupDelta·sqrt(2/(1+cosA)). Keeping it
            // within m·|groupDelta| gives cosA > 2/m² − 1; this code compares against mitLimSqr −
            // 1, so mitLimSqr must already hold that scaled value.
            if (cosA > mitLimSqr - 1) {
                doMiter(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy, groupDelta, cosA);
            } else {
                doSquare(pathOut, arcsOut, pt, ptPrev, inNx, inNy, outNx, outNy, groupDelta);
            }
        } else if (joinStyle == JoinStyle.ROUND) {
            doRound(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy, groupDelta);
        } else {
            // SQUARE
            doSquare(pathOut, arcsOut, pt, ptPrev, inNx, inNy, outNx, outNy, groupDelta);
        }
    }

    // === Near-tangent join ===

    /**
     * Near-tangent join: emits a single vertex — the arc-bearing intersection
     * when either flank of the corner carries an arc and it exists, otherwise
     * the miter point.
     */
    private static void emitNearTangent(List<Point> pathOut, List<EdgeArc> arcsOut,
                                        Point pt, double inNx, double inNy,
                                        double outNx, double outNy,
                                        double groupDelta, double cosA,
                                        EdgeArc inArc, EdgeArc outArc) {
        if (inArc != null || outArc != null) {
            Point jn = arcEdgeIntersection(pt,
                    inArc, outArc, inNx, inNy, outNx, outNy, groupDelta);
            if (jn != null) {
                pathOut.add(jn);
                arcsOut.add(null);
                return;
            }
        }
        doMiter(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy, groupDelta, cosA);
    }

    // === Join generators ===

    private static void doMiter(List<Point> pathOut, List<EdgeArc> arcsOut,
                                Point pt, double inNx, double inNy,
                                double outNx, double outNy,
                                double groupDelta, double cosA) {
        // Because (inN + outN)/(1 + cosA) scaled by groupDelta lands on both offset lines, a 90°
        // corner (cosA = 0) places the point at pt + (inN + outN)·groupDelta. The caller keeps
        // cosA above −1, so this never divides by zero.
        double q = groupDelta / (cosA + 1);
        pathOut.add(new Point(pt.x() + (inNx + outNx) * q,
                              pt.y() + (inNy + outNy) * q));
        arcsOut.add(null);
    }

    private static void doRound(List<Point> pathOut, List<EdgeArc> arcsOut,
                                Point pt, double inNx, double inNy,
                                double outNx, double outNy,
                                double groupDelta) {
        pathOut.add(new Point(pt.x() + inNx * groupDelta,
                              pt.y() + inNy * groupDelta));
        // The arc entry sits on the first point, so the segment from it to the next point is a
        // round arc centered on pt; its direction flips with the sign of groupDelta.
        arcsOut.add(new EdgeArc(pt, groupDelta < 0));
        pathOut.add(new Point(pt.x() + outNx * groupDelta,
                              pt.y() + outNy * groupDelta));
        arcsOut.add(null);
    }

    private static void doBevel(List<Point> pathOut, List<EdgeArc> arcsOut,
                                Point pt, double inNx, double inNy,
                                double outNx, double outNy,
                                double groupDelta) {
        pathOut.add(new Point(pt.x() + inNx * groupDelta,
                              pt.y() + inNy * groupDelta));
        arcsOut.add(null);
        pathOut.add(new Point(pt.x() + outNx * groupDelta,
                              pt.y() + outNy * groupDelta));
        arcsOut.add(null);
    }

    /**
     * Square join: places a square cap line {@code |groupDelta|} out along
     * the corner bisector, intersects it with the incoming edge's offset line
     * and mirrors that point about the cap's center. Falls back to a bevel
     * when the bisector is degenerate or the lines do not intersect.
     */
    private static void doSquare(List<Point> pathOut, List<EdgeArc> arcsOut,
                                 Point pt, Point ptPrev,
                                 double inNx, double inNy,
                                 double outNx, double outNy,
                                 double groupDelta) {
        // This is the sum of the two edge tangents, which is perpendicular to the bisector of the
        // normals; it is zero when the edges reverse.
        double rawX = -inNy + outNy, rawY = inNx - outNx;
        double len = Math.sqrt(rawX * rawX + rawY * rawY);
        if (len < 1e-12) { doBevel(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy, groupDelta); return; }
        double bnx = rawX / len, bny = rawY / len;

        double absDelta = Math.abs(groupDelta);
        double ptQx = pt.x() + absDelta * bnx;
        double ptQy = pt.y() + absDelta * bny;

        // The cap line passes through ptQ perpendicular to the bisector direction (bnx, bny).
        Point l3p1 = new Point(ptQx + groupDelta * bny, ptQy + groupDelta * (-bnx));
        Point l3p2 = new Point(ptQx + groupDelta * (-bny), ptQy + groupDelta * bnx);
        Point ptP = new Point(ptPrev.x() + inNx * groupDelta, ptPrev.y() + inNy * groupDelta);
        Point ptQrev = new Point(pt.x() + inNx * groupDelta, pt.y() + inNy * groupDelta);
        Point ip = GeometryUtil.lineLineIntersection(l3p1, l3p2, ptP, ptQrev);

        if (ip != null) {
            pathOut.add(ip);
            arcsOut.add(null);
            // Mirroring ip about ptQ gives the symmetric corner of the cap on the outgoing side.
            pathOut.add(new Point(2.0 * ptQx - ip.x(), 2.0 * ptQy - ip.y()));
            arcsOut.add(null);
        } else {
            doBevel(pathOut, arcsOut, pt, inNx, inNy, outNx, outNy, groupDelta);
        }    }

    // === Arc-bearing joins ===

    /**
     * Offset intersection at an input vertex joining the previous and current
     * edges, either of which may be an arc. Returns null when the offset edges
     * leave a gap at this vertex, otherwise the result of
     * {@link #arcEdgeIntersection}.
     */
    static Point arcJoin(Point vertex, EdgeArc prevArc, EdgeArc currArc,
                         double inNx, double inNy, double outNx, double outNy,
                         double groupDelta) {
        double sinA = outNy * inNx - inNy * outNx;
        // Opposite signs mean the offsets of the two edges pull apart at this vertex and leave a
        // gap instead of crossing.
        if (sinA * groupDelta < 0) {
            return null;
        }
        return arcEdgeIntersection(vertex, prevArc, currArc, inNx, inNy, outNx, outNy, groupDelta);
    }

    /**
     * Offset intersection at a vertex where at least one adjacent edge is an
     * arc: arc-arc or arc-edge, picking the candidate nearest the midpoint of
     * the two plain offset points. Null when an arc's offset has collapsed or
     * the offsets do not meet.
     */
    static Point arcEdgeIntersection(Point vertex, EdgeArc prevArc, EdgeArc currArc,
                                     double inNx, double inNy, double outNx, double outNy,
                                     double groupDelta) {
        Point offIn = new Point(vertex.x() + inNx * groupDelta,
                                vertex.y() + inNy * groupDelta);
        Point offOut = new Point(vertex.x() + outNx * groupDelta,
                                 vertex.y() + outNy * groupDelta);
        Point ref = new Point((offIn.x() + offOut.x()) / 2,
                              (offIn.y() + offOut.y()) / 2);

        double prevR = offsetRadius(prevArc, vertex, groupDelta);
        double currR = offsetRadius(currArc, vertex, groupDelta);

        // An arc whose offset has collapsed cannot anchor the join.
        if (overCollapsed(prevArc, prevR) || overCollapsed(currArc, currR)) return null;

        Point[] pts;
        if (prevArc != null && currArc != null) {
            pts = circleCircleIntersect(prevArc.center(), prevR, currArc.center(), currR);
        } else if (prevArc != null) {
            // Intersect prevArc offset circle with the outgoing edge's offset line.
            pts = circleLineIntersect(prevArc.center(), prevR,
                new Point(offOut.x(), offOut.y()),
                new Point(offOut.x() - outNy, offOut.y() + outNx));
        } else {
            // Intersect currArc offset circle with the incoming edge's offset line.
            pts = circleLineIntersect(currArc.center(), currR,
                new Point(offIn.x(), offIn.y()),
                new Point(offIn.x() - inNy, offIn.y() + inNx));
        }

        return pts.length == 0 ? null : closest(pts, ref);
    }

    // === Geometry helpers ===

    /** Empty result of the intersection helpers when nothing intersects. */
    private static final Point[] NO_POINTS = new Point[0];

    /**
     * Both intersection points of two circles, or NO_POINTS if they don't
     * intersect or are concentric. A tangency returns the same point twice.
     */
    private static Point[] circleCircleIntersect(Point c1, double r1, Point c2, double r2) {
        double dx = c2.x() - c1.x(), dy = c2.y() - c1.y();
        double d = Math.sqrt(dx * dx + dy * dy);

        if (d < 1e-9) return NO_POINTS;   // concentric: no isolated intersection.
        if (d > r1 + r2 + 1e-9) return NO_POINTS;      // circles too far apart
        if (d < Math.abs(r1 - r2) - 1e-9) return NO_POINTS; // contained

        // a is the distance from c1 along the centre line to the chord midpoint. For r1 = r2 = 5
        // and d = 6, a = 3 and h = 4.
        double a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
        double hsq = r1 * r1 - a * a;
        // Rounding near tangency can make hsq slightly negative; clamping it to zero yields the
        // tangent point twice.
        if (hsq < 0) hsq = 0;
        double h = Math.sqrt(hsq);

        double mx = c1.x() + a * dx / d;
        double my = c1.y() + a * dy / d;
        double px = h * dy / d;
        double py = h * dx / d;

        return new Point[]{
            new Point(mx + px, my - py),
            new Point(mx - px, my + py)
        };
    }

    /**
     * Both intersection points of a circle and the infinite line through
     * {@code p1} and {@code p2}, or NO_POINTS if the line misses the circle or
     * the two points coincide. Returns duplicate points on a tangent line.
     */
    private static Point[] circleLineIntersect(Point center, double r,
                                               Point p1, Point p2) {
        double dx = p2.x() - p1.x(), dy = p2.y() - p1.y();
        double fx = p1.x() - center.x(), fy = p1.y() - center.y();

        double a = dx * dx + dy * dy;
        if (a < 1e-18) return NO_POINTS;

        double b = 2 * (fx * dx + fy * dy);
        double c = fx * fx + fy * fy - r * r;
        double disc = b * b - 4 * a * c;
        // For the same reason, a tangent line may be reported as missing when rounding pushes disc
        // just below zero.
        if (disc < 0) return NO_POINTS;

        double sqrtD = Math.sqrt(Math.max(0, disc));
        double t1 = (-b - sqrtD) / (2 * a);
        double t2 = (-b + sqrtD) / (2 * a);
        return new Point[]{
            new Point(p1.x() + t1 * dx, p1.y() + t1 * dy),
            new Point(p1.x() + t2 * dx, p1.y() + t2 * dy)
        };
    }

    /**
     * Cosine above which a corner is treated as near-tangent: {@code 1 − 1/|groupDelta|},
     * clamped to [0.99, 0.9999], or 0.999 for a negligible offset.
     */
    private static double miterCosThreshold(double groupDelta) {
        double absDelta = Math.abs(groupDelta);
        if (absDelta < 1e-9) return 0.999;
        // Larger offsets raise the threshold, so near-tangent merging gets stricter. For
        // |groupDelta| = 200 the result is 0.995; for 10 it would be 0.9, which the clamp raises
        // to 0.99.
        double threshold = 1.0 - 1.0 / absDelta;
        return Math.max(0.99, Math.min(threshold, 0.9999));
    }

    /** True when {@code arc} is present and its offset radius is not positive. */
    private static boolean overCollapsed(EdgeArc arc, double offsetRadius) {
        return arc != null && offsetRadius <= 1e-9;
    }

    /** Arc's signed offset radius for this vertex: its radius plus groupDelta
     *  with a sign keyed to direction; 0 when there is no arc. */
    private static double offsetRadius(EdgeArc arc, Point sharedVertex, double groupDelta) {
        // Unlike collapses(), this gives 0 when there is no arc. overCollapsed ignores that 0 only
        // because it also checks that the arc is null.
        return arc == null ? 0.0
                : arc.center().distanceTo(sharedVertex)
                        + (arc.clockwise() ? -groupDelta : groupDelta);
    }

    private static Point closest(Point[] pts, Point ref) {
        // Assumes exactly two candidates; both helpers return either an empty array or two points.
        return pts[0].distanceSquaredTo(ref) <= pts[1].distanceSquaredTo(ref)
                ? pts[0] : pts[1];
    }
}
