/*
 * Builds waypoints for travel in segment order, from a start PathPoint to an end PathPoint, and
 * appends them to the caller's list through WaypointCollector helpers. A travel that stays ahead
 * on one segment becomes a single move. Otherwise addFirstPartial emits the rest of the start
 * segment, and walkSegments adds whole segments, stepping modulo the segment count, plus a partial
 * move on the end segment. The endpoint is then appended with the total forward travel, and every
 * move passes true as the direction flag.
 */
package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;

import java.util.List;

/**
 * Collects waypoints by traversing path segments forward.
 */
final class ForwardWaypointCollector {

    private ForwardWaypointCollector() {
    }

    static void collect(List<WaypointCollector.Waypoint> waypoints, List<PathSegment> segments,
                        double[] segmentEndDistances, PathPoint startPP, PathPoint endPP,
                        double startDistance, double endDistance, double pathLength, Path path) {
        // Wrapping means a closed path whose end lies behind the start, so the travel crosses the
        // path start.
        boolean wrapsAround = endDistance < startDistance && path.isClosed();
        int startSegIdx = startPP.getSegmentIndex();
        double[] segmentStartDistances = WaypointCollector.segmentStartDistances(segments, segmentEndDistances);
        double startParam = startPP.getSegmentParameter();
        int endSegIdx = endPP.getSegmentIndex();

        // This branch returns before the endpoint append that the multi-segment route performs.
        if (!wrapsAround && endSegIdx == startSegIdx && endDistance > startDistance) {
            PathSegment seg = segments.get(startSegIdx);
            double endParam = endPP.getSegmentParameter();
            WaypointCollector.addSegmentMove(waypoints, seg, startParam, endParam, 0,
                    endDistance - startDistance, true);
            return;
        }

        addFirstPartial(waypoints, segments, segmentEndDistances, startSegIdx, startParam,
                startDistance, endDistance, wrapsAround, pathLength);
        walkSegments(waypoints, segments, segmentStartDistances, segmentEndDistances,
                startSegIdx, endSegIdx, endPP, startDistance, endDistance, wrapsAround, pathLength);

        // Example: with length 100, wrapping from 90 to 10 gives (100 - 90) + 10 = 20.
        double totalTravel = wrapsAround
                ? (pathLength - startDistance) + endDistance
                : endDistance - startDistance;
        WaypointCollector.appendEndpoint(waypoints, endPP, path, totalTravel);
    }

    private static void addFirstPartial(List<WaypointCollector.Waypoint> waypoints,
                                        List<PathSegment> segments, double[] segmentEndDistances,
                                        int startSegIdx, double startParam,
                                        double startDistance, double endDistance,
                                        boolean wrapsAround, double pathLength) {
        // A parameter of 1 or more puts the start at the segment's end, so there is no partial
        // move to emit.
        if (startParam >= 1.0) {
            return;
        }
        PathSegment seg = segments.get(startSegIdx);
        double segEndDist = segmentEndDistances[startSegIdx];
        // Emits the rest of the start segment only when WaypointCollector.isDistanceInRange
        // accepts the segment's end distance; the move runs from startParam to 1 with an offset of
        // 0.
        if (WaypointCollector.isDistanceInRange(segEndDist, startDistance, endDistance, wrapsAround, pathLength)) {
            double partialLength = segEndDist - startDistance;
            WaypointCollector.addSegmentMove(waypoints, seg, startParam, 1.0, 0, partialLength, true);
        }
    }

    private static void walkSegments(List<WaypointCollector.Waypoint> waypoints,
                                     List<PathSegment> segments, double[] segmentStartDistances,
                                     double[] segmentEndDistances, int startSegIdx, int endSegIdx,
                                     PathPoint endPP, double startDistance, double endDistance,
                                     boolean wrapsAround, double pathLength) {
        int numSegments = segments.size();
        int currentIdx = (startSegIdx + 1) % numSegments;
        int loopCount = 0;
        // Caps the walk at one pass over every segment plus one, so the modular index cannot cycle
        // forever.
        int maxLoops = numSegments + 1;

        while (loopCount < maxLoops) {
            double segStartDist = segmentStartDistances[currentIdx];
            double segEndDist = segmentEndDistances[currentIdx];
            PathSegment seg = segments.get(currentIdx);

            // This is the offset of the segment start from the travel start, and it is later
            // passed as the move's offset.
            double distToSegStart = distanceToSegStart(segStartDist, startDistance, pathLength);

            if (reachedEnd(waypoints, seg, currentIdx, endSegIdx, endPP, segEndDist,
                    endDistance, wrapsAround, distToSegStart)) {
                break;
            }

            WaypointCollector.addSegmentMove(waypoints, seg, 0, 1.0, distToSegStart, seg.getLength(), true);
            currentIdx = (currentIdx + 1) % numSegments;
            loopCount++;

            if (shouldStop(currentIdx, endSegIdx, numSegments, wrapsAround)) {
                break;
            }
        }
    }

    private static double distanceToSegStart(double segStartDist, double startDistance, double pathLength) {
        // Segments behind the start are reached by wrapping: with length 100, start 90 and a
        // segment start of 5, this gives 100 - 90 + 5 = 15.
        return segStartDist >= startDistance
                ? segStartDist - startDistance
                : pathLength - startDistance + segStartDist;
    }

    private static boolean reachedEnd(List<WaypointCollector.Waypoint> waypoints, PathSegment seg,
                                      int currentIdx, int endSegIdx, PathPoint endPP,
                                      double segEndDist, double endDistance, boolean wrapsAround,
                                      double distToSegStart) {
        // Without wrapping, the first segment whose end reaches endDistance stops the walk, with a
        // partial move only if it is the end segment. With wrapping, distances are not compared,
        // and only reaching the end segment index stops the walk.
        if (!wrapsAround && segEndDist >= endDistance) {
            if (currentIdx == endSegIdx) {
                emitEndPartial(waypoints, seg, endPP, distToSegStart);
            }
            return true;
        }
        if (wrapsAround && currentIdx == endSegIdx) {
            emitEndPartial(waypoints, seg, endPP, distToSegStart);
            return true;
        }
        return false;
    }

    private static void emitEndPartial(List<WaypointCollector.Waypoint> waypoints, PathSegment seg,
                                       PathPoint endPP, double distToSegStart) {
        double endParam = endPP.getSegmentParameter();
        // Covers the span from the segment start up to the end parameter: a length of 20 with
        // endParam 0.25 gives 5.
        double partialLength = seg.getLength() * endParam;
        WaypointCollector.addSegmentMove(waypoints, seg, 0, endParam, distToSegStart, partialLength, true);
    }

    private static boolean shouldStop(int currentIdx, int endSegIdx, int numSegments, boolean wrapsAround) {
        // With wrapping, arriving one past the end segment, modulo the count, stops the walk;
        // without wrapping, any index beyond the end segment does.
        if (wrapsAround && currentIdx == (endSegIdx + 1) % numSegments) {
            return true;
        }
        return !wrapsAround && currentIdx > endSegIdx;
    }
}
