package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes intersection points between two arcs, or between an arc and a line
 * segment, on an infinite circle basis then filters by angular range.
 */
final class ArcIntersections {

    private ArcIntersections() {
    }

    /**
     * Compute intersection points between an arc and a line segment.
     *
     * <p>Solves the quadratic equation for ray–circle intersection using the
     * segment parameterization {@code P = segA + t * (segB - segA)}, then
     * filters results to the arc's angular span.
     *
     * @param arc  the arc
     * @param segA segment start
     * @param segB segment end
     * @return list of unique intersection points within the arc's span (0, 1, or 2 points)
     */
    static List<Point> arcSegmentIntersections(Arc arc,
            Point segA, Point segB) {
        List<Point> result = new ArrayList<>();
        double cx = arc.center().x(), cy = arc.center().y(), r = arc.radius();
        double dx = segB.x() - segA.x(), dy = segB.y() - segA.y();
        double fx = segA.x() - cx, fy = segA.y() - cy;

        double a = dx * dx + dy * dy;
        double b = 2 * (fx * dx + fy * dy);
        double c = fx * fx + fy * fy - r * r;

        double discrim = b * b - 4 * a * c;
        // A zero-length segment makes the quadratic degenerate (a = 0, division by zero below), so
        // it yields no points.
        if (a < 1e-18) {
            return result;
        }
        if (discrim < 0) {
            return result;
        }

        // The clamp is defensive; discrim is already non-negative here. A tangent line gives sqrtD
        // = 0 and both roots coincide.
        double sqrtD = Math.sqrt(Math.max(0, discrim));
        // sign = -1 gives the smaller t first, so points come out in order along the segment from
        // segA toward segB.
        for (int sign = -1; sign <= 1; sign += 2) {
            double t = (-b + sign * sqrtD) / (2 * a);
            // Roots just outside [0, 1] by rounding are kept and then clamped, so an endpoint
            // touching the circle is not lost.
            if (t < -1e-9 || t > 1 + 1e-9) {
                continue;
            }
            t = Math.max(0, Math.min(1, t));
            double px = segA.x() + t * dx;
            double py = segA.y() + t * dy;
            double angle = Math.atan2(py - cy, px - cx);
            if (arc.containsAngle(angle)) {
                Point p = new Point(px, py);
                // Only the previous point is compared: a tangent hit produces the same point
                // twice, and this keeps one copy.
                if (result.isEmpty() || !result.getLast().approximatelyEquals(p)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /**
     * Compute intersection points between two arcs.
     *
     * <p>Uses the circle-circle intersection formulas to find points equidistant
     * from both centers, then filters by each arc's angular span.
     *
     * @param arc1 first arc
     * @param arc2 second arc
     * @return list of unique intersection points within both arcs' spans (0, 1, or 2 points)
     */
    static List<Point> arcArcIntersections(Arc arc1, Arc arc2) {
        List<Point> result = new ArrayList<>();
        double cx1 = arc1.center().x(), cy1 = arc1.center().y(), r1 = arc1.radius();
        double cx2 = arc2.center().x(), cy2 = arc2.center().y(), r2 = arc2.radius();

        double ddx = cx2 - cx1, ddy = cy2 - cy1;
        double d = Math.sqrt(ddx * ddx + ddy * ddy);

        if (d < 1e-9) {
            return result;                                      // concentric
        }
        if (d > r1 + r2 + 1e-9) {
            return result;                   // no intersection
        }
        // Tolerances on both bounds let tangent circles (internal or external) through; the hsq
        // clamp below then turns them into a single point.
        if (d < Math.abs(r1 - r2) - 1e-9) {
            return result;               // one inside the other
        }

        // a is the distance from center 1 along the center line to the chord midpoint. Example: r1
        // = r2 = 5, d = 6 gives a = 3 and h = 4.
        double a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
        double hsq = r1 * r1 - a * a;
        if (hsq < 0) {
            hsq = 0;
        }
        double h = Math.sqrt(hsq);

        double mx = cx1 + a * ddx / d;
        double my = cy1 + a * ddy / d;
        // (offX, -offY) is the center-line direction rotated a quarter turn and scaled by h, so p1
        // and p2 lie on either side of the line.
        double offX = h * ddy / d;
        double offY = h * ddx / d;

        Point p1 = new Point(mx + offX, my - offY);
        Point p2 = new Point(mx - offX, my + offY);

        // Filter by arc span
        if (isOnBothArcs(p1, arc1, arc2)) {
            result.add(p1);
        }
        // For tangent circles h = 0 and p1 equals p2, so the second copy is skipped.
        if (!p1.approximatelyEquals(p2) && isOnBothArcs(p2, arc1, arc2)) {
            result.add(p2);
        }
        return result;
    }

    /**
     * Test whether a point lies within the angular span of both arcs.
     *
     * @param p    the point to test
     * @param arc1 first arc
     * @param arc2 second arc
     * @return {@code true} if the point is within both arcs' sweep ranges
     */
    private static boolean isOnBothArcs(Point p, Arc arc1, Arc arc2) {
        // Each angle is measured from its own arc's center, because the spans are defined per arc.
        double a1 = Math.atan2(p.y() - arc1.center().y(), p.x() - arc1.center().x());
        double a2 = Math.atan2(p.y() - arc2.center().y(), p.x() - arc2.center().x());
        return arc1.containsAngle(a1) && arc2.containsAngle(a2);
    }

    /**
     * Compute intersection points between two line segments.
     *
     * @param a1 first segment start
     * @param a2 first segment end
     * @param b1 second segment start
     * @param b2 second segment end
     * @return list containing the intersection point (0 or 1 points)
     */
    static List<Point> segmentSegmentIntersections(Point a1, Point a2,
            Point b1, Point b2) {
        Point p = GeometryUtil.segmentIntersection(a1, a2, b1, b2);
        // The helper returns null when there is no intersection; that becomes an empty list.
        return p != null ? List.of(p) : List.of();
    }
}
