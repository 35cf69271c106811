package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Arc intersection routines for sweep-line edge splitting.
 */
final class ArcIntersection {

  private ArcIntersection() {}

  /**
   * Arc-segment intersection.
   * <p>
   * Returns 0, 1, or 2 points. Points are filtered both for containment within the arc's
   * angular range AND within the segment's parametric range [0, 1].
   */
  static List<Point> arcSegment(Arc arc, Point segA, Point segB) {
    // Empty list when the segment is degenerate, misses the circle, or both hits fall outside the
    // arc's angles.
    List<Point> result = new ArrayList<>();
    double cx = arc.center().x();
    double cy = arc.center().y();
    double r = arc.radius();
    double dx = segB.x() - segA.x();
    double dy = segB.y() - segA.y();
    double fx = segA.x() - cx;
    double fy = segA.y() - cy;
    double a = dx * dx + dy * dy;
    // A near-zero |AB|^2 would be divided by when solving for t, so such segments are treated as
    // having no hit.
    if (a < 1e-18) return result; // degenerate segment
    double b = 2.0 * (fx * dx + fy * dy);
    double c = fx * fx + fy * fy - r * r;
    double discrim = b * b - 4.0 * a * c;
    if (discrim < 0.0) return result;
    // The max guards against a tiny negative discriminant; a zero discriminant yields the same t
    // twice, a tangent point.
    double sqrtD = Math.sqrt(Math.max(0.0, discrim));
    double eps = 1e-09;
    // sign -1 then +1 gives the smaller t first, so kept points run from segA toward segB.
    for (int sign = -1; sign <= 1; sign += 2) {
      double t = (-b + sign * sqrtD) / (2.0 * a);
      if (t < -eps || t > 1.0 + eps) continue; // outside segment
      // Roots within eps outside [0, 1] are snapped onto the nearest endpoint so an endpoint hit
      // is not lost to rounding.
      t = Math.max(0.0, Math.min(1.0, t));
      double px = segA.x() + t * dx;
      double py = segA.y() + t * dy;
      double angle = Math.atan2(py - cy, px - cx);
      if (arc.containsAngle(angle)) {
        Point p = new Point(px, py);
        // Only the last kept point is compared, which is enough because at most two points are
        // produced.
        if (result.isEmpty() || !InternalGeometry.pointsEqual(result.getLast(), p, eps)) {
          result.add(p);
        }
      }
    }
    return result;
  }

  /**
   * Arc-arc intersection via radical axis.
   * <p>
   * Returns 0, 1, or 2 points. Points are filtered for containment on both arcs.
   */
  static List<Point> arcArc(Arc arc1, Arc arc2) {
    List<Point> result = new ArrayList<>();
    double cx1 = arc1.center().x(), cy1 = arc1.center().y(), r1 = arc1.radius();
    double cx2 = arc2.center().x(), cy2 = arc2.center().y(), r2 = arc2.radius();
    double eps = 1e-09;
    double ddx = cx2 - cx1;
    double ddy = cy2 - cy1;
    double d = Math.sqrt(ddx * ddx + ddy * ddy);
    // With equal centres the radical axis is undefined, so concentric arcs report nothing, even
    // when they coincide.
    if (d < eps) return result; // concentric
    if (d > r1 + r2 + eps || d < Math.abs(r1 - r2) - eps) return result; // no intersection
    // a is the distance from centre 1 to the chord midpoint along the centre line; e.g. r1 = r2 =
    // 5, d = 6 gives a = 3, h = 4.
    double a = (r1 * r1 - r2 * r2 + d * d) / (2.0 * d);
    double hsq = r1 * r1 - a * a;
    // Rounding near tangency can make hsq slightly negative; clamping yields the single tangent
    // point.
    if (hsq < 0.0) hsq = 0.0;
    double h = Math.sqrt(hsq);
    double mx = cx1 + a * ddx / d;
    double my = cy1 + a * ddy / d;
    double offX = h * ddy / d;
    double offY = h * ddx / d;
    Point p1 = new Point(mx + offX, my - offY);
    Point p2 = new Point(mx - offX, my + offY);
    if (onBothArcs(p1, arc1, arc2)) {
      result.add(p1);
    }
    // A tangent case gives p1 equal to p2, so the second copy is dropped.
    if (!InternalGeometry.pointsEqual(p1, p2, eps) && onBothArcs(p2, arc1, arc2)) {
      result.add(p2);
    }
    return result;
  }

  /** Check that point p lies within the angular range of both arcs. */
  private static boolean onBothArcs(Point p, Arc arc1, Arc arc2) {
    // Each angle is measured from its own arc's centre because containsAngle works in that arc's
    // frame.
    double a1 = Math.atan2(p.y() - arc1.center().y(), p.x() - arc1.center().x());
    double a2 = Math.atan2(p.y() - arc2.center().y(), p.x() - arc2.center().x());
    return arc1.containsAngle(a1) && arc2.containsAngle(a2);
  }
}
