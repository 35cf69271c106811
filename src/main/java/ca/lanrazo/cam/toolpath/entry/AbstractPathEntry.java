package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for entry strategies that operate along a path.
 *
 * <p>Provides common functionality for generating path-based entry moves (ramp, slot)
 * that descend while following the contour path.</p>
 */
public abstract class AbstractPathEntry implements EntryStrategy {

    /**
     * Default ramp angle in degrees, used when the no-argument constructor is chosen.
     */
    private double rampAngle = 3.0;

    protected AbstractPathEntry() {
    }

    protected AbstractPathEntry(double rampAngle) {
        setRampAngle(rampAngle);
    }

    public double getRampAngle() {
        return rampAngle;
    }

    /**
     * Sets the ramp angle in degrees.
     *
     * <p>A shallower angle gives a longer ramp distance, a steeper angle a shorter one.</p>
     *
     * @param angle ramp angle in degrees (must be positive)
     * @throws IllegalArgumentException if angle is not positive
     */
    public void setRampAngle(double angle) {
        // Zero or negative angles are rejected here, so calculateRampDistance never divides by a
        // zero tangent from this setter.
        if (angle <= 0) {
            throw new IllegalArgumentException("Ramp angle must be positive, got: " + angle);
        }
        this.rampAngle = angle;
    }

    @Override
    public double resolveEntryFeedRate(double horizontalFeedRate, double verticalFeedRate) {
        // Path-following entries move mostly sideways, so they use the horizontal feed rate
        // instead of the plunge rate.
        return horizontalFeedRate;
    }

    /**
     * Calculates the ramp distance based on the ramp angle and depth.
     *
     * @param startZ  starting Z height
     * @param targetZ target ramp end Z
     * @return the distance needed to achieve the ramp
     */
    protected double calculateRampDistance(double startZ, double targetZ) {
        // Only the size of the descent matters, so the ramp length comes out the same whether Z
        // rises or falls.
        double deltaZ = Math.abs(startZ - targetZ);
        double angleRadians = Math.toRadians(rampAngle);
        double tanAngle = Math.tan(angleRadians);

        // Floors the tangent so a tiny angle cannot produce a huge or infinite distance; for
        // example, a 5 mm drop at 3 degrees gives about 5 / 0.0524, or 95.4 mm.
        if (tanAngle < 0.001) {
            tanAngle = 0.001;
        }

        return deltaZ / tanAngle;
    }

    /**
     * Generates path segments following a path with a Z ramp (incline or decline).
     */
    protected List<PathSegment> generatePathSegments(Path path, double startDistance, double endDistance,
                                                      double startZ, double endZ) {
        // Zero travel produces no segments instead of a degenerate move.
        if (startDistance == endDistance) {
            return new ArrayList<>();
        }

        double pathLength = path.getLength();

        Travel travel = resolveTravel(path, startDistance, endDistance, pathLength);
        List<WaypointCollector.Waypoint> waypoints = WaypointCollector.collect(
                path, startDistance, endDistance, travel.goingForward());

        if (waypoints.isEmpty()) {
            return new ArrayList<>();
        }

        // The caller gets an empty list when the range has no waypoints; segments start at the
        // entry XY.
        return buildSegments(path, waypoints, startDistance, startZ, endZ, travel.distance());
    }

    private record Travel(double distance, boolean goingForward) {
    }

    private static Travel resolveTravel(Path path, double startDistance, double endDistance,
                                        double pathLength) {
        // On a closed contour the shorter way round is taken; for length 100, start 90 and end 10,
        // forward is 20 and backward is 80, so it goes forward. A tie goes forward.
        if (path.isClosed()) {
            double forwardDist = endDistance - startDistance;
            if (forwardDist < 0) {
                forwardDist += pathLength;
            }
            double backwardDist = pathLength - forwardDist;
            return forwardDist <= backwardDist
                    ? new Travel(forwardDist, true)
                    : new Travel(backwardDist, false);
        }
        // Open paths cannot wrap, so the direction follows from which distance is larger.
        return startDistance < endDistance
                ? new Travel(endDistance - startDistance, true)
                : new Travel(startDistance - endDistance, false);
    }

    private static List<PathSegment> buildSegments(Path path, List<WaypointCollector.Waypoint> waypoints,
                                                   double startDistance, double startZ, double endZ,
                                                   double travelDistance) {
        double deltaZ = endZ - startZ;
        // The first segment starts at the entry XY at startZ, not at the first waypoint.
        Point3D entryXY = path.getPointAtDistance(startDistance).getPoint(path);
        Point3D prev = new Point3D(entryXY.x(), entryXY.y(), startZ);

        List<PathSegment> segments = new ArrayList<>(waypoints.size());
        for (WaypointCollector.Waypoint wp : waypoints) {
            // Z is interpolated linearly by the share of travel covered; progress is clamped to
            // 0..1 so overshoot cannot move Z past endZ.
            double progress = travelDistance > 0 ? wp.distanceTraveled() / travelDistance : 1.0;
            progress = Math.max(0.0, Math.min(1.0, progress));
            double currentZ = startZ + (deltaZ * progress);
            // Contouring constraint: never plunge deeper than the original path Z.
            if (!Double.isNaN(wp.pathZ())) {
                // A NaN pathZ means the waypoint carries no path height, so no floor is applied.
                currentZ = Math.max(currentZ, wp.pathZ());
            }
            Point3D end = new Point3D(wp.x(), wp.y(), currentZ);

            // Arc waypoints keep their center and direction so curved contour parts stay arcs.
            if (wp.arcCenter() != null) {
                segments.add(new ArcSegment(prev, end, wp.arcCenter(), wp.arcClockwise()));
            } else {
                segments.add(new LineSegment(prev, end));
            }
            prev = end;
        }
        return segments;
    }
}
