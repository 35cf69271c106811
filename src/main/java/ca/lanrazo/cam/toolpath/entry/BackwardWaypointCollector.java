/*
 * Builds waypoints for travel that runs against segment order, from a start PathPoint to an end
 * PathPoint, and appends them to the caller's list through WaypointCollector helpers. Unless both
 * points share a segment with the end before the start, it emits the rest of the start segment
 * first. It then walks earlier segments, wrapping to the last one on closed paths, and finishes
 * with a partial move on the end segment and the appended endpoint.
 */
package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;

import java.util.List;

/**
 * Collects waypoints by traversing path segments in reverse.
 */
final class BackwardWaypointCollector {

    private BackwardWaypointCollector() {
    }

    static void collect(List<WaypointCollector.Waypoint> waypoints, List<PathSegment> segments,
                        double[] segmentEndDistances, PathPoint startPP, PathPoint endPP,
                        double startDistance, double endDistance, double pathLength, Path path) {
        int startSegIdx = startPP.getSegmentIndex();
        int endSegIdx = endPP.getSegmentIndex();
        double[] segmentStartDistances = WaypointCollector.segmentStartDistances(segments, segmentEndDistances);
        double startParam = startPP.getSegmentParameter();

        double endParam = endPP.getSegmentParameter();
        // One move inside the segment is enough only when the end parameter is below the start
        // one; otherwise travel must leave the segment and come back round to it.
        if (startSegIdx == endSegIdx && endParam < startParam) {
            WaypointCollector.addSegmentMove(waypoints, segments.get(startSegIdx), startParam, endParam, 0,
                    startDistance - endDistance, false);
        } else {
            addFirstPartial(waypoints, segments, segmentStartDistances, startSegIdx, endSegIdx,
                    startParam, startDistance, endDistance);
            walkSegments(waypoints, segments, segmentStartDistances, segmentEndDistances,
                    startSegIdx, endSegIdx, endPP, startDistance, endDistance, pathLength, path);
        }

        double totalTravel = startDistance - endDistance;
        // Crossing the path start on a closed path makes the difference negative: with length 100,
        // going from 10 back to 90 gives -80 + 100 = 20.
        if (totalTravel < 0) {
            totalTravel += pathLength;
        }

        WaypointCollector.appendEndpoint(waypoints, endPP, path, totalTravel);
    }

    private static void addFirstPartial(List<WaypointCollector.Waypoint> waypoints,
                                        List<PathSegment> segments, double[] segmentStartDistances,
                                        int startSegIdx, int endSegIdx, double startParam,
                                        double startDistance, double endDistance) {
        // A parameter of 0 means the start is at the segment's beginning, so there is no partial
        // move to emit.
        if (startParam <= 0) {
            return;
        }
        PathSegment seg = segments.get(startSegIdx);
        double segStartDist = segmentStartDistances[startSegIdx];
        if (segStartDist >= endDistance || startSegIdx == endSegIdx || endDistance > startDistance) {
            double partialLength = startDistance - segStartDist;
            WaypointCollector.addSegmentMove(waypoints, seg, startParam, 0, 0, partialLength, false);
        }
    }

    private static void walkSegments(List<WaypointCollector.Waypoint> waypoints,
                                     List<PathSegment> segments, double[] segmentStartDistances,
                                     double[] segmentEndDistances, int startSegIdx, int endSegIdx,
                                     PathPoint endPP, double startDistance, double endDistance,
                                     double pathLength, Path path) {
        boolean closed = path.isClosed();
        // On an open path whose start is on the first segment this is -1, so the loop never runs.
        int currentIdx = wrapIndex(startSegIdx - 1, segments.size(), closed);
        int loopCount = 0;
        // Caps the walk at one pass over all segments plus one, so a closed path cannot loop
        // forever.
        int maxLoops = segments.size() + 1;

        while (currentIdx >= 0 && loopCount < maxLoops) {
            double segStartDist = segmentStartDistances[currentIdx];
            double segEndDist = segmentEndDistances[currentIdx];
            PathSegment seg = segments.get(currentIdx);
            double segLength = seg.getLength();

            // Backward travel meets a segment's end before its start, so the offset is taken at
            // the end and wrapped by the path length after crossing the path start.
            double distToSegEnd = startDistance - segEndDist;
            if (distToSegEnd < 0) {
                distToSegEnd += pathLength;
            }

            if (currentIdx == endSegIdx) {
                emitEndPartial(waypoints, seg, endPP, distToSegEnd);
                break;
            }
            // On an open path, a segment that starts at or before the end distance is not emitted.
            if (segStartDist <= endDistance && !closed) {
                break;
            }

            WaypointCollector.addSegmentMove(waypoints, seg, 1, 0, distToSegEnd, segLength, false);
            currentIdx = wrapIndex(currentIdx - 1, segments.size(), closed);
            loopCount++;

            if (!closed && currentIdx < endSegIdx) {
                break;
            }
        }
    }

    private static void emitEndPartial(List<WaypointCollector.Waypoint> waypoints, PathSegment seg,
                                       PathPoint endPP, double distToSegEnd) {
        double endParam = endPP.getSegmentParameter();
        // Covers the span from the end parameter up to the segment end: a length of 20 with
        // endParam 0.25 gives 15.
        double partialLength = seg.getLength() * (1 - endParam);
        WaypointCollector.addSegmentMove(waypoints, seg, 1, endParam, distToSegEnd, partialLength, false);
    }

    private static int wrapIndex(int idx, int size, boolean closed) {
        // Only closed paths wrap a negative index to the last segment; open paths keep it
        // negative, which ends the walk.
        return idx < 0 && closed ? size - 1 : idx;
    }
}
