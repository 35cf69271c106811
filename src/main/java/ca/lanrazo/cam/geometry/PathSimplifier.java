package ca.lanrazo.cam.geometry;

import ca.lanrazo.cam.geometry.validation.PathValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates and simplifies incoming paths for toolpath generation: removes
 * zero-length segments, bridges gaps, closes closed paths and collapses
 * collinear line segments.
 * <p>
 * Only {@link BasePath} instances are processed; other {@link Path}s are
 * passed through unchanged.
 */
final class PathSimplifier {
    private static final Logger LOG = LoggerFactory.getLogger(PathSimplifier.class);

    private PathSimplifier() {}

    /**
     * Validates and fixes paths:
     * - Drops paths left empty after removing zero-length segments
     * - Bridges gaps between segments and, for closed paths, reconnects the end to the start
     * - Detects self-intersections (logs at debug level, doesn't fix automatically)
     */
    static TreeSet<Path> simplify(SortedSet<Path> paths) {
        // Only BasePath instances are cleaned and simplified; every other Path is added unchanged.
        TreeSet<Path> result = new TreeSet<>();
        for (Path path : paths) {
            if (path instanceof BasePath basePath) {
                // validateAndFix returns zero or one path, so a path that is empty after cleaning
                // is left out of the result.
                for (BasePath fixed : validateAndFix(basePath)) {
                    result.add(PathSegmentSimplifier.simplify(fixed));
                }
            } else {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * Cleans a single path. The result is only rebuilt when the segments
     * changed; otherwise the original path is returned.
     */
    private static List<BasePath> validateAndFix(BasePath path) {
        List<PathSegment> cleaned = removeZeroLengthSegments(path.getSegments());

        // bridgeGaps reads the first element, so an empty list must return before reaching it.
        if (cleaned.isEmpty()) return List.of();

        List<PathSegment> connected = bridgeGaps(cleaned);
        // Gaps are bridged before closing so the last segment's start is already final when its
        // end is moved.
        if (path.isClosed()) closeLastToFirst(connected);

        List<PathSegment> collapsed = collapseCollinearLineSegments(connected, path.isClosed());
        // The check compares the segments themselves, so a path whose segments were re-anchored
        // without changing the count is still rebuilt.
        boolean changed = !collapsed.equals(path.getSegments());
        BasePath cleanedPath = changed ? path.withSegments(collapsed) : path;

        // A self-intersection is only logged; the path is still returned.
        if (PathValidator.isSelfIntersecting(cleanedPath)) {
            LOG.debug("Path '{}' is self-intersecting", path.getName());
        }

        return List.of(cleanedPath);
    }

    private static List<PathSegment> removeZeroLengthSegments(List<PathSegment> segments) {
        if (segments == null || segments.isEmpty()) return List.of();

        List<PathSegment> cleaned = new ArrayList<>(segments.size());
        for (PathSegment seg : segments) {
            // Segments shorter than 0.0001 are dropped; the same threshold decides gaps and
            // closure below.
            if (seg.start().distance(seg.end()) > 0.0001) {
                cleaned.add(seg);
            }
        }
        return cleaned;
    }

    /**
     * Bridges gaps between consecutive segments by re-anchoring each segment's
     * start point to the previous segment's end when they're not coincident
     */
    private static List<PathSegment> bridgeGaps(List<PathSegment> cleaned) {
        List<PathSegment> connected = new ArrayList<>(cleaned.size());
        connected.add(cleaned.get(0));

        for (int i = 1; i < cleaned.size(); i++) {
            PathSegment prev = connected.get(connected.size() - 1);
            PathSegment curr = cleaned.get(i);
            // The current segment's start moves onto the previous end, so any gap is absorbed into
            // the later segment.
            if (prev.end().distance(curr.start()) > 0.0001) {
                connected.add(reanchorStart(curr, prev.end()));
            } else {
                connected.add(curr);
            }
        }
        return connected;
    }

    /**
     * For closed paths, if the last segment doesn't connect back to the first,
     * re-anchors the last segment's end to the first segment's start.
     */
    private static void closeLastToFirst(List<PathSegment> connected) {
        // A lone segment is never re-anchored to close on itself.
        if (connected.size() <= 1) return;
        PathSegment last = connected.get(connected.size() - 1);
        Point3D firstStart = connected.get(0).start();
        if (last.end().distance(firstStart) > 0.0001) {
            connected.set(connected.size() - 1, reanchorEnd(last, firstStart));
        }
    }

    /**
     * Builds a new segment with its start point replaced while keeping everything else the same
     */
    private static PathSegment reanchorStart(PathSegment seg, Point3D newStart) {
        if (seg instanceof ArcSegment arc) {
            // Moving an arc's start while keeping its center can leave the two endpoints at
            // different radii.
            return new ArcSegment(newStart, arc.end(), arc.getCenter(), arc.isClockwise());
        }
        return new LineSegment(newStart, seg.end());
    }

    /**
     * Builds a new segment with its end point replaced while keeping everything else the same
     */
    private static PathSegment reanchorEnd(PathSegment seg, Point3D newEnd) {
        if (seg instanceof ArcSegment arc) {
            return new ArcSegment(arc.start(), newEnd, arc.getCenter(), arc.isClockwise());
        } else {
            return new LineSegment(seg.start(), newEnd);
        }
    }

    /**
     * Collapses consecutive pairs of {@link LineSegment}s that lie on the same
     * straight line and share the same direction. Collinearity is checked in
     * the XY-plane only.
     *
     * <p>For closed paths, also merges the last line with the first if both are
     * collinear with the same direction through the closure point. Arc segments
     * are never merged.
     */
    private static List<PathSegment> collapseCollinearLineSegments(List<PathSegment> segments, boolean closed) {
        if (segments.size() < 2) return segments;

        List<PathSegment> result = new ArrayList<>(segments.size());
        for (PathSegment seg : segments) {
            // Merging into the last result element lets runs of three or more lines collapse into
            // one line.
            if (!result.isEmpty()
                    && result.get(result.size() - 1) instanceof LineSegment prev
                    && seg instanceof LineSegment curr
                    && isCollinearForward(prev.start(), prev.end(), curr.end())) {
                result.set(result.size() - 1, new LineSegment(prev.start(), curr.end()));
            } else {
                result.add(seg);
            }
        }
        // Merging the last line into the first keeps the first segment's end, so the closed path
        // still has one continuous loop.
        if (closed && result.size() >= 2) {
            PathSegment last = result.get(result.size() - 1);
            PathSegment first = result.get(0);
            if (last instanceof LineSegment lastLine && first instanceof LineSegment firstLine
                    && isCollinearForward(lastLine.start(), lastLine.end(), firstLine.end())) {
                result.set(0, new LineSegment(lastLine.start(), firstLine.end()));
                result.remove(result.size() - 1);
            }
        }
        return result;
    }

    /**
     * {@code true} if A, B, C are collinear AND B to C does not fold back
     * relative to A to B. XY-plane only; Z is ignored.
     */
    private static boolean isCollinearForward(Point3D a, Point3D mid, Point3D c) {
        double abx = mid.x() - a.x();
        double aby = mid.y() - a.y();
        double bcx = c.x() - mid.x();
        double bcy = c.y() - mid.y();
        double cross = abx * bcy - aby * bcx;
        // The cross product scales with both lengths, so the 0.0001 limit is stricter for short
        // segments than for long ones.
        if (Math.abs(cross) > 0.0001) return false;
        // Same direction: dot product must be non-negative
        return (abx * bcx + aby * bcy) >= 0.0;
    }
}
