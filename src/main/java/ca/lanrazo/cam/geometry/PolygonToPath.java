package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Bridge between the upstream {@code ca.lanrazo.polygon} structured-boundary engine and this
 * module's {@link Path}/{@link PathSegment} model. The polygon engine keeps polygons and arcs
 * structured ({@code EdgeArc}); the CAM core models paths as mixed line + arc segments. These
 * converters carry that structure across so an arc reappears as a real {@link ArcSegment} in a
 * tool path rather than a chain of micro-lines.
 *
 * <p>Package-private: the upstream library's own {@code Point} and polygon types must not leak
 * into the public API, which stays in terms of this module's {@link Point3D}/{@link Path}.
 */
final class PolygonToPath {

    private PolygonToPath() {}

    /**
     * Converts a fitted path (vertices + the arc metadata between them) into this module's path
     * segments: straight edges become {@link LineSegment}s, and edges carrying a usable arc
     * become center-format {@link ArcSegment}s.
     *
     * @param fitted the fitter's output for one polyline
     * @param closed whether the path is closed; the wrap-around edge from the last vertex back to
     *               the first is then emitted as well
     * @return segments in traversal order
     */
    static List<PathSegment> toPathSegments(PathFitter.FittedPath fitted, boolean closed) {
        // Traversal order is vertex order; each edge i runs from vertex i to vertex i+1, wrapping
        // to vertex 0 on the last edge of a closed path.
        List<PathSegment> segments = new ArrayList<>();
        List<Point> verts = fitted.vertices();
        List<EdgeArc> edgeArcs = fitted.edgeArcs();
        // A closed path of n vertices has n edges and an open one has n-1, so three vertices give
        // three or two segments. An open path with no vertices yields -1 edges and the loop emits
        // nothing.
        int edgeCount = closed ? verts.size() : verts.size() - 1;
        for (int i = 0; i < edgeCount; i++) {
            Point3D start = toLibcamPoint(verts.get(i));
            // The modulo matters only on the closing edge of a closed path, where i+1 equals the
            // vertex count and must wrap back to vertex 0.
            Point3D end = toLibcamPoint(verts.get(closed ? (i + 1) % verts.size() : i + 1));
            // The edge-arc list is indexed by edge, so it must hold at least edgeCount entries,
            // including the wrap-around edge when closed.
            segments.add(edgeSegment(start, end, edgeArcs.get(i)));
        }
        return segments;
    }

    /**
     * Converts a closed {@link Polygon} into a {@link Path}, classifying each edge as line or arc
     * from the polygon's stored {@link EdgeArc} (indexed where edge i runs from vertex i to vertex
     * (i+1) mod n). A {@code Polygon} is always a closed ring, so its {@link EdgeArc} is read
     * straight off.
     *
     * @return the path, or {@code null} if the polygon has too few vertices to outline a region.
     */
    @Nullable
    static Path toPath(Polygon polygon, @Nullable String name, @Nullable Map<String, String> attributes) {
        // A single vertex cannot bound a region. Two vertices still pass this check and give a
        // closed path of two opposite edges.
        if (polygon == null || polygon.size() < 2) {
            return null;
        }
        List<PathSegment> segments = new ArrayList<>();
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();
        for (int i = 0; i < n; i++) {
            Point3D start = toLibcamPoint(vertices.get(i));
            Point3D end = toLibcamPoint(vertices.get((i + 1) % n));
            // Edge i of the polygon pairs with edgeArc(i), so the arc metadata must use the same
            // vertex-i to vertex-(i+1) mod n indexing as this loop.
            segments.add(edgeSegment(start, end, polygon.edgeArc(i)));
        }
        // The path is always built closed, because a polygon is a ring.
        return new BasePath(name, segments, true, attributes);
    }

    /**
     * A polygon edge is an {@link ArcSegment} when the engine's fitter recovered a curve for it,
     * and a {@link LineSegment} otherwise. Edges with no {@link EdgeArc}, a linearized one, or a
     * sub-tolerance one are straight.
     *
     * @param ea the engine-fitted arc for this edge, or {@code null} if the edge is a straight line
     */
    private static PathSegment edgeSegment(Point3D start, Point3D end, @Nullable EdgeArc ea) {
        // A linearized EdgeArc means "no valid arc was fitted, draw a chord", so it becomes a
        // LineSegment rather than an ArcSegment.
        if (ea == null || ea.linearized() || isSubToleranceArc(start.x(), start.y(), end.x(), end.y(), ea)) {
            // The sub-tolerance test returns false for inconsistent metadata, so an inconsistent
            // arc reaches the ArcSegment branch and throws there instead of being quietly
            // flattened.
            return new LineSegment(start, end);
        }
        return new ArcSegment(start, end, requireArcCenter(start, end, ea), ea.clockwise());
    }

    /**
     * Converts a {@link PolygonSet}'s polygons into one {@link Path} each.
     *
     * @param polygonSet the set to convert, may be {@code null}
     * @param namePrefix path name prefix; the i-th polygon is named {@code namePrefix + "_" + i}
     * @return one closed {@link Path} per non-degenerate polygon, in set order
     */
    static List<Path> toPaths(PolygonSet polygonSet, String namePrefix) {
        // A null set yields an empty, mutable list rather than null.
        List<Path> result = new ArrayList<>();
        if (polygonSet == null) {
            return result;
        }
        List<Polygon> polygons = polygonSet.polygons();
        // The suffix is the index in the set, not the output position, so skipped degenerate
        // polygons leave gaps in the names.
        for (int i = 0; i < polygons.size(); i++) {
            Path path = toPath(polygons.get(i), namePrefix + "_" + i, null);
            if (path != null) {
                result.add(path);
            }
        }
        return result;
    }

    /** @return {@code p} as a {@link Point3D}, preserving it when it already is one. */
    static Point3D toLibcamPoint(Point p) {
        Objects.requireNonNull(p, "point must not be null");
        // An input that is already a Point3D is returned as is, so its z value survives; any other
        // Point gets the two-argument constructor.
        if (p instanceof Point3D p3) {
            return p3;
        }
        return new Point3D(p.x(), p.y());
    }

    /** @return the upstream {@link ca.lanrazo.polygon.offset.JoinStyle} for this module's
     *          {@link JoinStyle}. */
    static ca.lanrazo.polygon.offset.JoinStyle toLibPolygonJoin(JoinStyle style) {
        // The switch has no default, so adding a constant to this module's JoinStyle breaks
        // compilation here until it is mapped.
        return switch (style) {
            case SQUARE -> ca.lanrazo.polygon.offset.JoinStyle.SQUARE;
            case ROUND -> ca.lanrazo.polygon.offset.JoinStyle.ROUND;
            case MITER -> ca.lanrazo.polygon.offset.JoinStyle.MITER;
        };
    }

    /**
     * {@link ArcSegment} needs an arc CENTER, so a genuine arc edge must carry one with a
     * consistent radius at both endpoints. An inconsistent center is reported rather than
     * silently turning the curve into a straight line.
     *
     * @throws IllegalStateException if {@code ea} has no usable center/radius
     */
    private static Point3D requireArcCenter(Point3D start, Point3D end, EdgeArc ea) {
        if (hasConsistentRadius(start.x(), start.y(), end.x(), end.y(), ea)) {
            return toLibcamPoint(ea.center());
        }
        // Both radii are recomputed only so the exception message can show how far apart they are.
        double cx = ea.center().x(), cy = ea.center().y();
        double r1 = Math.hypot(start.x() - cx, start.y() - cy);
        double r2 = Math.hypot(end.x() - cx, end.y() - cy);
        throw new IllegalStateException(String.format(
                "Invalid arc metadata (arcs are never linearized): center=(%.4f,%.4f) start=(%.4f,%.4f) end=(%.4f,%.4f) r1=%.4f r2=%.4f",
                cx, cy, start.x(), start.y(), end.x(), end.y(), r1, r2));
    }

    /**
     * @return {@code true} when {@code ea}'s center is equidistant from both endpoints within a
     *         relative tolerance -- i.e. {@code ea} describes a genuine arc between them rather
     *         than garbage metadata. The tolerance tracks the radius so that numerical error
     *         scaling with geometry size does not break legitimate large-radius arcs.
     */
    private static boolean hasConsistentRadius(double sx, double sy, double ex, double ey, EdgeArc ea) {
        double cx = ea.center().x(), cy = ea.center().y();
        double r1 = Math.hypot(sx - cx, sy - cy);
        double r2 = Math.hypot(ex - cx, ey - cy);
        final double avgR = (r1 + r2) / 2.0;
        // Tiny radii always pass; otherwise the two radii may differ by at most 10%.
        return avgR <= 1e-4 || Math.abs(r1 - r2) <= avgR * 0.1;
    }

    /**
     * @return {@code true} when the fitted arc is sub-tolerance: its radius or chord is at most
     *         0.0001, or its sagitta (the maximum deviation from the chord) is below 0.0001.
     *         Such arcs are indistinguishable from a straight line and become {@link LineSegment}s.
     */
    private static boolean isSubToleranceArc(double sx, double sy, double ex, double ey, EdgeArc ea) {
        // Only consistent arcs can count as sub-tolerance; inconsistent ones return false so they
        // go on to requireArcCenter and throw.
        if (!hasConsistentRadius(sx, sy, ex, ey, ea)) {
            return false;
        }
        double cx = ea.center().x(), cy = ea.center().y();
        double r1 = Math.hypot(sx - cx, sy - cy);
        double r2 = Math.hypot(ex - cx, ey - cy);
        double avgR = (r1 + r2) / 2.0;
        double chordLen = Math.hypot(ex - sx, ey - sy);
        if (avgR <= 0.0001 || chordLen <= 0.0001) {
            return true;
        }
        // An arc sweeping more than half a revolution bulges by more than its radius, so it is kept.
        Arc arc = ea.toArc(new Point(sx, sy), new Point(ex, ey));
        if (arc != null && Math.abs(arc.sweepAngle()) > Math.PI) {
            return false;
        }
        // The sagitta is approximated as chord squared over 8r, which holds for shallow arcs. For
        // example, chord 2 and radius 10 give 4/80 = 0.05, which is kept as an arc.
        double sagitta = chordLen * chordLen / (8.0 * avgR);
        return sagitta < 0.0001;
    }
}
