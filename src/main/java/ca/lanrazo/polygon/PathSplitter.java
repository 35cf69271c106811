package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Splits arc-aware paths at points on or near their boundary.
 *
 * <p>Two things are needed:
 * <ul>
 *   <li>{@link #splitOpen} — split a FittedPath (open curve with arcs)
 *       at a point on a given edge, preserving arc metadata</li>
 *   <li>{@link #openAt} — convert a closed polygon into an open
 *       FittedPath starting/ending at a split point, with arcs tagged</li>
 * </ul>
 */
public final class PathSplitter {

    private PathSplitter() { }

    // ── Split an existing FittedPath at a point ──────────────────────────

    /**
     * Split a FittedPath at a point on or near its boundary.
     * The split point is located on the nearest edge, and that edge's
     * arc metadata is carried over to both sub-paths.
     *
     * @param path       the source path
     * @param at         the split point (should be on or near the path)
     * @param tolerance  the snap tolerance for locating the split edge
     * @return the two sub-paths (first: start → split, second: split → end),
     *         or the unchanged path alone if no edge lies within tolerance
     */
    public static List<PathFitter.FittedPath> splitOpen(
            PathFitter.FittedPath path, Point at, double tolerance) {
        Objects.requireNonNull(path, "path must not be null");
        Objects.requireNonNull(at, "at must not be null");

        // A single vertex has no edge to search, so the path comes back whole rather than as two
        // halves.
        if (path.size() < 2) return List.of(path);

        EdgeHit hit = findClosestEdge(path.vertices(), path.edgeArcs(), at);
        // Distances are compared squared, so the tolerance is squared too; a tolerance of 0.5
        // accepts hits up to 0.25 squared units away.
        if (hit == null || hit.distanceSq > tolerance * tolerance) {
            return List.of(path);
        }

        Point splitPoint = hit.point;
        int edgeIdx = hit.edgeIndex;

        // Both subpaths keep the full original arc of the split edge;
        // linearized arcs are dropped.
        EdgeArc originalArc = path.edgeArcs().get(edgeIdx);
        // A linearized tag is not carried onto either half; only an active arc is copied, and both
        // halves get it unchanged rather than trimmed to their share of the sweep.
        EdgeArc splitArc = (originalArc != null && !originalArc.linearized()) ? originalArc : null;

        return List.of(
                firstSubPath(path, edgeIdx, splitPoint, splitArc),
                secondSubPath(path, edgeIdx, splitPoint, splitArc));
    }

    private static PathFitter.FittedPath firstSubPath(PathFitter.FittedPath path, int edgeIdx,
            Point splitPoint, EdgeArc splitArc) {
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> arcs = new ArrayList<>();

        // Vertices 0 through edgeIdx inclusive belong to the first half; the split point then ends
        // it partway along edge edgeIdx.
        for (int i = 0; i <= edgeIdx; i++) {
            verts.add(path.vertices().get(i));
            arcs.add(path.edgeArcs().get(i));
        }

        // Replace the last edge's arc with the split edge's arc
        if (splitArc != null) {
            // The last copied entry is the arc of the split edge itself, which now runs from
            // vertex edgeIdx to the split point.
            arcs.set(arcs.size() - 1, splitArc);
        }

        verts.add(splitPoint);
        // The split point is the end of the open sub-path, so its trailing entry carries no edge.
        arcs.add(null);
        padArcs(verts, arcs);
        return new PathFitter.FittedPath(verts, arcs);
    }

    private static PathFitter.FittedPath secondSubPath(PathFitter.FittedPath path, int edgeIdx,
            Point splitPoint, EdgeArc splitArc) {
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> arcs = new ArrayList<>();

        verts.add(splitPoint);
        // The first edge of the second half runs from the split point to vertex edgeIdx + 1, which
        // is the remainder of the split edge.
        arcs.add(splitArc);

        for (int i = edgeIdx + 1; i < path.size(); i++) {
            verts.add(path.vertices().get(i));
            // The bounds check lets a path whose arc list is shorter than its vertex list be read
            // without an index error; missing entries count as straight.
            arcs.add(i < path.edgeArcs().size() ? path.edgeArcs().get(i) : null);
        }

        padArcs(verts, arcs);
        return new PathFitter.FittedPath(verts, arcs);
    }

    /**
     * Keeps one arc entry per vertex so the FittedPath lists stay the same length.
     */
    private static void padArcs(List<Point> verts, List<EdgeArc> arcs) {
        while (arcs.size() < verts.size()) {
            arcs.add(null);
        }
    }

    // ── Open a closed Polygon at a point ─────────────────────────────────

    /**
     * Convert a closed polygon into an open FittedPath starting and
     * ending at a split point. The split point is located on the
     * nearest edge.
     *
     * @param polygon  the closed source polygon
     * @param at       the split point
     * @param tolerance snap tolerance
     * @return an open FittedPath from split to split, or null if no
     *         edge lies within tolerance of the point
     */
    public static PathFitter.FittedPath openAt(Polygon polygon, Point at, double tolerance) {
        Objects.requireNonNull(polygon, "polygon must not be null");
        Objects.requireNonNull(at, "at must not be null");

        List<Point> polyVerts = polygon.vertices();
        List<EdgeArc> polyArcs = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            polyArcs.add(polygon.edgeArc(i));
        }

        // Repeat the first vertex so the closing edge is searched too
        List<Point> searchVerts = new ArrayList<>(polyVerts);
        searchVerts.add(polyVerts.get(0));
        EdgeHit hit = findClosestEdge(searchVerts, polyArcs, at);
        if (hit == null || hit.distanceSq > tolerance * tolerance) return null;

        Point splitPoint = hit.point;
        int edgeIdx = hit.edgeIndex;
        int n = polygon.size();

        List<Point> verts = new ArrayList<>();
        List<EdgeArc> arcs = new ArrayList<>();

        // Start at the split point
        verts.add(splitPoint);

        // First sub-edge: from split point to the next vertex
        EdgeArc originalArc = polygon.edgeArc(edgeIdx);
        // The first sub-edge takes the active form of the split edge's arc, or null when it has
        // none.
        EdgeArc activeArc = ArcGeometry.activeArc(originalArc);
        arcs.add(activeArc);

        // Continue through all vertices from edgeIdx+1 around to edgeIdx
        // (wrapping around)
        for (int step = 0; step < n; step++) {
            // Walks n vertices starting after the split edge, so vertex edgeIdx is visited last.
            // For n = 4 and edgeIdx = 2 the order is 3, 0, 1, 2.
            int i = (edgeIdx + 1 + step) % n;
            verts.add(polyVerts.get(i));
            EdgeArc ea = ArcGeometry.activeArc(polygon.edgeArc(i));
            arcs.add(ea);
        }

        // Last sub-edge: back to the start point (close)
        verts.add(splitPoint);
        // The edge from vertex edgeIdx back to the split point is stored as straight, even when
        // the split edge was an arc.
        arcs.add(null); // closing edge has no arc

        padArcs(verts, arcs);
        return new PathFitter.FittedPath(verts, arcs);
    }

    // ── Edge projection ──────────────────────────────────────────────────

    private record EdgeHit(int edgeIndex, double parameter, Point point, double distanceSq) {}

    private static EdgeHit findClosestEdge(
            List<Point> vertices, List<EdgeArc> edgeArcs, Point query) {
        int n = vertices.size();
        // Fewer than two vertices give no edge to project onto.
        if (n < 2) return null;

        double bestDist = Double.MAX_VALUE;
        int bestEdge = -1;
        double bestParam = 0;
        Point bestPoint = null;

        for (int i = 0; i < n - 1; i++) {
            EdgeArc ea = i < edgeArcs.size() ? edgeArcs.get(i) : null;
            Projection pr = projectOntoEdge(
                    vertices.get(i), vertices.get(i + 1), ea, query);
            // The comparison is strict, so on a tie the earliest edge wins.
            if (pr.distSq < bestDist) {
                bestDist = pr.distSq;
                bestEdge = i;
                bestParam = pr.param;
                bestPoint = pr.point;
            }
        }

        // This is reached only when every distance is NaN or no smaller than Double.MAX_VALUE,
        // since any real distance replaces the initial value.
        if (bestEdge < 0) return null;
        return new EdgeHit(bestEdge, bestParam, bestPoint, bestDist);
    }

    private record Projection(double distSq, double param, Point point) {}

    private static Projection projectOntoEdge(
            Point a, Point b, EdgeArc ea, Point query) {
        EdgeArc active = ArcGeometry.activeArc(ea);
        // An edge without an active arc, or one that buildArc cannot turn into geometry, is
        // measured as a straight segment.
        Arc arc = active != null ? ArcGeometry.buildArc(active, a, b) : null;

        if (arc == null) {
            Segment seg = new Segment(a, b);
            return new Projection(
                    seg.distanceSquaredTo(query),
                    parameterOnSegment(query, a, b),
                    closestPointOnSegment(query, a, b));
        }

        Point closest = arc.closestPoint(query);

        // Angular progress of the projected point measured from the
        // arc's start angle in the sweep direction, normalized by the
        // sweep and clamped to [0, 1].
        double angle = Math.atan2(closest.y() - arc.center().y(),
                                   closest.x() - arc.center().x());
        // For a clockwise sweep the angle is measured backwards from the start, so that param
        // grows from 0 at the start toward 1 at the end in either direction.
        double fromStart = arc.sweepAngle() < 0
                ? Arc.normalizeAngle(arc.startAngle() - angle)
                : Arc.normalizeAngle(angle - arc.startAngle());
        // A zero sweep would divide by zero, so such an arc reports parameter 0.
        double param = Math.abs(arc.sweepAngle()) > 0
                ? fromStart / Math.abs(arc.sweepAngle()) : 0;
        param = Math.max(0, Math.min(1, param));

        return new Projection(
                query.distanceSquaredTo(closest), param, closest);
    }

    private static Point closestPointOnSegment(Point p, Point a, Point b) {
        double dx = b.x() - a.x(), dy = b.y() - a.y();
        double lenSq = dx * dx + dy * dy;
        // An edge shorter than about 1e-9 is treated as a single point at a.
        if (lenSq < 1e-18) return a;
        // The projection factor is clamped to [0, 1] so the result stays on the segment. For a =
        // (0,0), b = (2,0) and p = (3,1), t = 1.5 clamps to 1, giving (2,0).
        double t = ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy) / lenSq;
        t = Math.max(0, Math.min(1, t));
        return new Point(a.x() + t * dx, a.y() + t * dy);
    }

    private static double parameterOnSegment(Point p, Point a, Point b) {
        double dx = b.x() - a.x(), dy = b.y() - a.y();
        double lenSq = dx * dx + dy * dy;
        if (lenSq < 1e-18) return 0;
        return Math.max(0, Math.min(1, ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy) / lenSq));
    }
}
