/*
 * Builds a filled outline around an open polyline, or around the vertex chain of a polygon whose
 * edges may be circular arcs, at a fixed positive distance. Each public entry drops consecutive
 * duplicate points, walks the path forward emitting left-side offsets and joins, adds a cap at the
 * last point, walks the reversed path to emit the other side, then caps the first point, so both
 * sides form one loop. Points go into outline, and the shape of the edge leaving each point goes
 * into the parallel arcOut list, where index k describes the edge from point k to point k+1. The
 * loop is reversed if clockwise and unioned with an empty set so PolygonClipper resolves any
 * self-intersections.
 */
package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.GeometryUtil;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.clip.PolygonClipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class OpenPathOffsetter {

    private OpenPathOffsetter() {}

    public static PolygonSet offset(List<Point> path, double distance) {
        return offset(path, distance, BufferOptions.defaults());
    }

    public static PolygonSet offset(List<Point> path, double distance, BufferOptions options) {
        Objects.requireNonNull(path, "path must not be null");
        Objects.requireNonNull(options, "options must not be null");
        if (path.isEmpty()) return PolygonSet.empty();

        // Negative distances also return here, so this method only builds an outward buffer and
        // never shrinks.
        if (distance <= 1e-09) return PolygonSet.empty();

        EndCapStyle endCapStyle = options.endCapStyle();
        JoinStyle joinStyle = options.joinStyle();
        double miterLimit = options.miterLimit();

        // Single point: circle
        if (path.size() == 1) {
            return new PolygonSet(Polygon.circle(path.get(0), distance));
        }

        // Remove consecutive duplicate points
        List<Point> clean = new ArrayList<>();
        clean.add(path.get(0));
        // Each point is compared with the last kept point rather than the previous input point, so
        // a run of equal points collapses to one and no edge joins two points that pointsEqual
        // treats as equal.
        for (int i = 1; i < path.size(); i++) {
            if (!GeometryUtil.pointsEqual(path.get(i), clean.get(clean.size() - 1))) {
                clean.add(path.get(i));
            }
        }
        // Every point matched the first, e.g. [(2,2),(2,2)], so there is no direction to offset
        // along and a circle of radius distance is returned instead.
        if (clean.size() == 1) {
            return new PolygonSet(Polygon.circle(clean.get(0), distance));
        }

        // Build offset outline as a single polygon
        List<Point> outline = new ArrayList<>();
        List<EdgeArc> arcOut = new ArrayList<>();

        // Forward side: left offset
        addSideOffset(outline, arcOut, clean, distance, joinStyle, miterLimit);

        // End cap at last point
        Point lastPt = clean.get(clean.size() - 1);
        // The cap direction is the last edge's unit direction; the cap starts at lastPt plus its
        // left normal times distance, which is where the forward side ended.
        Point lastDir = clean.get(clean.size() - 1).subtract(clean.get(clean.size() - 2)).normalized();
        addEndCap(outline, arcOut, lastPt, lastDir, distance, endCapStyle);

        // Reverse side: right offset (traverse path backwards)
        List<Point> reversed = new ArrayList<>(clean);
        // Walking the reversed path and again taking left normals yields the original path's right
        // side, in the order that continues the loop after the end cap.
        Collections.reverse(reversed);
        addSideOffset(outline, arcOut, reversed, distance, joinStyle, miterLimit);

        // End cap at first point (back to start)
        Point firstPt = clean.get(0);
        // firstDir points backward, from the second point to the first, so the cap extends behind
        // the start and its left normal is the original right side, where the reversed walk ended.
        Point firstDir = clean.get(0).subtract(clean.get(1)).normalized();
        addEndCap(outline, arcOut, firstPt, firstDir, distance, endCapStyle);

        // With fewer than three points the loop cannot enclose any area.
        if (outline.size() < 3) return PolygonSet.empty();

        Polygon raw = new Polygon(outline, arcOut);

        // Normalize to CCW
        if (raw.isClockwise()) {
            // For path (0,0) to (10,0), distance 1 and round caps, the loop runs (0,1), (10,1),
            // around (10,0) to (10,-1), back to (0,-1), then around (0,0) to (0,1), which is
            // clockwise, so this reversal is the usual case.
            raw = raw.reversed();
        }

        // Self-union the offset outline to resolve self-intersections.
        PolygonSet result = new PolygonSet(raw);
        return PolygonClipper.union(result, PolygonSet.empty());
    }

    public static PolygonSet offset(List<Point> path, double distance, EndCapStyle endCapStyle) {
        Objects.requireNonNull(endCapStyle, "endCapStyle must not be null");
        return offset(path, distance, BufferOptions.defaults().withEndCapStyle(endCapStyle));
    }

    public static PolygonSet offset(Polygon path, double distance) {
        return offset(path, distance, BufferOptions.defaults());
    }

    public static PolygonSet offset(Polygon path, double distance, BufferOptions options) {
        Objects.requireNonNull(path, "path must not be null");
        Objects.requireNonNull(options, "options must not be null");
        if (distance <= 1e-09) return PolygonSet.empty();

        // The vertices are offset as an open chain: the closing edge from the last vertex back to
        // the first is never used, and only edgeArc(0) through edgeArc(size-2) are read.
        List<Point> vertices = path.vertices();
        if (vertices.size() == 1) {
            return new PolygonSet(Polygon.circle(vertices.get(0), distance));
        }

        List<Point> clean = new ArrayList<>();
        List<EdgeArc> cleanArcs = new ArrayList<>();
        clean.add(vertices.get(0));
        for (int i = 1; i < vertices.size(); i++) {
            if (!GeometryUtil.pointsEqual(vertices.get(i), clean.get(clean.size() - 1))) {
                // When a vertex is dropped as a duplicate, the arc kept is the one on the edge
                // ending at the next distinct vertex; for vertices A, A, B the single edge gets
                // edgeArc(1). cleanArcs therefore holds exactly one entry per edge of clean.
                cleanArcs.add(path.edgeArc(i - 1));
                clean.add(vertices.get(i));
            }
        }
        if (clean.size() == 1) {
            return new PolygonSet(Polygon.circle(clean.get(0), distance));
        }

        EndCapStyle endCapStyle = options.endCapStyle();
        JoinStyle joinStyle = options.joinStyle();
        double miterLimit = options.miterLimit();

        List<Point> outline = new ArrayList<>();
        List<EdgeArc> arcOut = new ArrayList<>();
        addArcSideOffset(outline, arcOut, clean, cleanArcs, distance, joinStyle, miterLimit);

        Point lastPt = clean.get(clean.size() - 1);
        // When the last edge is an active arc, endTangent follows the arc's direction at the last
        // point, so the cap is square to the curve rather than to the chord.
        Point lastDir = endTangent(clean, cleanArcs);
        addEndCap(outline, arcOut, lastPt, lastDir, distance, endCapStyle);

        List<Point> revPts = new ArrayList<>(clean);
        Collections.reverse(revPts);
        // reverseEdgeArcs reverses the list and replaces each arc with its reversed() form,
        // keeping index i paired with the edge from revPts[i] to revPts[i+1].
        List<EdgeArc> revArcs = reverseEdgeArcs(cleanArcs);
        addArcSideOffset(outline, arcOut, revPts, revArcs, distance, joinStyle, miterLimit);

        Point firstPt = clean.get(0);
        // Negating the start tangent makes the cap extend backward from the first point, just as
        // firstDir does in the straight-path method.
        Point firstDir = startTangent(clean, cleanArcs).multiply(-1.0);
        addEndCap(outline, arcOut, firstPt, firstDir, distance, endCapStyle);

        if (outline.size() < 3) return PolygonSet.empty();

        Polygon raw = new Polygon(outline, arcOut);
        if (raw.isClockwise()) {
            raw = raw.reversed();
        }

        PolygonSet result = new PolygonSet(raw);
        return PolygonClipper.union(result, PolygonSet.empty());
    }

    /**
     * Emits one side of the arc-aware outline for a path whose pathArcs list holds one entry per
     * edge. The offset of an active arc edge reuses that arc's center and orientation, so it is
     * concentric with the source arc, while a straight edge shifts along its left normal.
     */
    private static void addArcSideOffset(
            List<Point> outline, List<EdgeArc> arcOut, List<Point> path, List<EdgeArc> pathArcs,
            double distance, JoinStyle joinStyle, double miterLimit) {
        int n = path.size();
        for (int i = 0; i < n - 1; i++) {
            Point curr = path.get(i);
            Point next = path.get(i + 1);
            EdgeArc ea = pathArcs.get(i);
            double[] normals = edgeLeftNormals(curr, next, ea);
            EdgeArc activeArc = usedArc(curr, next, ea);

            if (i == 0) {
                outline.add(new Point(curr.x() + normals[0] * distance,
                        curr.y() + normals[1] * distance));
                arcOut.add(null);
            }
            // The last arcOut entry belongs to the point where this edge's offset starts: the
            // start point on the first edge, otherwise the last point of the previous join. It is
            // overwritten so that outline edge becomes an arc.
            if (activeArc != null) {
                arcOut.set(arcOut.size() - 1, new EdgeArc(activeArc.center(), activeArc.clockwise()));
            }

            // Interior vertices get a join; the final vertex only gets its end offset point, using
            // the end normal, which differs from the start normal on an arc.
            if (i < n - 2) {
                addArcCornerJoin(outline, arcOut, path, pathArcs, i, next, normals, activeArc, distance, joinStyle, miterLimit);
            } else {
                outline.add(new Point(next.x() + normals[2] * distance,
                        next.y() + normals[3] * distance));
                arcOut.add(null);
            }
        }
    }

    // The arc is active only when edgeLeftNormals uses it: not linearized and a nonzero radius at
    // both ends.
    private static EdgeArc usedArc(Point curr, Point next, EdgeArc ea) {
        return ea != null && !ea.linearized()
                && ea.center().distanceTo(curr) > 1e-09
                && ea.center().distanceTo(next) > 1e-09 ? ea : null;
    }

    // [startNx, startNy, endNx, endNy]; arc normals are radial so start ≠ end, straight edges equal
    private static double[] edgeLeftNormals(Point curr, Point next, EdgeArc ea) {
        if (ea != null && !ea.linearized()) {
            Point c = ea.center();
            double r1 = c.distanceTo(curr);
            double r2 = c.distanceTo(next);
            if (r1 > 1e-09 && r2 > 1e-09) {
                // For a clockwise arc the left side faces away from the center: with center (0,0)
                // and curr (0,1) moving toward +x, left is (0,1), which is +(curr - c)/r. A
                // counter-clockwise arc flips the sign, so its left side faces the center.
                double leftSign = ea.clockwise() ? 1.0 : -1.0;
                return new double[] {
                        leftSign * (curr.x() - c.x()) / r1, leftSign * (curr.y() - c.y()) / r1,
                        leftSign * (next.x() - c.x()) / r2, leftSign * (next.y() - c.y()) / r2
                };
            }
        }
        // Straight, linearized or zero-radius edges use the chord's normal at both ends.
        double[] sn = straightLeftNormal(curr, next);
        return new double[] { sn[0], sn[1], sn[0], sn[1] };
    }

    private static void addArcCornerJoin(
            List<Point> outline, List<EdgeArc> arcOut, List<Point> path, List<EdgeArc> pathArcs, int i,
            Point next, double[] normals, EdgeArc activeArc, double distance,
            JoinStyle joinStyle, double miterLimit) {
        EdgeArc nextEa = pathArcs.get(i + 1);
        double[] nextNormals = edgeLeftNormals(next, path.get(i + 2), nextEa);
        EdgeArc nextActive = usedArc(next, path.get(i + 2), nextEa);

        // arcJoin is tried only when one of the two edges meeting at next is an active arc; if it
        // returns null, or both edges are straight, the regular join style applies, using this
        // edge's end normal and the next edge's start normal.
        Point arcJunction = null;
        if (activeArc != null || nextActive != null) {
            arcJunction = OffsetJoin.arcJoin(next,
                    activeArc, nextActive,
                    normals[2], normals[3], nextNormals[0], nextNormals[1], distance);
        }
        if (arcJunction != null) {
            outline.add(arcJunction);
            arcOut.add(null);
        } else {
            addJoin(outline, arcOut, next, path.get(i), normals[2], normals[3],
                    nextNormals[0], nextNormals[1], distance, joinStyle, miterLimit);
        }
    }

    private static double[] straightLeftNormal(Point from, Point to) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double len = Math.sqrt(dx * dx + dy * dy);
        // A zero-length edge yields a zero normal, so its offset points sit on the path itself.
        if (len < 1e-09) return new double[] { 0.0, 0.0 };
        // For example, from (0,0) to (3,4) the length is 5 and the left normal is (-0.8, 0.6).
        return new double[] { -dy / len, dx / len };
    }

    private static void addJoin(
            List<Point> outline, List<EdgeArc> arcOut,
            Point vertex, Point prevVertex,
            double inNx, double inNy, double outNx, double outNy,
            double distance, JoinStyle joinStyle, double miterLimit) {
        // The miter limit is converted to 2 / limit squared, so a limit of 2 gives 0.5, and any
        // limit at or below 1 maps to 2. No arcs or collapse cusps are passed here, unlike the
        // calls RawOffsetBuilder makes for polygon edges.
        double mitLimSqr = miterLimit <= 1.0 ? 2.0 : 2.0 / (miterLimit * miterLimit);
        OffsetJoin.offsetPoint(vertex, prevVertex, inNx, inNy, outNx, outNy, distance, joinStyle,
                mitLimSqr, null, null, null, null, outline, arcOut);
    }

    private static List<EdgeArc> reverseEdgeArcs(List<EdgeArc> arcs) {
        List<EdgeArc> rev = new ArrayList<>(arcs.size());
        for (int i = arcs.size() - 1; i >= 0; i--) {
            EdgeArc ea = arcs.get(i);
            rev.add(ea == null ? null : ea.reversed());
        }
        return rev;
    }

    private static Point startTangent(List<Point> path, List<EdgeArc> arcs) {
        Point p0 = path.get(0);
        Point p1 = path.get(1);
        EdgeArc ea = usedArc(p0, p1, arcs.get(0));
        if (ea != null) {
            return arcTangentAt(p0, ea);
        }
        return p1.subtract(p0).normalized();
    }

    private static Point endTangent(List<Point> path, List<EdgeArc> arcs) {
        int last = path.size() - 1;
        Point lastPt = path.get(last);
        Point prevPt = path.get(last - 1);
        EdgeArc ea = usedArc(prevPt, lastPt, arcs.get(last - 1));
        if (ea != null) {
            return arcTangentAt(lastPt, ea);
        }
        return lastPt.subtract(prevPt).normalized();
    }

    private static Point arcTangentAt(Point p, EdgeArc ea) {
        Point c = ea.center();
        double dx = p.x() - c.x();
        double dy = p.y() - c.y();
        double r = Math.sqrt(dx * dx + dy * dy);
        // A point at the arc center has no defined tangent, so (1,0) is returned.
        if (r < 1e-09) return new Point(1.0, 0.0);
        // For center (0,0) and p (1,0), clockwise gives (0,-1) and counter-clockwise gives (0,1),
        // the direction of travel at p.
        if (ea.clockwise()) {
            return new Point(dy / r, -dx / r);
        }
        return new Point(-dy / r, dx / r);
    }

    /**
     * Emits the left offset of a straight polyline: the first edge's start offset, one join per
     * interior vertex, then the last edge's end offset. Each offset is the edge's unit direction
     * rotated a quarter turn counter-clockwise, times distance.
     */
    private static void addSideOffset(
            List<Point> outline, List<EdgeArc> arcOut,
            List<Point> path, double distance, JoinStyle joinStyle, double miterLimit) {

        int n = path.size();

        for (int i = 0; i < n - 1; i++) {
            Point curr = path.get(i);
            Point next = path.get(i + 1);

            Point dir = next.subtract(curr).normalized();
            Point normal = new Point(-dir.y(), dir.x()); // left normal
            Point offset = normal.multiply(distance);

            if (i == 0) {
                // Add initial point for the first edge
                outline.add(curr.add(offset));
                arcOut.add(null);
            }

            // Add corner for start of next edge
            if (i < n - 2) {
                Point nextNext = path.get(i + 2);
                Point dir2 = nextNext.subtract(next).normalized();
                Point normal2 = new Point(-dir2.y(), dir2.x());
                Point offset2 = normal2.multiply(distance);

                switch (joinStyle) {
                    case MITER:
                        addMiterJoin(outline, arcOut, curr, next, nextNext, offset, offset2, distance, miterLimit);
                        break;
                    case SQUARE: {
                        // Add two points: end of current edge offset, then start of next edge offset
                        outline.add(next.add(offset));
                        arcOut.add(null);
                        outline.add(next.add(offset2));
                        arcOut.add(null);
                        break;
                    }
                    case ROUND: {
                        // ROUND emits the two adjacent offset endpoints and the arc
                        // around the vertex between them.
                        Point p2 = next.add(offset);
                        Point p3 = next.add(offset2);
                        outline.add(p2);
                        // The arc on p2 is CW around the vertex, matching the outline, and runs to p3.
                        arcOut.add(new EdgeArc(next, true));
                        outline.add(p3);
                        arcOut.add(null);
                        break;
                    }
                    // A join style not handled above adds no point at this corner.
                    default:
                        break;
                }
            } else {
                // Last point of the path
                outline.add(next.add(offset));
                arcOut.add(null);
            }
        }
    }

    /**
     * Intersects the offset lines of the incoming and outgoing edges. For path (0,0), (10,0),
     * (10,10) with distance 1, p1 (0,1) and p2 (10,1) meet p3 (9,0) and p4 (9,10) at (9,1). That
     * point is sqrt 2 from the vertex, within a limit of 2 times 1, so it alone becomes the
     * corner.
     */
    private static void addMiterJoin(
            List<Point> outline, List<EdgeArc> arcOut,
            Point curr, Point next, Point nextNext, Point offset, Point offset2, double distance,
            double miterLimit) {
        Point p1 = curr.add(offset);
        Point p2 = next.add(offset);
        Point p3 = next.add(offset2);
        Point p4 = nextNext.add(offset2);

        // Compute intersection of line p1-p2 with line p3-p4
        Point ip = GeometryUtil.lineLineIntersection(p1, p2, p3, p4);

        // For a straight-through vertex offset2 equals offset, so the single point next + offset
        // covers both edges.
        if (ip == null) {
            outline.add(next.add(offset)); // can't miter (parallel)
            arcOut.add(null);
            return;
        }

        // Check miter limit
        double mx = ip.x() - next.x();
        double my = ip.y() - next.y();
        double miterDistSq = mx * mx + my * my;
        // Unlike addJoin, this limit compares the miter point's distance from the vertex directly
        // with miterLimit times distance, with both sides squared so no square root is needed.
        double miterLimitDist = miterLimit * distance;

        if (miterDistSq <= miterLimitDist * miterLimitDist) {
            outline.add(ip);
            arcOut.add(null);
        } else {
            // Exceeded miter limit - fall back to bevel
            outline.add(p2);
            arcOut.add(null);
            outline.add(p3);
            arcOut.add(null);
        }
    }

    /**
     * Each cap runs from the left side to the right side relative to direction, continuing the
     * loop. Any other style adds nothing, so the two side endpoints connect with a straight edge.
     */
    private static void addEndCap(
            List<Point> outline, List<EdgeArc> arcOut,
            Point endpoint, Point direction, double distance, EndCapStyle style) {

        switch (style) {
            case ROUND:
                addRoundCap(outline, arcOut, endpoint, direction, distance);
                break;
            case SQUARE:
                addSquareCap(outline, arcOut, endpoint, direction, distance);
                break;
            default:
                break; // just endpoints already added by side offsets
        }
    }

    /**
     * The start equals the side's last point, and the arc runs clockwise about the endpoint to the
     * opposite side; for direction (1,0) it goes from center+(0,d) through center+(d,0) to
     * center-(0,d).
     */
    private static void addRoundCap(
            List<Point> outline, List<EdgeArc> arcOut,
            Point center, Point direction, double distance) {
        // Add arc from left side to right side around the endpoint
        Point leftNormal = new Point(-direction.y(), direction.x());
        Point rightNormal = new Point(direction.y(), -direction.x());

        Point start = center.add(leftNormal.multiply(distance));
        Point end = center.add(rightNormal.multiply(distance));

        // Add arc: start -> (half circle around center) -> end
        outline.add(start);
        arcOut.add(new EdgeArc(center, true));
        outline.add(end);
        arcOut.add(null);
    }

    /**
     * Both corners sit distance past the endpoint along direction; for endpoint (10,0), direction
     * (1,0) and distance 1 they are (11,1) then (11,-1).
     */
    private static void addSquareCap(
            List<Point> outline, List<EdgeArc> arcOut,
            Point center, Point direction, double distance) {
        Point leftNormal = new Point(-direction.y(), direction.x());
        Point extension = direction.multiply(distance);

        // add two points extending past the endpoint
        outline.add(center.add(leftNormal.multiply(distance)).add(extension));
        arcOut.add(null);
        outline.add(center.subtract(leftNormal.multiply(distance)).add(extension));
        arcOut.add(null);
    }
}
