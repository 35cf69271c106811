package ca.lanrazo.cam.geometry;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a point on a Path with parametric location
 * Pure CAM concept - no JavaFX dependencies
 *
 * This class tracks:
 * - Which segment the point is on
 * - Parameter (0.0-1.0) within that segment
 * - Distance from path start
 *
 * Not specific to any segment type.
 */
@Immutable
public final class PathPoint {
    private final int segmentIndex;
    private final double segmentParameter;  // 0.0 to 1.0 within segment
    /**
     * Not range-checked, so the stored value may be negative or past the path's length.
     */
    private final double distanceFromStart;

    /**
     * Create a PathPoint
     *
     * @param segmentIndex which segment in the path
     * @param segmentParameter parameter within that segment (0.0=start, 1.0=end)
     * @param distanceFromStart distance from the path's start point
     */
    public PathPoint(int segmentIndex, double segmentParameter, double distanceFromStart) {
        if (segmentIndex < 0) {
            throw new IllegalArgumentException("Segment index cannot be negative");
        }
        // Both 0 and 1 are allowed, so a point may sit on a vertex shared by two segments.
        if (segmentParameter < 0.0 || segmentParameter > 1.0) {
            throw new IllegalArgumentException("Segment parameter must be between 0 and 1");
        }
        this.segmentIndex = segmentIndex;
        this.segmentParameter = segmentParameter;
        this.distanceFromStart = distanceFromStart;
    }

    /**
     * Which segment in the path
     */
    public int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * Parameter within the segment (0.0=start, 1.0=end)
     */
    public double getSegmentParameter() {
        return segmentParameter;
    }

    /**
     * Distance from the path's start point
     */
    public double getDistanceFromStart() {
        return distanceFromStart;
    }

    /**
     * Evaluate this PathPoint to a geometric point in 3D space
     *
     * @param path the path containing this point
     * @return the geometric point
     * @throws IllegalArgumentException if path is null or empty, or the segment index is out of bounds
     */
    public Point3D getPoint(Path path) {
        if (path == null || path.getSegments().isEmpty()) {
            throw new IllegalArgumentException("Path cannot be null or empty");
        }
        // The index is checked only here because a PathPoint is not bound to one path and may be
        // used with another.
        if (segmentIndex >= path.getSegments().size()) {
            throw new IllegalArgumentException(
                "Segment index " + segmentIndex + " is out of bounds for path with " +
                path.getSegments().size() + " segments");
        }

        PathSegment segment = path.getSegments().get(segmentIndex);
        return segment.getPointAt(segmentParameter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PathPoint pathPoint = (PathPoint) obj;
        return segmentIndex == pathPoint.segmentIndex &&
               Double.compare(pathPoint.segmentParameter, segmentParameter) == 0 &&
               Double.compare(pathPoint.distanceFromStart, distanceFromStart) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(segmentIndex, segmentParameter, distanceFromStart);
    }

    @Override
    public String toString() {
        return "PathPoint[seg=" + segmentIndex + ", t=" +
               String.format("%.3f", segmentParameter) + ", dist=" +
               String.format("%.4f", distanceFromStart) + "mm]";
    }
}
