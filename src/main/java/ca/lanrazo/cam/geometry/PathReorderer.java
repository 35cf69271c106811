package ca.lanrazo.cam.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorders a closed {@link BasePath} so the supplied {@link PathPoint} becomes
 * the new start/end. The original path is left unmodified.
 *
 * <p>When the chosen point lands strictly inside a segment (rather than at a
 * vertex), that segment is split into two pieces so both adjacent boundaries
 * get the chosen point as an endpoint.
 *
 * <p>The new path's name is the original name with a {@code _reordered} suffix.
 *
 * <p>Package-private.
 */
final class PathReorderer {

    private PathReorderer() {}

    /**
     * Returns a new reordered path. Throws {@link IllegalArgumentException}
     * if {@code path} is not closed (open paths have no seam to move).
     * A path without segments is returned unchanged.
     *
     * @param path       the closed path to reorder
     * @param startPoint the new start/end {@link PathPoint}; evaluated via
     *                   {@link PathPoint#getPoint(Path)}
     * @return          a new closed path with {@code startPoint} as its first
     *                  and last vertex
     */
    static Path reorder(BasePath path, PathPoint startPoint) {
        if (!path.isClosed()) {
            throw new IllegalArgumentException("Can only reorder closed paths");
        }

        List<PathSegment> segments = path.getSegments();
        if (segments.isEmpty()) {
            // Returns the same instance rather than a renamed copy, unlike every other outcome.
            return path;
        }

        int startSegIndex = startPoint.getSegmentIndex();
        // Throws if the segment index is out of range for this path.
        Point3D startPt = startPoint.getPoint(path);

        // Decide whether to split the segment containing the start point, or
        // align to an existing boundary (within a 0.0001 tolerance).
        PathSegment firstSeg = segments.get(startSegIndex);
        // A point within 0.0001 of a vertex is snapped to it, so no near-zero segment is created
        // by a split.
        boolean atStart = startPt.distance(firstSeg.start()) <= 0.0001;
        boolean atEnd = startPt.distance(firstSeg.end()) <= 0.0001;
        boolean splitFirst = !atStart && !atEnd;

        List<PathSegment> newSegments = new ArrayList<>();

        // Output order is head piece, then following segments, then earlier ones with wraparound,
        // then tail piece; changing it breaks continuity.
        emitFirstSegmentHead(newSegments, firstSeg, startPt, splitFirst, atStart);

        // When the point is at the first segment's end, neither branch adds it at the head; this
        // loop starts right after it.
        for (int i = startSegIndex + 1; i < segments.size(); i++) {
            newSegments.add(segments.get(i));
        }
        for (int i = 0; i < startSegIndex; i++) {
            newSegments.add(segments.get(i));
        }

        // With atStart the whole segment was already added at the head, so nothing is added here.
        emitFirstSegmentTail(newSegments, firstSeg, startPt, splitFirst, atEnd);

        // Closed-path invariant: the last segment's end must equal the start
        // point. If neither the split nor an existing end-aligned boundary
        // already produced that connection, append a bridge line explicitly.
        closeLoopTo(newSegments, startPt);

        String newName = path.getName() + "_reordered";
        return new BasePath(newName, newSegments, true, path.getAttributes());
    }

    /**
     * Emit the part of the original first segment from the chosen point to
     * its end when the chosen point lands strictly inside that segment.
     * When the chosen point is at the original segment's start vertex we
     * emit the segment as-is (no split needed).
     */
    private static void emitFirstSegmentHead(List<PathSegment> newSegments,
                                             PathSegment firstSeg,
                                             Point3D startPt,
                                             boolean splitFirst,
                                             boolean atStart) {
        if (splitFirst) {
            newSegments.add(splitSegment(firstSeg, startPt, false));
        } else if (atStart) {
            newSegments.add(firstSeg);
        }
    }

    /**
     * Mirror of {@link #emitFirstSegmentHead}: appends the piece of the first
     * segment from its start to the chosen point when we split, or the whole
     * first segment when its end already lies on the chosen startPoint.
     */
    private static void emitFirstSegmentTail(List<PathSegment> newSegments,
                                             PathSegment firstSeg,
                                             Point3D startPt,
                                             boolean splitFirst,
                                             boolean atEnd) {
        if (splitFirst) {
            newSegments.add(splitSegment(firstSeg, startPt, true));
        } else if (atEnd) {
            newSegments.add(firstSeg);
        }
    }

    private static void closeLoopTo(List<PathSegment> newSegments, Point3D startPt) {
        if (newSegments.isEmpty()) return;
        PathSegment lastSeg = newSegments.get(newSegments.size() - 1);
        if (lastSeg.end().distance(startPt) > 0.0001) {
            // A bridge line is added only when the gap exceeds 0.0001, which keeps the result
            // closed even if upstream segments leave small gaps.
            newSegments.add(new LineSegment(lastSeg.end(), startPt));
        }
    }

    /**
     * Split a path segment at the given point, returning either the first or
     * second half. Arcs keep their center and winding; other segment types
     * become a {@link LineSegment} between the relevant endpoint and
     * {@code splitPoint}.
     */
    private static PathSegment splitSegment(PathSegment seg, Point3D splitPoint, boolean firstHalf) {
        if (seg instanceof ArcSegment arc) {
            if (firstHalf) {
                // The split point is assumed to lie on the arc; it is not projected onto it, so
                // the radius at each end may differ slightly.
                return new ArcSegment(arc.start(), splitPoint, arc.getCenter(), arc.isClockwise());
            } else {
                return new ArcSegment(splitPoint, arc.end(), arc.getCenter(), arc.isClockwise());
            }
        } else {
            if (firstHalf) {
                // Any segment that is not an arc becomes a straight line, so curved types other
                // than arcs lose their shape at the split.
                return new LineSegment(seg.start(), splitPoint);
            } else {
                return new LineSegment(splitPoint, seg.end());
            }
        }
    }
}
