package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Internal helper for collecting waypoints along path segments for entry plans.
 */
final class WaypointCollector {

    /**
     * Waypoint along a path segment with distance-traveled tracking.
     *
     * @param distanceTraveled distance from the start point to this waypoint
     */
    record Waypoint(double x, double y, double distanceTraveled, double pathZ, @Nullable Point3D arcCenter,
            boolean arcClockwise) {
        Waypoint(double x, double y, double distanceTraveled, double pathZ) {
            this(x, y, distanceTraveled, pathZ, null, false);
        }
    }

    /** Minimum segment length (mm) to include in waypoint collection */
    private static final double MIN_SEGMENT_TRAVEL_MM = 1e-6;

    private WaypointCollector() {}

    /**
     * Collects waypoints along a path, traversing segments between startDist and endDist.
     *
     * @param path         the full path
     * @param startDistance distance where ramping starts
     * @param endDistance   distance where ramping ends
     * @param goingForward true for forward traversal, false for backward
     * @return ordered list of waypoints from start to end
     */
    static List<Waypoint> collect(
            Path path,
            double startDistance,
            double endDistance,
            boolean goingForward) {

        List<Waypoint> waypoints = new ArrayList<>();
        List<PathSegment> segments = path.getSegments();
        // An empty path yields an empty list without querying distances, so callers must handle
        // zero waypoints.
        if (segments.isEmpty()) return waypoints;

        double pathLength = path.getLength();

        // Both endpoints are resolved once here and passed down, so the forward and backward
        // walkers share the same exact start and end positions.
        PathPoint startPP = path.getPointAtDistance(startDistance);
        PathPoint endPP = path.getPointAtDistance(endDistance);

        double[] segmentEndDistances = segmentEndDistances(segments);

        if (goingForward) {
            ForwardWaypointCollector.collect(
                    waypoints, segments, segmentEndDistances,
                    startPP, endPP,
                    startDistance, endDistance, pathLength, path);
        } else {
            BackwardWaypointCollector.collect(
                    waypoints, segments, segmentEndDistances,
                    startPP, endPP,
                    startDistance, endDistance, pathLength, path);
        }

        return waypoints;
    }

    /** Cumulative segment end distances: for segment i, returns distance from path start to end of segment i. */
    static double[] segmentEndDistances(List<PathSegment> segments) {
        // Entry i is the running sum of lengths 0..i; for lengths 2, 3, 5 the result is 2, 5, 10,
        // so the last entry equals the total segment length.
        double[] distances = new double[segments.size()];
        double cumulative = 0.0;
        for (int i = 0; i < segments.size(); i++) {
            cumulative += segments.get(i).getLength();
            distances[i] = cumulative;
        }
        return distances;
    }

    /** Cumulative segment start distances: for segment i, returns distance from path start to start of segment i. */
    static double[] segmentStartDistances(List<PathSegment> segments, double[] segmentEndDistances) {
        double[] distances = new double[segments.size()];
        // Assumes at least one segment; an empty list throws here. For end distances 2, 5, 10 the
        // starts are 0, 2, 5.
        distances[0] = 0.0;
        for (int i = 1; i < segments.size(); i++) {
            distances[i] = segmentEndDistances[i - 1];
        }
        return distances;
    }

    /** Adds a waypoint for an entire segment, skipping sub-minimal or degenerate segments. */
    static void addSegmentMove(
            List<Waypoint> waypoints,
            PathSegment segment,
            double startParam,
            double endParam,
            double startDistTraveled,
            double segmentTravel,
            boolean goingForward) {
        // A degenerate line segment (no travel but a non-zero Z difference) still
        // gets a waypoint so its Z move is kept.
        boolean degenerateArc = segment instanceof ArcSegment;
        // A line with no travel is skipped only when its Z change is also within the minimum; arcs
        // with no travel are always skipped.
        boolean flatPoint = Math.abs(segment.start().z() - segment.end().z()) <= MIN_SEGMENT_TRAVEL_MM;
        if (segmentTravel <= MIN_SEGMENT_TRAVEL_MM && (degenerateArc || flatPoint)) return;

        Point3D endPt = segment.getPointAt(endParam);
        double distTraveled = startDistTraveled + segmentTravel;

        if (segment instanceof ArcSegment arc) {
            Point3D center = arc.getCenter();
            // Walking backward reverses the arc's direction, so the stored winding is flipped to
            // match the travel order.
            boolean clockwise = goingForward ? arc.isClockwise() : !arc.isClockwise();
            waypoints.add(new Waypoint(
                endPt.x(), endPt.y(), distTraveled, endPt.z(),
                center, clockwise));
        } else {
            waypoints.add(new Waypoint(endPt.x(), endPt.y(), distTraveled, endPt.z()));
        }
    }

    /**
     * Appends the exact endpoint as a waypoint if it doesn't already match the
     * last collected waypoint within tolerance.
     */
    static void appendEndpoint(List<Waypoint> waypoints, PathPoint endPP, Path path, double totalTravel) {
        Point3D endXY = endPP.getPoint(path);
        // A duplicate endpoint is avoided by comparing XY only; a matching XY with a different Z
        // is not appended.
        if (waypoints.isEmpty() || !pointsMatch(waypoints.get(waypoints.size() - 1), endXY)) {
            waypoints.add(new Waypoint(endXY.x(), endXY.y(), totalTravel, endXY.z()));
        }
    }

    /** True if a waypoint's XY position matches a point within a 0.01 mm tolerance. */
    static boolean pointsMatch(Waypoint wp, Point3D p) {
        double dx = Math.abs(wp.x() - p.x());
        double dy = Math.abs(wp.y() - p.y());
        // Per-axis check, not Euclidean: a point 0.009 mm off in both X and Y still matches.
        return dx < 0.01 && dy < 0.01;
    }

    /** Tests whether a distance falls within the range (start, end], handling wrap-around for closed paths. */
    static boolean isDistanceInRange(double distance, double startDist, double endDist,
                                            boolean wrapsAround, double pathLength) {
        if (wrapsAround) {
            // With wrap-around the range is the union of the tail after startDist and the head up
            // to endDist, so start itself is excluded and end included.
            return distance > startDist || distance <= endDist;
        } else {
            return distance > startDist && distance <= endDist;
        }
    }
}
