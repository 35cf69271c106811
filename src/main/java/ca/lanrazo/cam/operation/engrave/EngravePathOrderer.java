/*
 * Orders engraving paths greedily by nearest neighbour. order repeatedly asks findNearest for the
 * remaining path whose start or end lies closest in XY to the cursor, appends that path (reversed
 * when its end was closer), and moves the cursor to the end of the appended path's last segment.
 * Paths without segments are never picked and are left out of the result.
 */
package ca.lanrazo.cam.operation.engrave;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Nearest-neighbour ordering of engraving paths, starting from a given point. The remaining-work
 * loop; the winning-candidate pick is a named record built by one helper. Pure CAM; stateless
 * package-private statics.
 */
final class EngravePathOrderer {

    private EngravePathOrderer() {
    }

    static List<Path> order(List<Path> paths, Point3D startPosition) {
        if (paths.isEmpty()) {
            return new ArrayList<>();
        }
        List<Path> remaining = new ArrayList<>(paths);
        List<Path> ordered = new ArrayList<>();
        Point3D currentPos = startPosition;
        while (!remaining.isEmpty()) {
            // A null pick means every remaining path has no segments, so the loop stops and those
            // paths are dropped.
            Pick pick = findNearest(remaining, currentPos);
            if (pick.path() == null) {
                break;
            }
            remaining.remove(pick.path());
            Path pathToAdd = pick.reverse() ? pick.path().reverse() : pick.path();
            ordered.add(pathToAdd);
            List<PathSegment> segments = pathToAdd.getSegments();
            if (!segments.isEmpty()) {
                currentPos = segments.get(segments.size() - 1).end();
            }
        }
        return ordered;
    }

    /** The nearest remaining path to the cursor and whether traversing it means entering reversed. */
    private record Pick(@Nullable Path path, boolean reverse) {
    }

    private static Pick findNearest(List<Path> remaining, Point3D currentPos) {
        Path bestPath = null;
        boolean shouldReverse = false;
        double bestDistance = Double.MAX_VALUE;
        for (Path path : remaining) {
            List<PathSegment> segments = path.getSegments();
            if (segments.isEmpty()) continue;
            Point3D pathStart = segments.get(0).start();
            Point3D pathEnd = segments.get(segments.size() - 1).end();
            double distToStart = distance2D(currentPos, pathStart);
            double distToEnd = distance2D(currentPos, pathEnd);
            // Strict comparisons keep the earliest candidate on ties, and a path's start beats its
            // own end at equal distance. For example, a cursor at (0,0) and a path from (10,0) to
            // (1,0) give distances of 10 and 1, so that path is picked reversed.
            if (distToStart < bestDistance) {
                bestDistance = distToStart;
                bestPath = path;
                shouldReverse = false;
            }
            if (distToEnd < bestDistance) {
                bestDistance = distToEnd;
                bestPath = path;
                shouldReverse = true;
            }
        }
        return new Pick(bestPath, shouldReverse);
    }

    /**
     * Z is ignored, so the distance from (0,0,5) to (3,4,0) is 5.
     */
    private static double distance2D(Point3D a, Point3D b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
