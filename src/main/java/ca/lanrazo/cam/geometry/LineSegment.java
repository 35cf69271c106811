/*
 * Adds Z to a planar line segment: its start and end are Point3D values, and it offers both a
 * planar length and a 3-D length. Point lookup interpolates linearly in all three axes and clamps
 * to the endpoints, while the closest-parameter search projects in XY only and ignores Z.
 */
package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Segment;

import net.jcip.annotations.Immutable;

/**
 * A straight segment with start/end Z carried from a {@link Point3D}, in the
 * CAM path model. Extends the polygon module's planar {@code Segment} with
 * the 3-D coordinate model of {@link ArcSegment}.
 */
@Immutable
public class LineSegment extends Segment implements PathSegment {

    public LineSegment(Point3D start, Point3D end) {
        super(start, end);
    }

    @Override
    public Point3D start() {
        // The cast holds because the only constructor passes Point3D values to the superclass.
        return (Point3D) super.start();
    }

    @Override
    public Point3D end() {
        return (Point3D) super.end();
    }

    @Override
    public double getLength() {
        // Delegates to the inherited length(); getLength3D below also includes the Z change.
        return length();
    }

    @Override
    public double getLength3D() {
        Point3D s = start();
        Point3D e = end();
        double dx = e.x() - s.x();
        double dy = e.y() - s.y();
        double dz = e.z() - s.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public Point3D pointAt(double t) {
        // pointAt is routed through getPointAt so it returns a Point3D with interpolated Z and the
        // same clamping.
        return getPointAt(t);
    }

    @Override
    public Point3D getPointAt(double t) {
        // Out-of-range t returns the stored endpoint itself rather than a new point.
        if (t <= 0.0) return start();
        if (t >= 1.0) return end();

        Point3D s = start();
        Point3D e = end();
        return new Point3D(
            s.x() + t * (e.x() - s.x()),
            s.y() + t * (e.y() - s.y()),
            s.z() + t * (e.z() - s.z())
        );
    }

    @Override
    public double getClosestParameter(Point3D point) {
        Point3D s = start();
        Point3D e = end();
        double dx = e.x() - s.x();
        double dy = e.y() - s.y();
        double lengthSquared = dx * dx + dy * dy;

        // A zero-length segment has no direction to project onto, so every point maps to the
        // start.
        if (lengthSquared == 0.0) {
            return 0.0;
        }

        double px = point.x() - s.x();
        double py = point.y() - s.y();
        // Projection in XY: from (0,0) to (10,0), the point (4,3) gives 40/100 = 0.4; (15,0) gives
        // 1.5, which is clamped to 1.
        double t = (px * dx + py * dy) / lengthSquared;

        return Math.max(0.0, Math.min(1.0, t));
    }

    @Override
    public Point3D midpoint() {
        Point3D s = start();
        Point3D e = end();
        return new Point3D(
            (s.x() + e.x()) / 2.0,
            (s.y() + e.y()) / 2.0,
            (s.z() + e.z()) / 2.0
        );
    }

    @Override
    public LineSegment reversed() {
        return new LineSegment(end(), start());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        LineSegment that = (LineSegment) obj;
        // The order of the endpoints matters, so a segment is not equal to its reversed copy.
        return start().equals(that.start()) && end().equals(that.end());
    }

    @Override
    public int hashCode() {
        return 31 * start().hashCode() + end().hashCode();
    }

    @Override
    public String toString() {
        return "LineSegment[" + start() + " -> " + end() + "]";
    }
}
