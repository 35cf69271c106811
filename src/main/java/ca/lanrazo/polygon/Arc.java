/*
 * Circular arc in the plane, given by center, radius, start angle and signed sweep in radians,
 * with angles increasing counterclockwise as in Math.atan2. Point queries go through pointAtAngle,
 * and containsAngle underlies the bounding box and the closest-point search. Two factories build
 * arcs from three points or from a chord and a bulge, the inverse of bulge(). Tessellation turns
 * the arc into point lists by deviation, chord length or segment count.
 */
package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Arc {

    private final Point center;

    private final double radius;

    private final double startAngle;

    private final double sweepAngle;

    public Arc(Point center, double radius, double startAngle, double sweepAngle) {
        this.center = Objects.requireNonNull(center, "center must not be null");
        if (radius <= 0) {
            throw new IllegalArgumentException("radius must be > 0, got " + radius);
        }
        if (sweepAngle == 0) {
            throw new IllegalArgumentException("sweepAngle must not be zero");
        }
        // The small tolerance lets a full turn carrying slight rounding error through.
        if (Math.abs(sweepAngle) > 2 * Math.PI + 1e-9) {
            throw new IllegalArgumentException("|sweepAngle| must not exceed 2*PI, got " + sweepAngle);
        }
        this.radius = radius;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
    }

    public Point center() {
        return center;
    }

    public double radius() {
        return radius;
    }

    public double startAngle() {
        return startAngle;
    }

    public double sweepAngle() {
        return sweepAngle;
    }

    public double endAngle() {
        return startAngle + sweepAngle;
    }

    public Point startPoint() {
        return pointAtAngle(startAngle);
    }

    public Point endPoint() {
        return pointAtAngle(endAngle());
    }

    public Point midPoint() {
        return pointAtAngle(startAngle + sweepAngle / 2.0);
    }

    public double chordLength() {
        return startPoint().distanceTo(endPoint());
    }

    public double arcLength() {
        return radius * Math.abs(sweepAngle);
    }

    public Arc reversed() {
        // Starts at the old end and sweeps back, covering the same points in reverse order.
        return new Arc(center, radius, startAngle + sweepAngle, -sweepAngle);
    }

    /**
     * Measures how far angle lies from the start in the sweep direction, wrapped to [0, 2π), and
     * compares that with |sweep| within 1e-9. For start 3π/2 and sweep π, angle 0 is π/2 away, so
     * it is contained.
     */
    public boolean containsAngle(double angle) {
        if (sweepAngle > 0) {
            double ccwDist = normalizeAngle(angle - startAngle);
            return ccwDist <= sweepAngle + 1e-9;
        } else {
            double cwDist = normalizeAngle(startAngle - angle);
            return cwDist <= -sweepAngle + 1e-9;
        }
    }

    public BoundingBox boundingBox() {
        Point s = startPoint();
        Point e = endPoint();

        // The circle reaches its axis extremes at angles 0, π/2, π and 3π/2. A side whose extreme
        // lies inside the sweep is set to center ± radius; otherwise that side comes from the
        // endpoints.
        double minX = containsAngle(Math.PI) ? center.x() - radius : Math.min(s.x(), e.x());
        double minY = containsAngle(3 * Math.PI / 2) ? center.y() - radius : Math.min(s.y(), e.y());
        double maxX = containsAngle(0.0) ? center.x() + radius : Math.max(s.x(), e.x());
        double maxY = containsAngle(Math.PI / 2) ? center.y() + radius : Math.max(s.y(), e.y());

        return new BoundingBox(minX, minY, maxX, maxY);
    }

    public int windingContribution(double px, double py) {
        return ArcGeometry.arcWindingContribution(px, py, this);
    }

    public double distanceTo(Point p) {
        return p.distanceTo(closestPoint(p));
    }

    public Point closestPoint(Point p) {
        double dx = p.x() - center.x();
        double dy = p.y() - center.y();
        double distSq = dx * dx + dy * dy;

        // If p is at the center, any point on the arc is equidistant.
        // Return the midpoint as a reasonable representative.
        if (distSq < 1e-18) {
            return midPoint();
        }

        // atan2 returns values in (-π, π]; containsAngle wraps the difference, so the range of
        // startAngle does not matter.
        double angle = Math.atan2(dy, dx);

        if (containsAngle(angle)) {
            // The radial projection falls within the arc sweep.
            double dist = Math.sqrt(distSq);
            return new Point(
                    center.x() + radius * dx / dist,
                    center.y() + radius * dy / dist);
        }

        // Projection is outside the arc sweep: return the closer endpoint.
        Point s = startPoint();
        Point e = endPoint();
        // A tie goes to the start point.
        return (p.distanceSquaredTo(s) <= p.distanceSquaredTo(e)) ? s : e;
    }

    /**
     * Adds the shoelace term of the chord from start to end, taken about the origin, to the signed
     * area between chord and arc. For a unit semicircle at the origin with start 0 and sweep π,
     * the terms are 0 and π/2, which is the half-disc area.
     */
    public double segmentArea() {
        Point s = startPoint();
        Point e = endPoint();
        double shoelace = (s.x() * e.y() - e.x() * s.y()) / 2.0;
        double circularSegment = radius * radius * (sweepAngle - Math.sin(sweepAngle)) / 2.0;
        return shoelace + circularSegment;
    }

    /**
     * Tangent of a quarter of the sweep, which fromBulge turns back into sweep = 4*atan(bulge); a
     * semicircle has bulge 1, and the sign follows the sweep direction.
     */
    public double bulge() {
        return Math.tan(sweepAngle / 4.0);
    }

    public List<Point> tessellate(double maxDeviation) {
        if (maxDeviation <= 0) {
            throw new IllegalArgumentException("maxDeviation must be > 0, got " + maxDeviation);
        }
        // A chord spanning angle θ lies at most r(1 - cos(θ/2)) inside the arc, so θ = 2*acos(1 -
        // tol/r). Capping tol at r keeps the acos argument at or above 0. For r=10, tol=0.1 and
        // sweep π, θ≈0.283, and ceil(11.1) gives 12 segments.
        double tol = Math.min(maxDeviation, radius);
        double cosArg = 1.0 - tol / radius;
        double stepAngle = 2.0 * Math.acos(cosArg);
        int segments = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) / stepAngle));
        return tessellate(segments);
    }

    public List<Point> tessellateUniform(double maxChordLength) {
        if (maxChordLength <= 0) {
            throw new IllegalArgumentException("maxChordLength must be > 0, got " + maxChordLength);
        }

        // A chord of angle θ has length 2r*sin(θ/2); capping the ratio at 1 keeps asin defined and
        // limits a step to π.
        double halfChordOverR = Math.min(maxChordLength / (2.0 * radius), 1.0);
        double stepAngle = 2.0 * Math.asin(halfChordOverR);
        // Integral step count (no ceil into overlap): the last segment merely runs into
        // the endpoint, so its chord may be shorter but never longer than the cap.
        int fullSteps = (int) Math.floor(Math.abs(sweepAngle) / stepAngle);
        // A sweep shorter than one step becomes a single chord straight from start to end.
        if (fullSteps < 1) {
            List<Point> points = new ArrayList<>(2);
            points.add(startPoint());
            points.add(endPoint());
            return points;
        }
        double sign = Math.signum(sweepAngle);
        List<Point> points = new ArrayList<>(fullSteps + 2);
        for (int i = 0; i <= fullSteps; i++) {
            points.add(pointAtAngle(startAngle + sign * stepAngle * i));
        }
        // For r=1, a chord cap of 1 and sweep π/2, the step is π/3 and one full step fits, so the
        // end is appended as a shorter π/6 chord. When the last full step already lands on the
        // end, it is replaced by the exact end point, so no duplicate appears.
        Point end = endPoint();
        if (points.get(points.size() - 1).distanceSquaredTo(end) > 1e-18) {
            points.add(end);
        } else {
            points.set(points.size() - 1, end);
        }
        return points;
    }

    /**
     * Equal angular steps give segments+1 points with both endpoints included, whatever the
     * radius.
     */
    public List<Point> tessellate(int segments) {
        if (segments < 1) {
            throw new IllegalArgumentException("segments must be >= 1, got " + segments);
        }
        List<Point> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double angle = startAngle + sweepAngle * ((double) i / segments);
            points.add(pointAtAngle(angle));
        }
        return points;
    }

    public static Arc fromThreePoints(Point start, Point mid, Point end) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(mid, "mid must not be null");
        Objects.requireNonNull(end, "end must not be null");

        // Solves for the circumcenter relative to start; det is twice the cross product of
        // start-to-mid and start-to-end and is zero for collinear points.
        double ax = mid.x() - start.x();
        double ay = mid.y() - start.y();
        double bx = end.x() - start.x();
        double by = end.y() - start.y();

        double det = 2.0 * (ax * by - ay * bx);
        if (Math.abs(det) < 1e-9) {
            throw new IllegalArgumentException("Points are collinear or coincident");
        }

        double asq = ax * ax + ay * ay;
        double bsq = bx * bx + by * by;
        double cx = start.x() + (by * asq - ay * bsq) / det;
        double cy = start.y() + (ax * bsq - bx * asq) / det;

        Point center = new Point(cx, cy);
        double radius = center.distanceTo(start);

        double angleStart = Math.atan2(start.y() - cy, start.x() - cx);
        double angleMid = Math.atan2(mid.y() - cy, mid.x() - cx);
        double angleEnd = Math.atan2(end.y() - cy, end.x() - cx);

        // The angles of mid and end, measured counterclockwise from start in [0, 2π), set the
        // direction: counterclockwise when mid comes before end, clockwise otherwise. For start
        // (1,0), mid (0,1) and end (-1,0), the center is the origin and midRel π/2 < endRel π, so
        // the sweep is π.
        double midRel = normalizeAngle(angleMid - angleStart);
        double endRel = normalizeAngle(angleEnd - angleStart);

        final double sweep;
        // An end at the same angle as the start means a full circle; a mid in the first half turn
        // picks counterclockwise.
        if (endRel < 1e-9
                || endRel > 2 * Math.PI - 1e-9) {
            if (midRel <= Math.PI) {
                sweep = 2 * Math.PI;
            } else {
                sweep = -(2 * Math.PI);
            }
        } else if (midRel < endRel) {
            sweep = endRel;
        } else {
            sweep = endRel - 2 * Math.PI;
        }

        return new Arc(center, radius, angleStart, sweep);
    }

    public static Arc fromBulge(Point start, Point end, double bulge) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end, "end must not be null");
        if (bulge == 0) {
            throw new IllegalArgumentException("bulge must not be zero (use a line segment instead)");
        }
        if (start.approximatelyEquals(end)) {
            throw new IllegalArgumentException("start and end must not be coincident");
        }

        Point d = end.subtract(start);
        double chordLen = d.length();
        Point midChord = new Point((start.x() + end.x()) / 2.0, (start.y() + end.y()) / 2.0);
        Point leftNormal = d.perpendicular().normalized();

        double absBulge = Math.abs(bulge);
        // For chord length c and bulge b, the radius is c(1+b²)/(4|b|) and the center sits c(1/b -
        // b)/4 from the chord midpoint along the unit perpendicular. The offset's sign flips with
        // b and when |b| crosses 1. With b=1 the offset is 0 and the radius c/2, a semicircle on
        // the chord.
        double radius = chordLen * (1.0 + bulge * bulge) / (4.0 * absBulge);
        double offset = chordLen * (1.0 / bulge - bulge) / 4.0;
        Point center = midChord.add(leftNormal.multiply(offset));

        double startAngle = Math.atan2(start.y() - center.y(), start.x() - center.x());
        double sweep = 4.0 * Math.atan(bulge);

        return new Arc(center, radius, startAngle, sweep);
    }

    static double normalizeAngle(double angle) {
        // Java's % keeps the sign of the dividend, so a negative remainder is lifted by 2π: -π/2
        // becomes 3π/2.
        double a = angle % (2 * Math.PI);
        if (a < 0)
            a += 2 * Math.PI;
        return a;
    }

    private Point pointAtAngle(double angle) {
        return new Point(
                center.x() + radius * Math.cos(angle),
                center.y() + radius * Math.sin(angle));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Arc other))
            return false;
        // Compares fields exactly, so arcs that trace the same points but have start angles
        // differing by 2π are not equal; hashCode uses the same four fields.
        return center.equals(other.center)
                && Double.compare(radius, other.radius) == 0
                && Double.compare(startAngle, other.startAngle) == 0
                && Double.compare(sweepAngle, other.sweepAngle) == 0;
    }

    @Override
    public int hashCode() {
        int result = center.hashCode();
        result = 31 * result + Double.hashCode(radius);
        result = 31 * result + Double.hashCode(startAngle);
        result = 31 * result + Double.hashCode(sweepAngle);
        return result;
    }

    @Override
    public String toString() {
        return "Arc[center=" + center + ", radius=" + radius
                + ", startAngle=" + startAngle + ", sweepAngle=" + sweepAngle + "]";
    }
}
