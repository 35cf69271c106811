package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

/**
 * Internal geometry predicates and utilities shared across the clip pipeline.
 */
final class InternalGeometry {

  private InternalGeometry() {}

  /**
   * Cross product of vectors (pt1, pt2) and (pt2, pt3). Positive = left turn (CCW),
   * negative = right turn (CW), zero = collinear.
   */
  static double crossProduct(Point pt1, Point pt2, Point pt3) {
    // Sign flips if the point order is reversed; callers rely on CCW order giving a positive
    // result.
    return (pt2.x() - pt1.x()) * (pt3.y() - pt2.y())
        - (pt2.y() - pt1.y()) * (pt3.x() - pt2.x());
  }

  /** Dot product of vectors (pt1, pt2) and (pt2, pt3). Positive = same direction. */
  static double dotProduct(Point pt1, Point pt2, Point pt3) {
    return (pt2.x() - pt1.x()) * (pt3.x() - pt2.x())
        + (pt2.y() - pt1.y()) * (pt3.y() - pt2.y());
  }

  /**
   * True if two points are within the given epsilon on both axes.
   */
  static boolean pointsEqual(Point a, Point b, double epsilon) {
    // Per-axis test, not Euclidean distance, so points up to eps*sqrt(2) apart may count as equal.
    return Math.abs(a.x() - b.x()) < epsilon && Math.abs(a.y() - b.y()) < epsilon;
  }

  /**
   * True if value is within epsilon of zero.
   */
  static boolean isAlmostZero(double value, double epsilon) {
    return Math.abs(value) <= epsilon;
  }

  /**
   * True if three points are collinear. Uses the cross product against epsilon first, then
   * falls back to an angular tolerance relative to the edge lengths.
   */
  static boolean isCollinear(Point pt1, Point sharedPt, Point pt2, double epsilon) {
    double cross = crossProduct(pt1, sharedPt, pt2);
    // An absolute cross product test fails for long edges, whose cross product grows with their
    // lengths.
    if (Math.abs(cross) <= epsilon) return true;
    // Fallback: angular tolerance scaled by the squared edge lengths
    double dx1 = sharedPt.x() - pt1.x();
    double dy1 = sharedPt.y() - pt1.y();
    double dx2 = pt2.x() - sharedPt.x();
    double dy2 = pt2.y() - sharedPt.y();
    double len1sq = dx1 * dx1 + dy1 * dy1;
    double len2sq = dx2 * dx2 + dy2 * dy2;
    // If cross product is small relative to edge lengths, treat as collinear
    return cross * cross <= epsilon * epsilon * len1sq * len2sq;
  }

  /**
   * Find the intersection of two line segments. Returns the intersection point via the
   * provided array [0]=x, [1]=y. Returns false if the segments are parallel (det near zero).
   * <p>
   * The intersection parameter t on ln1 is clamped to [0, 1].
   * The caller should only call this when the segments are known to intersect.
   */
  static boolean getIntersectPoint(
      Point ln1a, Point ln1b, Point ln2a, Point ln2b, double[] outXy, double epsilon) {
    double dy1 = ln1b.y() - ln1a.y();
    double dx1 = ln1b.x() - ln1a.x();
    double dy2 = ln2b.y() - ln2a.y();
    double dx2 = ln2b.x() - ln2a.x();
    double det = dy1 * dx2 - dy2 * dx1;
    // On parallel or near-parallel lines the output is zeroed so callers never read stale
    // coordinates.
    if (Math.abs(det) < epsilon) {
      outXy[0] = 0;
      outXy[1] = 0;
      return false;
    }
    double t = ((ln1a.x() - ln2a.x()) * dy2 - (ln1a.y() - ln2a.y()) * dx2) / det;
    // Clamping keeps the result on ln1 even when the lines meet beyond its ends.
    if (t <= 0.0) {
      outXy[0] = ln1a.x();
      outXy[1] = ln1a.y();
    } else if (t >= 1.0) {
      outXy[0] = ln1b.x();
      outXy[1] = ln1b.y();
    } else {
      outXy[0] = ln1a.x() + t * dx1;
      outXy[1] = ln1a.y() + t * dy1;
    }
    return true;
  }

  /**
   * Test whether two segments properly intersect (cross each other). Uses the CCW
   * orientation test.
   */
  static boolean segsIntersect(Point seg1a, Point seg1b, Point seg2a, Point seg2b) {
    // Strict < 0 means touching at an endpoint or collinear overlap does not count as
    // intersecting.
    return crossProduct(seg1a, seg2a, seg2b) * crossProduct(seg1b, seg2a, seg2b) < 0
        && crossProduct(seg2a, seg1a, seg1b) * crossProduct(seg2b, seg1a, seg1b) < 0;
  }

  /**
   * Inverse slope of an edge: dx/dy. Returns -INFINITY for horizontal edges going right,
   * +INFINITY for horizontal edges going left.
   */
  static double getDx(Point pt1, Point pt2) {
    double dy = pt2.y() - pt1.y();
    // Horizontal edges get an infinite slope whose sign encodes direction, so sorting by dx still
    // orders them.
    if (Math.abs(dy) > 0.0) {
      return (pt2.x() - pt1.x()) / dy;
    } else if (pt2.x() > pt1.x()) {
      return Double.NEGATIVE_INFINITY;
    } else {
      return Double.POSITIVE_INFINITY;
    }
  }

  /**
   * X coordinate of an active edge at sweep position currentY. Handles exact endpoints and
   * plain linear interpolation. For arc edges see {@link #arcTopX}.
   */
  static double topX(SweepActive ae, double currentY) {
    // Exact endpoint matches return stored coordinates rather than interpolated ones; vertical
    // edges skip the multiply.
    if (currentY == ae.top.y() || ae.top.x() == ae.bot.x()) return ae.top.x();
    if (currentY == ae.bot.y()) return ae.bot.x();
    return ae.bot.x() + ae.dx * (currentY - ae.bot.y());
  }

  // ---- Arc-aware TopX dispatch ----
  /**
   * Top-X of an active edge, dispatching to arc computation when the edge has arc parameters.
   * Edges with edgeArc=null follow the plain linear path.
   */
  static double arcAwareTopX(SweepActive ae, double currentY, double epsilon) {
    if (ae.edgeArc == null) return topX(ae, currentY);
    return arcTopX(ae, currentY, epsilon);
  }

  /**
   * Arc mathematical topX at sweep position currentY.
   */
  private static double arcTopX(SweepActive ae, double currentY, double epsilon) {
    // Endpoints are matched within epsilon so the arc result agrees with the stored vertex
    // positions.
    if (Math.abs(currentY - ae.top.y()) < epsilon) return ae.top.x();
    if (Math.abs(currentY - ae.bot.y()) < epsilon) return ae.bot.x();
    double dy = currentY - ae.arcCy;
    double disc = ae.arcR * ae.arcR - dy * dy;
    // Near the arc's top or bottom, rounding can push disc below zero; clamping returns the centre
    // x.
    if (disc < 0) disc = 0;
    double sqrtDisc = Math.sqrt(disc);
    // Only one half of the circle is used, so the edge must not cross its centre's horizontal
    // extent on both sides.
    return ae.arcRightSide ? ae.arcCx + sqrtDisc : ae.arcCx - sqrtDisc;
  }

  /**
   * Returns the arc if it is present and not linearized, otherwise null.
   */
  static EdgeArc activeArc(EdgeArc ea) {
    // Linearized arcs are treated as straight edges by the sweep.
    return (ea == null || ea.linearized()) ? null : ea;
  }
}
