/*
 * Reorders whole paths to shorten travel between them. Each non-empty path is reduced to a chord
 * from its first segment's start to its last segment's end, and SegmentSpatialIndex walks those
 * chords by nearest neighbour from the origin. Paths the walk flags as reversed are replaced by
 * their reverse, and paths without segments keep their relative order at the end.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

final class NearestNeighborPathOrderer {

    private NearestNeighborPathOrderer() {
    }

    static List<Path> order(List<Path> paths) {
        // Zero or one path comes back as a new list in the same order.
        if (paths.size() <= 1) {
            return new ArrayList<>(paths);
        }

        List<LineSegment> endpoints = new ArrayList<>(paths.size());
        List<Path> orderable = new ArrayList<>(paths.size());
        List<Path> ordered = new ArrayList<>(paths.size());
        for (Path path : paths) {
            List<PathSegment> segments = path.getSegments();
            if (segments.isEmpty()) {
                ordered.add(path);
                continue;
            }
            Point3D start = segments.get(0).start();
            Point3D end = segments.get(segments.size() - 1).end();
            endpoints.add(new LineSegment(start, end));
        }

        // Built with the same skip rule as endpoints, so index i in the walk refers to
        // orderable.get(i).
        for (Path path : paths) {
            if (!path.getSegments().isEmpty()) {
                orderable.add(path);
            }
        }

        // Empty paths are appended after the nearest-neighbour walk
        List<SegmentSpatialIndex.OrderedSegment> walk =
            SegmentSpatialIndex.orderByNearestNeighbor(new Point3D(0, 0, 0), endpoints);
        List<Path> result = new ArrayList<>(paths.size());
        for (SegmentSpatialIndex.OrderedSegment step : walk) {
            Path next = step.reversed() ? orderable.get(step.index()).reverse() : orderable.get(step.index());
            result.add(next);
        }
        result.addAll(ordered);
        return result;
    }

}
