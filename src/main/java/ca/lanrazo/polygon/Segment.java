package ca.lanrazo.polygon;

import java.util.Objects;

/**
 * A straight line segment between two points. Not final: libcam's {@code LineSegment} extends it
 * with 3-D endpoints.
 */
public class Segment {

    private final Point start;

    private final Point end;

    public Segment(Point start, Point end) {
        // Null endpoints are rejected here, so the other methods need no null checks.
        this.start = Objects.requireNonNull(start, "start must not be null");
        this.end = Objects.requireNonNull(end, "end must not be null");
    }

    public Point start() {
        return start;
    }

    public Point end() {
        return end;
    }

    public double length() {
        return start.distanceTo(end);
    }

    /** The point at parameter {@code t}: 0 gives start, 1 gives end. */
    public Point pointAt(double t) {
        return new Point(start.x() + t * (end.x() - start.x()), start.y() + t * (end.y() - start.y()));
    }

    /** The point halfway along the segment. */
    public Point midpoint() {
        return pointAt(0.5);
    }

    /** The same segment run from end to start. */
    public Segment reversed() {
        return new Segment(end, start);
    }

    public BoundingBox bounds() {
        return new BoundingBox(Math.min(start.x(), end.x()), Math.min(start.y(), end.y()),
                Math.max(start.x(), end.x()), Math.max(start.y(), end.y()));
    }

    /** Squared distance from {@code p} to the closest point of this segment. */
    public double distanceSquaredTo(Point p) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double lenSq = dx * dx + dy * dy;
        // A segment of near-zero length is treated as its start point.
        if (lenSq < GeometryUtil.EPSILON_SQ) {
            return p.distanceSquaredTo(start);
        }
        // t is the projection onto the segment's line. Clamping it to [0,1] gives the closest
        // point of the segment. For (0,0)-(2,0) and p = (3,1): t = 1.5, clamped to 1, giving a
        // distance squared of 2.
        double t = ((p.x() - start.x()) * dx + (p.y() - start.y()) * dy) / lenSq;
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = start.x() + t * dx - p.x();
        double cy = start.y() + t * dy - p.y();
        return cx * cx + cy * cy;
    }

    public double distanceTo(Point p) {
        return Math.sqrt(distanceSquaredTo(p));
    }

    /** True when the two segments share at least one point, touching and overlap included. */
    public boolean intersects(Segment other) {
        Point p1 = start;
        Point p2 = end;
        Point p3 = other.start;
        Point p4 = other.end;
        double d1 = GeometryUtil.orientation(p3, p4, p1);
        double d2 = GeometryUtil.orientation(p3, p4, p2);
        double d3 = GeometryUtil.orientation(p1, p2, p3);
        double d4 = GeometryUtil.orientation(p1, p2, p4);
        // A proper crossing needs each segment's endpoints strictly on opposite sides of the
        // other's line. Zero values fall through to the on-segment checks, which cover touching
        // and collinear overlap.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return GeometryUtil.pointOnSegment(p1, p3, p4) || GeometryUtil.pointOnSegment(p2, p3, p4)
                || GeometryUtil.pointOnSegment(p3, p1, p2) || GeometryUtil.pointOnSegment(p4, p1, p2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Segment that = (Segment) obj;
        // Equality depends on direction: a segment does not equal its reversed() form.
        return start.equals(that.start) && end.equals(that.end);
    }

    @Override
    public int hashCode() {
        // Like equals, the hash depends on direction, so start and end are not interchangeable.
        return 31 * start.hashCode() + end.hashCode();
    }

    @Override
    public String toString() {
        return "Segment[" + start + " -> " + end + "]";
    }
}
