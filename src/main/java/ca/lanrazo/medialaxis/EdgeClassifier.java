/*
 * Colors the primary edges of a Voronoi diagram by where they lie relative to a polygon with
 * holes, and finds a vertex shared by many edges inside that polygon. classify first gives every
 * edge a provisional color, then tests each finite primary twin pair once. Pairs with a vertex
 * outside the slightly enlarged bounding box become outer, pairs whose midpoint passes the
 * even-odd ray test against the outer ring and hole rings become inner, and the rest stay
 * unclassified. The same containment test is used by findCommonInteriorVertex.
 */
package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.medialaxis.voronoi.VoronoiDiagram;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;
import ca.lanrazo.medialaxis.voronoi.VoronoiVertex;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Classifies Voronoi edges as interior/exterior/infinite. */
class EdgeClassifier {

    private final List<SegmentData> outerBoundarySegments;
    /**
     * Each inner list is one hole ring; a point inside any of them counts as outside the polygon.
     */
    private final List<List<SegmentData>> holeSegmentLists;
    private final BoundingBox bounds;

    EdgeClassifier(List<SegmentData> outerBoundarySegments, List<List<SegmentData>> holeSegmentLists, BoundingBox bounds) {
        this.outerBoundarySegments = outerBoundarySegments;
        this.holeSegmentLists = holeSegmentLists;
        this.bounds = bounds;
    }

    void classify(VoronoiDiagram vd, Executor executor) {
        List<VoronoiEdge> unclassifiedPrimaryEdges = new ArrayList<>();
        for (VoronoiEdge edge : vd.edges()) {
            if (edge.isPrimary()) {
                if (edge.isInfinite()) {
                    edge.color(MedialAxis.COLOR_OUTER_PRIMARY);
                } else {
                    edge.color(MedialAxis.COLOR_UNCLASSIFIED);
                    unclassifiedPrimaryEdges.add(edge);
                }
            } else {
                edge.color(MedialAxis.COLOR_SECONDARY);
            }
        }

        // Deduplicate: keep only one edge per twin pair.
        List<VoronoiEdge> deduplicated = MedialAxis.deduplicateTwinPairs(unclassifiedPrimaryEdges);

        // Without an executor the pairs are classified on the calling thread; with one, join
        // blocks until every task finishes, so colors are final when classify returns and a
        // failing task surfaces as a CompletionException.
        if (executor == null) {
            for (VoronoiEdge edge : deduplicated) {
                classifySingleEdge(edge);
            }
        } else {
            CompletableFuture<?>[] futures = new CompletableFuture[deduplicated.size()];
            for (int i = 0; i < deduplicated.size(); i++) {
                VoronoiEdge edge = deduplicated.get(i);
                futures[i] = CompletableFuture.runAsync(() -> classifySingleEdge(edge), executor);
            }
            CompletableFuture.allOf(futures).join();
        }
    }

    private void classifySingleEdge(VoronoiEdge edge) {
        VoronoiVertex v0 = edge.vertex0();
        VoronoiVertex v1 = edge.vertex1();

        // Edges reaching past the enlarged box are rejected before any ray test, and both twins
        // get the color so either half reads the same result.
        if (!isWithinReasonableBounds(v0.x(), v0.y()) || !isWithinReasonableBounds(v1.x(), v1.y())) {
            edge.color(MedialAxis.COLOR_OUTER_PRIMARY);
            edge.twin().color(MedialAxis.COLOR_OUTER_PRIMARY);
            return;
        }

        // The midpoint stands in for the whole edge; an edge whose midpoint tests outside keeps
        // COLOR_UNCLASSIFIED.
        double testX = (v0.x() + v1.x()) / 2.0;
        double testY = (v0.y() + v1.y()) / 2.0;
        // Mark both twins interior when the midpoint is inside the polygon.
        if (isPointInsidePolygon(testX, testY)) {
            edge.color(MedialAxis.COLOR_INNER_PRIMARY);
            edge.twin().color(MedialAxis.COLOR_INNER_PRIMARY);
        }
    }

    /**
     * Tests if a point is inside the polygon (not in any hole).
     * Uses ray-casting algorithm: shoot ray from point, count intersections.
     */
    boolean isPointInsidePolygon(double x, double y) {
        if (!isPointInsideRing(x, y, outerBoundarySegments)) {
            return false;
        }
        for (List<SegmentData> holeSegments : holeSegmentLists) {
            // If point is inside a hole, it's NOT inside the polygon
            if (isPointInsideRing(x, y, holeSegments)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPointInsideRing(double x, double y, List<SegmentData> ringSegments) {
        boolean inside = false;

        for (SegmentData segment : ringSegments) {
            double x1 = segment.low().x();
            double y1 = segment.low().y();
            double x2 = segment.high().x();
            double y2 = segment.high().y();

            // The tolerance scales with the largest y magnitude involved, floored at
            // EPSILON_FLOOR, so coordinates far from the origin get a proportionally wider band.
            double charScale = Math.max(Math.abs(y1), Math.max(Math.abs(y2), Math.abs(y)));
            double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);

            // A segment counts only when one endpoint is more than eps above the ray and the other
            // is not, so y1 never equals y2 in the division below, and a vertex lying on the ray
            // is treated as below it by both of its segments.
            if (((y1 - y) > eps) != ((y2 - y) > eps)) {
                // Toggles when the crossing lies more than eps to the right of the point; e.g.
                // point (0,0) with segment (1,-1)-(1,1) crosses at x = 1, so inside flips.
                if ((x2 - x1) * (y - y1) / (y2 - y1) + x1 - x > eps) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    private boolean isWithinReasonableBounds(double x, double y) {
        // Null bounds reject every vertex, so every finite primary edge becomes outer.
        if (bounds == null) return false;
        double width = bounds.maxX() - bounds.minX();
        double height = bounds.maxY() - bounds.minY();
        // The margin is 1% of the larger side: a 100 by 50 box is enlarged by 1.
        double margin = Math.max(width, height) * 0.01;
        var check = bounds.expand(margin);
        return check.contains(new Point(x, y));
    }

    /**
     * Finds a common interior vertex among multiple edges.
     * Returns the vertex that appears most frequently and is inside the polygon.
     */
    VoronoiVertex findCommonInteriorVertex(List<VoronoiEdge> edges) {
        if (edges.isEmpty()) return null;

        Map<VoronoiVertex, Integer> vertexCounts = new HashMap<>();
        for (VoronoiEdge edge : edges) {
            if (edge.vertex0() != null) {
                vertexCounts.merge(edge.vertex0(), 1, Integer::sum);
            }
            if (edge.vertex1() != null) {
                vertexCounts.merge(edge.vertex1(), 1, Integer::sum);
            }
        }

        VoronoiVertex bestVertex = null;
        int bestCount = 0;
        for (var entry : vertexCounts.entrySet()) {
            VoronoiVertex v = entry.getKey();
            int count = entry.getValue();
            // Only a count above the current best triggers the containment test, so ties keep
            // whichever vertex the hash map yields first.
            if (count > bestCount && isPointInsidePolygon(v.x(), v.y())) {
                bestVertex = v;
                bestCount = count;
            }
        }

        // Require the vertex to appear in at least half of the edges
        if (bestVertex != null && bestCount >= edges.size() / 2) {
            return bestVertex;
        }
        return null;
    }
}
