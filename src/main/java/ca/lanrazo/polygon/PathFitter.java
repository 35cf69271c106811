package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Utility class for fitting polylines to polygons with arcs.
 */
public final class PathFitter {

    private PathFitter() {
    }

    /**
     * A fitted path: a list of vertices and one arc marker per edge.
     *
     * <p>Each {@code edgeArcs.get(i)} describes the edge
     * {@code vertices[i] → vertices[(i+1) % size]}.
     * A null entry means the edge is a straight line.
     *
     * @param vertices fitted vertex list
     * @param edgeArcs one arc marker per edge, null for straight edges
     */
    public record FittedPath(List<Point> vertices, List<EdgeArc> edgeArcs) {
        public FittedPath {
            Objects.requireNonNull(vertices, "vertices must not be null");
            Objects.requireNonNull(edgeArcs, "edgeArcs must not be null");
            vertices = List.copyOf(vertices);
            edgeArcs = Collections.unmodifiableList(new ArrayList<>(edgeArcs));
        }

        /**
         * Returns a polygon built from this path's vertices and per-edge arcs.
         */
        public Polygon toPolygon() {
            return new Polygon(vertices, edgeArcs);
        }

        /** Total number of vertices (points). */
        public int size() {
            return vertices.size();
        }

        /** Returns {@code true} if any edge is an arc. */
        public boolean hasArcs() {
            for (EdgeArc ea : edgeArcs) {
                if (ea != null) return true;
            }
            return false;
        }
    }

    /**
     * Fits a polyline to a polygon with arcs at the given tolerance.
     *
     * <p>The input is treated as a closed path. The output polygon contains
     * the retained input points plus any arc midpoints inserted by splitting.
     *
     * @param points  polygon vertices in order (auto-closed)
     * @param tolerance maximum allowed deviation between input and fitted result
     * @return a new polygon approximating the input
     */
    public static Polygon fitPolygon(List<Point> points, double tolerance) {
        FittedPath path = fit(points, tolerance, true);
        List<Point> verts = new ArrayList<>(path.vertices());
        List<EdgeArc> arcs = new ArrayList<>(path.edgeArcs());
        // Split the longest arc edge until there are at least 3 vertices.
        while (verts.size() < 3) {
            int splitIdx = findLongestArc(verts, arcs);
            if (splitIdx < 0) break;

            splitArcEdge(verts, arcs, splitIdx);
        }
        return new Polygon(verts, arcs);
    }

    private static int findLongestArc(List<Point> verts, List<EdgeArc> arcs) {
        int best = -1; double maxSweep = 0;
        for (int k = 0; k < arcs.size(); k++) {
            EdgeArc ea = arcs.get(k);
            // Edge k wraps to vertex 0 at the end, matching the closed-path edge convention.
            Arc arc = ea != null ? ArcGeometry.buildArc(ea, verts.get(k), verts.get((k + 1) % verts.size())) : null;
            if (arc != null && Math.abs(arc.sweepAngle()) > maxSweep) {
                maxSweep = Math.abs(arc.sweepAngle());
                best = k;
            }
        }
        return best;
    }

    private static void splitArcEdge(List<Point> verts, List<EdgeArc> arcs, int idx) {
        EdgeArc ea = arcs.get(idx);
        Arc arc = ArcGeometry.buildArc(ea, verts.get(idx), verts.get((idx + 1) % verts.size()));
        if (arc == null) return;
        double midAngle = arc.startAngle() + arc.sweepAngle() / 2.0;
        Point mid = new Point(
                arc.center().x() + arc.radius() * Math.cos(midAngle),
                arc.center().y() + arc.radius() * Math.sin(midAngle));
        // The midpoint and a copy of the same arc marker are inserted together so verts and arcs
        // keep equal sizes and index alignment.
        verts.add(idx + 1, mid);
        arcs.add(idx + 1, ea);
    }

    /**
     * Fits a path of straight segments and arcs to a set of points.
     *
     * <p>When {@code closed} is set and the first and last points coincide,
     * the duplicate endpoint is dropped and vertices at the wrap-around that
     * lie on a straight line are removed.
     *
     * @param points input points in order
     * @param tolerance maximum allowed deviation
     * @param closed whether the input should be treated as a closed path
     * @return a fitted path approximating the input
     * @throws NullPointerException if points is null
     * @throws IllegalArgumentException if tolerance is not positive
     */
    public static FittedPath fit(List<Point> points, double tolerance, boolean closed) {
        Objects.requireNonNull(points, "points must not be null");

        if (tolerance <= 0) {
            throw new IllegalArgumentException(
                    "tolerance must be > 0, got " + tolerance);
        }

        if (points.size() < 2) {
            // Inputs of 0 or 1 point come back unchanged with one null marker per vertex.
            return new FittedPath(points, Collections.nCopies(points.size(), null));
        }

        // Step 1: Remove consecutive duplicates
        List<Point> clean = removeDuplicates(points);
        if (clean.size() < 2) {
            return new FittedPath(clean, Collections.nCopies(clean.size(), null));
        }

        // Step 1b: For closed input, the first and last points may define the
        // same position. Strip the duplicate endpoint so the polyline is
        // treated as a simple open chain.
        if (closed && clean.size() > 1
                && GeometryUtil.pointsEqual(clean.get(0), clean.getLast())) {
            // subList is a view over clean, which is a new list from removeDuplicates, so no
            // caller data is exposed.
            clean = clean.subList(0, clean.size() - 1);
        }

        // Step 2: Try arc detection on the whole list (before simplification)
        List<ArcDetector.DetectedArc> arcs = ArcDetector.detect(clean, tolerance);

        // Step 3: Build HYBRID -> simplify straight gaps, keep arcs
        int n = clean.size();
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edgeArcs = new ArrayList<>();
        int pos = 0;

        for (ArcDetector.DetectedArc da : arcs) {
            if (pos < da.startIndex()) {
                addSimplifiedStraight(clean, pos, da.startIndex(), tolerance, verts, edgeArcs);
            }
            // Arc start vertex + arc marker for the edge to the next vertex
            Arc arc = da.arc();
            // The arc's end vertex is not added here; it becomes the start of the next straight
            // region or arc, because pos moves to endIndex.
            verts.add(clean.get(da.startIndex()));
            edgeArcs.add(new EdgeArc(arc.center(), arc.sweepAngle() < 0));
            pos = da.endIndex();
        }

        // This assumes detected arcs come in increasing, non-overlapping index order; pos only
        // moves forward.
        appendTrailingRegion(clean, n, pos, closed, tolerance, verts, edgeArcs);

        // Ensure edgeArcs matches verts size
        while (edgeArcs.size() < verts.size()) edgeArcs.add(null);

        return new FittedPath(verts, edgeArcs);
    }

    private static void appendTrailingRegion(List<Point> clean, int n, int pos,
                                              boolean closed, double tolerance, List<Point> verts, List<EdgeArc> edgeArcs) {
        if (pos < n - 1) {
            addSimplifiedStraight(clean, pos, n - 1, tolerance, verts, edgeArcs);
        }

        if (closed) {
            Point last = clean.get(n - 1);
            // Avoids a duplicate last vertex when a straight region or arc already ends on it.
            if (verts.isEmpty() || !GeometryUtil.pointsEqual(verts.getLast(), last)) {
                verts.add(last); edgeArcs.add(null);
            }
            cleanupWrapVertices(verts, edgeArcs, tolerance);
        } else if (pos <= n - 1) {
            verts.add(clean.get(n - 1)); edgeArcs.add(null);
        }
    }

    private static void addSimplifiedStraight(List<Point> points, int from, int to,
                                               double tolerance, List<Point> verts, List<EdgeArc> edgeArcs) {
        if (from >= to) return;
        List<Point> segment = points.subList(from, to + 1);
        List<Point> simplified = LineSimplifier.simplify(segment, tolerance);
        // The last simplified point is skipped because it is the start of the next region, which
        // adds it.
        for (int i = 0; i < simplified.size() - 1; i++) {
            verts.add(simplified.get(i)); edgeArcs.add(null);
        }
    }

    /**
     * Removes vertices at the wrap-around boundary of a closed polygon
     * if they are within tolerance of the line between their neighbors.
     */
    private static void cleanupWrapVertices(List<Point> verts, List<EdgeArc> edgeArcs, double tolerance) {
        // At least 3 vertices are always kept so a closed path keeps an area.
        while (verts.size() > 3) {
            int n = verts.size();
            boolean removedLast = isStraightWrapVertex(verts, edgeArcs, n - 1, n - 2, 0, tolerance);
            if (removedLast) { verts.remove(n - 1); edgeArcs.remove(n - 1); }

            boolean removedFirst = verts.size() > 3
                    && isStraightWrapVertex(verts, edgeArcs, 0, verts.size() - 1, 1, tolerance);
            if (removedFirst) { verts.remove(0); edgeArcs.remove(0); }

            if (!removedLast && !removedFirst) break;
        }
    }

    private static boolean isStraightWrapVertex(List<Point> verts, List<EdgeArc> edgeArcs,
                                                 int idx, int prev, int next, double tolerance) {
        // Only vertices whose incoming and outgoing edges are both straight may be removed;
        // distances are compared squared.
        return edgeArcs.get(prev) == null && edgeArcs.get(idx) == null
                && LineSimplifier.perpendicularDistanceSq(
                verts.get(idx), verts.get(prev), verts.get(next)) <= tolerance * tolerance;
    }

    private static List<Point> removeDuplicates(List<Point> points) {
        List<Point> clean = new ArrayList<>();
        // Callers pass at least 2 points, so getFirst never sees an empty list.
        clean.add(points.getFirst());
        for (int i = 1; i < points.size(); i++) {
            if (!GeometryUtil.pointsEqual(points.get(i), clean.getLast())) {
                clean.add(points.get(i));
            }
        }
        return clean;
    }
}
