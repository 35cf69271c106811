package ca.lanrazo.cam.geometry;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Abstract interface for paths and contours (closed/open geometry)
 * Pure CAM concept - no JavaFX dependencies
 */
public interface Path extends Comparable<Path> {
    /**
     * Get path ID
     */
    UUID getId();

    /**
     * Get path name
     */
    String getName();

    /**
     * Set path name
     */
    void setName(String name);

    /**
     * Get ordered list of segments forming this path
     */
    List<PathSegment> getSegments();

    /**
     * Custom attributes for this path.
     *
     * <p>Default returns an empty map — paths that don't carry tags can
     * ignore this.
     */
    default Map<String, String> getAttributes() { return Map.of(); }

    /**
     * Check if path is closed (loop)
     * Closed paths have first.start == last.end (within tolerance)
     */
    boolean isClosed();

    /**
     * Get winding direction
     * CW or CCW (only meaningful for closed paths)
     */
    WindingDirection getDirection();

    /**
     * Reverse the path (flip direction and reverse segments)
     */
    Path reverse();

    /**
     * Get total length of path (sum of all segment lengths)
     */
    double getLength();

    /**
     * Find the point at exact distance from start along path
     *
     * @param distance distance from start (0 to getLength())
     * @return PathPoint with segment index, parameter, and distance
     */
    PathPoint getPointAtDistance(double distance);

    /**
     * Find the point using parameter space
     *
     * @param parameter path parameter (0.0 = start, 1.0 = end)
     * @return PathPoint corresponding to parameter
     */
    PathPoint getPointAtParameter(double parameter);

    /**
     * Find the point on path closest to given point
     *
     * @param point query point
     * @return PathPoint on path closest to input point
     */
    PathPoint closestPointTo(Point3D point);

    /**
     * Distribute N points evenly along path by length
     * For closed paths: excludes endpoint (last point != first point)
     * For open paths: includes endpoints
     *
     * @param numPoints number of points to distribute
     * @return list of PathPoint objects
     */
    List<PathPoint> distributePoints(int numPoints);

    /**
     * Reorder closed path to start/end at the given point
     * Only valid for closed paths.
     *
     * @param point new start/end point
     * @return reordered path (original unchanged)
     */
    Path reorderFrom(PathPoint point);

    /**
     * Create an offset (inset/outset) version of this path
     * Positive distance = outward (expand)
     * Negative distance = inward (shrink)
     *
     * @return a new path offset by the specified distance
     */
    @Nullable
    Path offset(double distance);

    /**
     * Create an offset (inset/outset) version of this path with a specified join style
     * Positive distance = outward (expand)
     * Negative distance = inward (shrink)
     *
     * @param distance the offset distance (positive=outward, negative=inward)
     * @param joinStyle corner join style (MITER, ROUND, BEVEL)
     * @return a new path offset by the specified distance
     */
    @Nullable
    Path offset(double distance, JoinStyle joinStyle);

    /**
     * Create offset paths with multi-path support for concave shapes.
     *
     * <p>Handles concave shapes (like L-shapes) and shapes with holes,
     * returning multiple paths when needed.
     *
     * @param distance the offset distance (positive=outward, negative=inward)
     * @param joinStyle corner join style
     * @return list of offset paths (may be empty or contain multiple paths)
     */
    List<Path> offsetToMultiple(double distance, JoinStyle joinStyle);

    /**
     * Create a copy of this path
     */
    Path copy();
}
