package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Finds self-intersections within a polygon and intersections between
 * two polygons.
 *
 * <p>All methods use a brute-force O(n²) algorithm testing pairs of edges
 * for intersection. For self-intersections, adjacent edges (sharing a vertex)
 * are excluded since they always intersect at their shared endpoint.
 *
 * <p>Both straight and arc edges are supported.
 */
public final class PathIntersector {

    private PathIntersector() {}

    /**
     * Finds all self-intersections within a polygon.
     *
     * <p>A self-intersection is a point where two non-adjacent polygon
     * edges cross. Hits at endpoints shared by both edges are ignored.
     *
     * @param polygon the polygon to check
     * @return list of self-intersections, sorted by edge1 then parameter1;
     *         empty if the polygon is simple (non-self-intersecting)
     * @throws NullPointerException if polygon is null
     */
    public static List<PathIntersection> selfIntersections(Polygon polygon) {
        Objects.requireNonNull(polygon, "polygon must not be null");
        int n = polygon.size();
        if (n < 3) {
            return List.of();
        }

        List<Point> verts = polygon.vertices();
        List<EdgeArc> arcs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            arcs.add(polygon.edgeArc(i));
        }
        List<PathIntersection> result = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            // j starts at i+2 to skip the edge that shares vertex i+1 with edge i.
            for (int j = i + 2; j < n; j++) {
                // Skip the pair of edges that share the final-initial vertex
                if (i == 0 && j == n - 1) {
                    continue;
                }
                // Shared endpoints are skipped here because touching vertices of nearby edges are
                // not treated as crossings.
                findEdgeEdgeIntersections(verts, arcs, i, verts, arcs, j, true, result);
            }
        }

        result.sort(Comparator.comparingInt(PathIntersection::edgeIndex1)
                .thenComparingDouble(PathIntersection::parameter1));
        return Collections.unmodifiableList(result);
    }

    /**
     * Finds all self-intersections within a fitted path.
     *
     * @param path the fitted path to check, treated as open
     * @return list of self-intersections, sorted by edge1 then parameter1;
     *         empty if {@code size < 3} or the path is simple
     * @throws NullPointerException if path is null
     */
    public static List<PathIntersection> selfIntersections(PathFitter.FittedPath path) {
        Objects.requireNonNull(path, "path must not be null");
        int n = path.size();
        if (n < 3) return List.of();

        // Treated as open: n vertices give n-1 edges, never closing back to start
        int edgeCount = n - 1;
        List<Point> verts = path.vertices();
        List<EdgeArc> arcs = path.edgeArcs();
        List<PathIntersection> result = new ArrayList<>();

        for (int i = 0; i < edgeCount; i++) {
            for (int j = i + 2; j < edgeCount; j++) {
                // An open path has no wrap edge, so the first and last edges only touch if the
                // path returns to its start; only that pair skips shared endpoints.
                boolean skipEndpoints = (i == 0 && j == edgeCount - 1);
                findEdgeEdgeIntersections(verts, arcs, i, verts, arcs, j, skipEndpoints, result);
            }
        }

        result.sort(Comparator.comparingInt(PathIntersection::edgeIndex1)
                .thenComparingDouble(PathIntersection::parameter1));
        return Collections.unmodifiableList(result);
    }

    // --- 2-path overload ---

    /**
     * Finds all intersections between two fitted paths.
     *
     * @param path1   first fitted path; must have at least 2 vertices
     * @param path2   second fitted path; must have at least 2 vertices
     * @param closed1 whether to treat path1 as a closed loop (back to start)
     * @param closed2 whether to treat path2 as a closed loop (back to start)
     * @return list of intersections, sorted by edge1 then parameter1;
     *         empty if either path has {@code size < 2} or the paths don't cross
     * @throws NullPointerException if path1 or path2 is null
     */
    public static List<PathIntersection> intersections(
            PathFitter.FittedPath path1,
            PathFitter.FittedPath path2,
            boolean closed1,
            boolean closed2
    ) {
        Objects.requireNonNull(path1, "path1 must not be null");
        Objects.requireNonNull(path2, "path2 must not be null");
        int n1 = path1.size();
        int n2 = path2.size();
        if (n1 < 2 || n2 < 2) return List.of();

        // A closed path gets one extra edge from the last vertex back to vertex 0.
        int edges1 = closed1 ? n1 : n1 - 1;
        int edges2 = closed2 ? n2 : n2 - 1;

        List<PathIntersection> result = new ArrayList<>();
        for (int i = 0; i < edges1; i++) {
            for (int j = 0; j < edges2; j++) {
                findEdgeEdgeIntersections(path1.vertices(), path1.edgeArcs(), i,
                        path2.vertices(), path2.edgeArcs(), j,
                        false, result);
            }
        }
        result.sort(Comparator.comparingInt(PathIntersection::edgeIndex1)
                .thenComparingDouble(PathIntersection::parameter1));
        // Duplicates are removed only between neighbours after sorting, so equal points from edges
        // far apart in the sort may both remain.
        return Collections.unmodifiableList(removeDuplicates(result));
    }

    // --- 2-polygon overload ---

    /**
     * Finds all intersections between two polygons.
     *
     * @param poly1 first polygon
     * @param poly2 second polygon
     * @return list of intersections, sorted by edge1 then parameter1;
     *         empty if the polygons' axis-aligned bounding boxes do not overlap
     *         or the polygons do not intersect
     * @throws NullPointerException if poly1 or poly2 is null
     */
    public static List<PathIntersection> intersections(Polygon poly1, Polygon poly2) {
        Objects.requireNonNull(poly1, "poly1 must not be null");
        Objects.requireNonNull(poly2, "poly2 must not be null");

        // The bounding box test skips the quadratic pair loop when the polygons cannot touch.
        if (!poly1.bounds().overlaps(poly2.bounds())) {
            return List.of();
        }

        List<Point> verts1 = poly1.vertices();
        List<EdgeArc> arcs1 = new ArrayList<>(poly1.size());
        for (int i = 0; i < poly1.size(); i++) arcs1.add(poly1.edgeArc(i));
        List<Point> verts2 = poly2.vertices();
        List<EdgeArc> arcs2 = new ArrayList<>(poly2.size());
        for (int i = 0; i < poly2.size(); i++) arcs2.add(poly2.edgeArc(i));
        int n1 = poly1.size();
        int n2 = poly2.size();
        List<PathIntersection> result = new ArrayList<>();

        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n2; j++) {
                findEdgeEdgeIntersections(verts1, arcs1, i, verts2, arcs2, j, false, result);
            }
        }

        result.sort(Comparator.comparingInt(PathIntersection::edgeIndex1)
                .thenComparingDouble(PathIntersection::parameter1));
        return Collections.unmodifiableList(removeDuplicates(result));
    }

    // --- Internal helpers ---

    /**
     * Returns {@code true} if the polygon is simple (has no self-intersections
     * between non-adjacent edges).
     */
    static boolean isSimple(Polygon polygon) {
        return selfIntersections(polygon).isEmpty();
    }

    private static void findEdgeEdgeIntersections(
            List<Point> verts1, List<EdgeArc> arcs1, int i,
            List<Point> verts2, List<EdgeArc> arcs2, int j,
            boolean skipSharedEndpoints,
            List<PathIntersection> result
    ) {
        Point a1 = verts1.get(i);
        // The modulo wraps the last edge back to vertex 0; for open paths callers never pass that
        // index.
        Point a2 = verts1.get((i + 1) % verts1.size());
        Point b1 = verts2.get(j);
        Point b2 = verts2.get((j + 1) % verts2.size());

        Arc arc1 = edgeArc(arcs1, i, a1, a2);
        Arc arc2 = edgeArc(arcs2, j, b1, b2);

        List<Point> hits = computeHits(arc1, arc2, a1, a2, b1, b2);

        for (Point p : hits) {
            if (skipSharedEndpoints && isSharedEndpoint(p, a1, a2, b1, b2)) {
                continue;
            }
            double t1 = parameterOnEdge(p, arc1, a1, a2);
            double t2 = parameterOnEdge(p, arc2, b1, b2);
            result.add(new PathIntersection(p, i, t1, j, t2));
        }
    }

    private static Arc edgeArc(List<EdgeArc> arcs, int idx, Point start, Point end) {
        // Indices past the end of the marker list are treated as straight edges.
        EdgeArc ea = idx < arcs.size() ? ArcGeometry.activeArc(arcs.get(idx)) : null;
        return ea != null ? ArcGeometry.buildArc(ea, start, end) : null;
    }

    private static List<Point> computeHits(Arc arc1, Arc arc2, Point a1, Point a2, Point b1, Point b2) {
        if (arc1 != null && arc2 != null) return ArcIntersections.arcArcIntersections(arc1, arc2);
        if (arc1 != null) return ArcIntersections.arcSegmentIntersections(arc1, b1, b2);
        if (arc2 != null) return ArcIntersections.arcSegmentIntersections(arc2, a1, a2);
        return ArcIntersections.segmentSegmentIntersections(a1, a2, b1, b2);
    }

    private static boolean isSharedEndpoint(Point p, Point a1, Point a2, Point b1, Point b2) {
        return (p.approximatelyEquals(a1) || p.approximatelyEquals(a2))
                && (p.approximatelyEquals(b1) || p.approximatelyEquals(b2));
    }

    private static double parameterOnEdge(Point p, Arc arc, Point start, Point end) {
        return arc != null ? parameterOnArc(p, arc) : parameterOnSegment(p, start, end);
    }

    private static double parameterOnSegment(Point p, Point a, Point b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double lenSq = dx * dx + dy * dy;
        // Degenerate segments shorter than 1e-9 return 0 instead of dividing by a near-zero
        // length.
        if (lenSq < 1e-18) return 0.0;
        return Math.max(0.0, Math.min(1.0,
                ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy) / lenSq));
    }

    private static double parameterOnArc(Point p, Arc arc) {
        double angle = Math.atan2(p.y() - arc.center().y(), p.x() - arc.center().x());
        double fromStart;
        if (arc.sweepAngle() > 0) {
            // The angle is measured in the sweep direction so the parameter grows from start to
            // end on both clockwise and counter-clockwise arcs.
            fromStart = Arc.normalizeAngle(angle - arc.startAngle());
        } else {
            fromStart = Arc.normalizeAngle(arc.startAngle() - angle);
        }
        // Clamping to [0,1] absorbs small rounding that places a hit slightly outside the arc.
        return Math.max(0.0, Math.min(1.0, fromStart / Math.abs(arc.sweepAngle())));
    }

    private static List<PathIntersection> removeDuplicates(List<PathIntersection> list) {
        // Lists of 0 or 1 element are returned as-is; there is nothing to compare.
        if (list.size() <= 1) return list;
        List<PathIntersection> result = new ArrayList<>();
        result.add(list.getFirst());
        for (int i = 1; i < list.size(); i++) {
            PathIntersection prev = result.getLast();
            PathIntersection curr = list.get(i);
            if (!curr.point().approximatelyEquals(prev.point())) {
                result.add(curr);
            }
        }
        return result;
    }
}
