package ca.lanrazo.medialaxis;

import ca.lanrazo.medialaxis.core.SegmentData;
import ca.lanrazo.medialaxis.voronoi.VoronoiCell;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Filters out edges whose two cells belong to the same arc group — artifacts
 * of arc linearization, not actual medial axis branches.
 */
final class ArcArtifactFilter {

    private final Map<Integer, Integer> segmentArcGroup;
    private final Set<Point> linearizationVertices;
    private final List<SegmentData> segments;

    ArcArtifactFilter(Map<Integer, Integer> segmentArcGroup,
            Set<Point> linearizationVertices, List<SegmentData> segments) {
        this.segmentArcGroup = segmentArcGroup;
        this.linearizationVertices = linearizationVertices;
        this.segments = segments;
    }

    List<VoronoiEdge> filter(List<VoronoiEdge> edges) {
        // With no arc groups no edge can be an artifact, so the input list is returned as is.
        if (segmentArcGroup.isEmpty()) return edges;

        List<VoronoiEdge> result = new ArrayList<>();
        for (VoronoiEdge edge : edges) {
            if (!isArcArtifact(edge)) {
                result.add(edge);
            }
        }
        return result;
    }

    /**
     * An edge is an arc artifact if both its cells belong to the same arc group.
     * Point cells only count as arc-derived when their point is a linearization vertex.
     */
    private boolean isArcArtifact(VoronoiEdge edge) {
        // Edges without a twin or a cell have no second side to compare and are kept.
        if (edge.twin() == null) return false;
        VoronoiCell cell1 = edge.cell();
        VoronoiCell cell2 = edge.twin().cell();
        if (cell1 == null || cell2 == null) return false;

        int group1 = cellArcGroup(cell1);
        int group2 = cellArcGroup(cell2);
        // Both sides must share one non-negative group; two non-arc cells both give -1 and must
        // not match.
        return group1 >= 0 && group1 == group2;
    }

    /**
     * Return the arc group of a cell, or -1 if it is not an arc-derived cell.
     */
    private int cellArcGroup(VoronoiCell cell) {
        int sourceIdx = cell.sourceIndex();
        if (cell.containsSegment()) {
            // Segment cells take their group straight from their source index.
            return segmentArcGroup.getOrDefault(sourceIdx, -1);
        }
        // A point cell inherits its segment's group only if the point is a linearization vertex,
        // so real polygon corners between arcs stay.
        int group = segmentArcGroup.getOrDefault(sourceIdx, -1);
        if (group < 0) return -1;
        Point point = resolvePointFromCell(cell, sourceIdx);
        if (point != null && isLinearizationVertex(point)) return group;
        return -1;
    }

    /**
     * Resolve the Point represented by a point-site cell.
     * Returns null if the index is out of range or the category is not an endpoint.
     */
    private Point resolvePointFromCell(VoronoiCell cell, int sourceIdx) {
        if (sourceIdx >= segments.size()) return null;
        SegmentData seg = segments.get(sourceIdx);
        int cat = cell.sourceCategory();
        // Unlike the angle filter, categories other than 1 and 2 resolve to null here, giving the
        // cell no group.
        if (cat == VoronoiCell.SOURCE_CATEGORY_SEGMENT_START_POINT) return seg.low();
        if (cat == VoronoiCell.SOURCE_CATEGORY_SEGMENT_END_POINT) return seg.high();
        return null;
    }

    private boolean isLinearizationVertex(Point point) {
        return linearizationVertices.contains(point);
    }
}
