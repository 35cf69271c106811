package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Arc;

import net.jcip.annotations.Immutable;

/**
 * An arc segment with start/end Z carried from a {@link Point3D}, in the CAM
 * path model.
 *
 * <p>An arc is planar — the Z difference between its endpoints defines a
 * helical path.
 */
@Immutable
public class ArcSegment extends Arc implements PathSegment {

    private final Point3D start;
    private final Point3D end;

    /**
     * Creates an arc from start, end and centre. The radius is the mean of the
     * distances from the centre to both endpoints. Coinciding start and end
     * give a full circle.
     */
    public ArcSegment(Point3D start, Point3D end, Point3D center, boolean clockwise) {
        // Start angle comes from the start point alone, while the radius is averaged, so an end
        // point off the circle still ends on the arc at the mean radius, not exactly at end.
        super(center,
                avgRadius(start, end, center),
                Math.atan2(start.y() - center.y(), start.x() - center.x()),
                computeSignedSweep(start, end, center, clockwise));
        this.start = start;
        this.end = end;
    }

    public Point3D getCenter() {
        // The cast holds only while the centre passed to the constructor is kept as the same
        // Point3D object by the superclass.
        return (Point3D) center();
    }

    public boolean isClockwise() {
        return sweepAngle() < 0.0;
    }

    public double getRadius() {
        return radius();
    }

    /** Unsigned sweep in radians. */
    public double getSweepAngle() {
        return Math.abs(sweepAngle());
    }

    @Override
    public Point3D start() {
        return start;
    }

    @Override
    public Point3D end() {
        return end;
    }

    @Override
    public double getLength() {
        return arcLength();
    }

    @Override
    public double getLength3D() {
        // arcLength is the planar length; Z is not included here.
        double xyLen = arcLength();
        double dz = end.z() - start.z();
        // Helical path: 3-D length from the planar arc length and the Z rise.
        return Math.sqrt(xyLen * xyLen + dz * dz);
    }

    @Override
    public Point3D getPointAt(double t) {
        // Endpoints are returned as stored rather than recomputed, so t = 0 and 1 match start and
        // end exactly even when the radius was averaged.
        if (t <= 0.0) return start;
        if (t >= 1.0) return end;

        double angle = startAngle() + t * sweepAngle();
        double x = center().x() + radius() * Math.cos(angle);
        double y = center().y() + radius() * Math.sin(angle);
        // Z changes linearly with t, so the helix climbs at a constant rate along the sweep.
        double z = start.z() + t * (end.z() - start.z());
        return new Point3D(x, y, z);
    }

    @Override
    public double getClosestParameter(Point3D point) {
        // Calculate angle from center to point
        double angle = Math.atan2(point.y() - center().y(), point.x() - center().x());

        // Find parameter based on angle
        double delta;
        if (isClockwise()) {
            delta = startAngle() - angle;
        } else {
            delta = angle - startAngle();
        }

        // Normalize to [0, 2π)
        delta = delta % (2 * Math.PI);
        if (delta < 0) {
            delta += 2 * Math.PI;
        }

        // A point beyond the sweep goes to whichever end is nearer in angle; for a full circle
        // t stays in [0, 1).
        double sweep = getSweepAngle();
        if (delta > sweep) {
            return (delta - sweep) < (2 * Math.PI - delta) ? 1.0 : 0.0;
        }
        double t = delta / sweep;
        return Math.max(0.0, Math.min(1.0, t));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ArcSegment that = (ArcSegment) obj;
        // The centre is compared, not the radius or the stored sweep; two arcs with the same
        // points, centre and direction are equal.
        return start.equals(that.start) &&
               end.equals(that.end) &&
               getCenter().equals(that.getCenter()) &&
               isClockwise() == that.isClockwise();
    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        result = 31 * result + getCenter().hashCode();
        result = 31 * result + (isClockwise() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ArcSegment[" + start + " -> " + end +
               ", center=" + getCenter() +
               ", " + (isClockwise() ? "CW" : "CCW") + "]";
    }

    /** Mean of the start/end distances to the centre. */
    private static double avgRadius(Point3D start, Point3D end, Point3D center) {
        double r1 = Math.hypot(start.x() - center.x(), start.y() - center.y());
        double r2 = Math.hypot(end.x() - center.x(), end.y() - center.y());
        double r = (r1 + r2) / 2.0;
        // The floor keeps the radius positive when both endpoints sit on the centre; 1e-10 is
        // small enough to leave real radii untouched.
        return Math.max(r, 1e-10);
    }

    private static double computeSignedSweep(Point3D start, Point3D end, Point3D center,
                                             boolean clockwise) {
        double startA = Math.atan2(start.y() - center.y(), start.x() - center.x());
        double endA = Math.atan2(end.y() - center.y(), end.x() - center.x());

        // atan2 gives angles in (-π, π], so the raw difference lies in (-2π, 2π); adding 2π once
        // brings it into [0, 2π). Example: CCW from 3π/4 to -3π/4 gives -3π/2, then π/2.
        double sweep = clockwise ? (startA - endA) : (endA - startA);
        if (sweep < 0) {
            sweep += 2 * Math.PI;
        }
        // start == end requests a full circle.
        if (sweep == 0) {
            sweep = 2 * Math.PI;
        }
        // The sign carries the direction: negative means clockwise, which isClockwise reads back.
        return clockwise ? -sweep : sweep;
    }
}
