package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.medialaxis.voronoi.VoronoiCell;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Consolidates vertex-angle computation (segment construction, angle-at-vertex
 * math) and angle-based filtering of medial axis edges.
 */
class AngleFilter {

    /**
     * Segments indexed by a Voronoi cell's source index; that index must address this list for
     * cell lookups to resolve.
     */
    private final List<SegmentData> segments;
    private final Map<Point, Double> vertexAngles;

    AngleFilter(List<SegmentData> segments, Set<Point> convexVertices) {
        this.segments = segments;
        this.vertexAngles = buildVertexAngles(segments, convexVertices);
    }

    /**
     * Precompute interior angles at convex polygon vertices.
     * Only convex vertices qualify for the angle test.
     */
    private Map<Point, Double> buildVertexAngles(List<SegmentData> segs, Set<Point> convexVertices) {
        // A vertex shared by exactly two segments is an ordinary polygon corner; other counts get
        // no angle.
        Map<Point, List<SegmentData>> pointToSegments = new HashMap<>();
        for (SegmentData seg : segs) {
            pointToSegments.computeIfAbsent(seg.low(), k -> new ArrayList<>()).add(seg);
            pointToSegments.computeIfAbsent(seg.high(), k -> new ArrayList<>()).add(seg);
        }

        Map<Point, Double> angles = new HashMap<>();
        for (var entry : pointToSegments.entrySet()) {
            List<SegmentData> incident = entry.getValue();
            // Vertices touched by one segment, or by three or more, are skipped, so lookups for
            // them return null.
            if (incident.size() == 2) {
                Point vertex = entry.getKey();
                // Only convex vertices qualify
                if (!convexVertices.contains(vertex)) continue;

                SegmentData s1 = incident.get(0);
                SegmentData s2 = incident.get(1);
                // Take the far endpoint of each segment so both vectors start at the vertex.
                Point p1 = s1.low().equals(vertex) ? s1.high() : s1.low();
                Point p2 = s2.low().equals(vertex) ? s2.high() : s2.low();
                angles.put(vertex, angleAtVertex(p1, vertex, p2));
            }
        }
        return angles;
    }

    /**
     * Angle filtering: remove edges whose cell angle exceeds the filtering angle.
     */
    List<VoronoiEdge> filter(List<VoronoiEdge> edges, double filteringAngle) {
        List<VoronoiEdge> filtered = new ArrayList<>();
        for (VoronoiEdge edge : edges) {
            Double angle = getCellsAngle(edge);
            // A null angle means the test does not apply, so such edges are kept rather than
            // dropped.
            if (angle == null || angle <= filteringAngle) {
                filtered.add(edge);
            }
        }
        return filtered;
    }

    /**
     * Get the angle between the two cells of a Voronoi edge.
     * For segment-segment parabolic bisectors, computes the interior angle at the shared vertex.
     * For edges with a point cell, looks up the precomputed polygon vertex angle.
     * Returns null if check is not applicable.
     */
    Double getCellsAngle(VoronoiEdge edge) {
        VoronoiCell cell1 = edge.cell();
        VoronoiCell cell2 = edge.twin().cell();

        // If either side is a point site, use the vertex angle; when both sides have one, the
        // larger wins.
        if (cell1.containsPoint() || cell2.containsPoint()) {
            Double a1 = lookupVertexAngle(cell1);
            Double a2 = lookupVertexAngle(cell2);
            if (a1 == null) return a2;
            if (a2 == null) return a1;
            return Math.max(a1, a2);
        }

        // Both cells are segments (parabolic bisector edge).
        int idx1 = cell1.sourceIndex();
        int idx2 = cell2.sourceIndex();
        // An out-of-range source index falls through to null instead of throwing.
        if (idx1 < segments.size() && idx2 < segments.size()) {
            SegmentData segment1 = segments.get(idx1);
            SegmentData segment2 = segments.get(idx2);

            // Try all four endpoint pairings to find the shared vertex, then measure between the
            // two far endpoints.
            if (segment1.low().equals(segment2.low())) {
                return angleAtVertex(segment1.high(), segment1.low(), segment2.high());
            }
            if (segment1.high().equals(segment2.low())) {
                return angleAtVertex(segment1.low(), segment1.high(), segment2.high());
            }
            if (segment1.low().equals(segment2.high())) {
                return angleAtVertex(segment1.high(), segment1.low(), segment2.low());
            }
            if (segment1.high().equals(segment2.high())) {
                return angleAtVertex(segment1.low(), segment1.high(), segment2.low());
            }
        }
        return null;  // Non-adjacent segments — check not applicable
    }

    /**
     * Look up the precomputed interior angle for a point-type cell
     * by retrieving the polygon vertex from the source segment.
     */
    private Double lookupVertexAngle(VoronoiCell cell) {
        if (!cell.containsPoint()) return null;
        Point v = retrievePoint(cell);
        if (v == null) return null;
        return vertexAngles.get(v);
    }

    /**
     * Retrieve the Point a point-type Voronoi cell represents.
     * Category 2 returns the high endpoint of the source segment;
     * any other category returns the low endpoint.
     * Returns null for segment cells or an out-of-range source index.
     */
    Point retrievePoint(VoronoiCell cell) {
        if (!cell.containsPoint()) {
            return null;
        }

        int idx = cell.sourceIndex();
        int category = cell.sourceCategory();

        // Out-of-range indices yield null so callers treat the check as not applicable.
        if (idx >= segments.size()) return null;
        SegmentData segment = segments.get(idx);

        // Categories other than 1 and 2 fall back to the low endpoint, the same as category 1.
        if (category == VoronoiCell.SOURCE_CATEGORY_SEGMENT_START_POINT) {
            return segment.low();
        } else if (category == VoronoiCell.SOURCE_CATEGORY_SEGMENT_END_POINT) {
            return segment.high();
        } else {
            return segment.low();
        }
    }

    /**
     * Returns the angle at pt2 between pt1 and pt3 in radians, in [0, pi]; a right angle gives
     * about 1.5708.
     */
    private double angleAtVertex(Point pt1, Point pt2, Point pt3) {
        double v1x = pt1.x() - pt2.x();
        double v1y = pt1.y() - pt2.y();
        double v2x = pt3.x() - pt2.x();
        double v2y = pt3.y() - pt2.y();

        double dot = v1x * v2x + v1y * v2y;
        double len1 = Math.sqrt(v1x * v1x + v1y * v1y);
        double len2 = Math.sqrt(v2x * v2x + v2y * v2y);

        // Degenerate vertex: coincident points produce zero-length edges
        double charScale = Math.max(Math.max(Math.abs(v1x), Math.abs(v1y)),
                                     Math.max(Math.abs(v2x), Math.abs(v2y)));
        // Relative tolerance: with coordinates near 1000, eps is 1e-7; the 1e-30 floor keeps eps
        // positive near the origin.
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);
        if (len1 < eps || len2 < eps) return 0;

        double cosAngle = dot / (len1 * len2);
        // Rounding can push the ratio slightly past plus or minus one, and acos would then return
        // NaN.
        cosAngle = Math.max(-1.0, Math.min(1.0, cosAngle));

        return Math.acos(cosAngle);
    }
}
