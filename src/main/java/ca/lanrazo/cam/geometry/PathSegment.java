package ca.lanrazo.cam.geometry;

/**
 * A single segment of a path, running from {@link #start()} to {@link #end()}.
 */
public interface PathSegment {

    /**
     * Implementations supply start, end and length; the 3D length defaults to the plain length
     * unless a segment overrides it.
     */
    Point3D start();

    Point3D end();

    double getLength();

    /**
     * Gets the length of this segment in 3D space.
     * <p>
     * Defaults to {@link #getLength()}.
     *
     * @return The 3D length of this segment
     */
    default double getLength3D() {
        // Segments without a separate 3D measure report the same value for both lengths.
        return getLength();
    }

    /**
     * Gets a point along this segment at normalized parameter t.
     * @param t Parameter from 0.0 (start) to 1.0 (end)
     * @return The point at parameter t along the segment
     */
    Point3D getPointAt(double t);

    /**
     * Finds the closest parameter t [0,1] on this segment to a given point.
     */
    double getClosestParameter(Point3D point);
}
