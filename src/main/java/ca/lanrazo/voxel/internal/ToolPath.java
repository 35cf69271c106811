package ca.lanrazo.voxel.internal;

/**
 * A 2D tool path in the XY plane, parameterized by {@code t ∈ [0, 1]}.
 *
 * <p>Swept volumes combine a path with a Z interpolation and a tool
 * cross-section; they only need the path's position at a parameter, the
 * parameter nearest to a point, distance bounds against boxes and the X span
 * that a stroke of a given radius covers on one Y row.
 */
public interface ToolPath {

    /** Returns the X position at parameter {@code t}. */
    double positionX(double t);

    /** Returns the Y position at parameter {@code t}. */
    double positionY(double t);

    /** Returns the parameter in {@code [0, 1]} whose position is nearest to {@code (px, py)}. */
    double nearestT(double px, double py);

    /**
     * Returns the parameter in {@code [tMin, tMax]} whose position is nearest to
     * {@code (px, py)}.
     */
    double nearestT(double px, double py, double tMin, double tMax);

    /** Minimum squared distance from the path to the box; 0 when the path touches it. */
    double minDistSqToBox(double bMinX, double bMinY, double bMaxX, double bMaxY);

    /** Largest squared distance from any of the box's four corners to the path. */
    double maxCornerDistSqToPath(double bMinX, double bMinY, double bMaxX, double bMaxY);

    /** Squared distance from {@code (px, py)} to the nearest point of the path. */
    double nearestPointDistSq(double px, double py);

    /**
     * Writes into {@code result[0..1]} the X range covered at row {@code y} by a stroke of
     * squared radius {@code radiusSq} along the path.
     *
     * @return {@code false} if the row misses the stroke
     */
    boolean xRange(double y, double radiusSq, double[] result);

    /** Minimum X of the path's bounding box. */
    double pathMinX();

    /** Minimum Y of the path's bounding box. */
    double pathMinY();

    /** Maximum X of the path's bounding box. */
    double pathMaxX();

    /** Maximum Y of the path's bounding box. */
    double pathMaxY();
}
