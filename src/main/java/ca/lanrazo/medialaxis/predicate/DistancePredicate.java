/*
 * Decides whether the left site's arc lies nearer than the right site's arc for a new point. eval
 * picks pp, ps or ss by whether each site is a point or a segment. ps first tries the sign-based
 * shortcut fastPs, and computes the two arc values only when it returns UNDEFINED. pp and ss
 * compare arc values from findDistanceToPointArc and findDistanceToSegmentArc. Every tolerance
 * grows with operand magnitude but is never smaller than Constants.EPSILON_FLOOR, and the class
 * keeps no state between calls.
 */
package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.arith.RobustFma;
import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.event.SiteEvent;
import ca.lanrazo.polygon.Point;

/**
 * Distance comparison predicate.
 * <p>
 * <strong>Implementation Notes:</strong>
 * <ul>
 *   <li>Uses local relative tolerance scaled by operand magnitude</li>
 *   <li>Robust cross product for point-segment distance calculations</li>
 * </ul>
 */
public final class DistancePredicate {

    /**
     * Relative tolerance for near-zero comparisons.
     * Scaled by operand magnitude to handle both large and small coordinates.
     */
    private static final double RELATIVE_TOLERANCE = 1.0E-12;

    private DistancePredicate() {
    }

    /**
     * Computes local epsilon scaled to operand magnitude.
     */
    private static double scaledEpsilon(double a, double b) {
        // The tolerance scales with the larger operand: for a = 1e6 and b = 2 it is 1e6 × 1e-12 =
        // 1e-6, unless the floor is larger.
        double maxMagnitude = Math.max(Math.abs(a), Math.abs(b));
        return Math.max(Constants.EPSILON_FLOOR, maxMagnitude * RELATIVE_TOLERANCE);
    }

    /**
     * Checks if segment is vertical using local scaled epsilon for tiny values.
     */
    static boolean isVertical(SiteEvent site) {
        double x0 = site.point0().x();
        double x1 = site.point1().x();
        double charScale = Math.max(Math.abs(x0), Math.abs(x1));
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * RELATIVE_TOLERANCE);
        // Example: x0 = 1000 and x1 = 1000 + 1e-10 give an eps of at least 1e-9, so the segment
        // counts as vertical.
        return Math.abs(x0 - x1) < eps;
    }

    /**
     * Evaluates distance predicate using fast inline paths.
     */
    public static boolean eval(SiteEvent leftSite, SiteEvent rightSite, Point newPoint) {
        // Returns true when the left site is nearer. A mix of point and segment always reaches ps
        // with the point first; reverseOrder = true tells ps that the point was originally the
        // right site.
        if (!leftSite.isSegment()) {
            if (!rightSite.isSegment()) {
                return pp(leftSite, rightSite, newPoint);
            }
            return ps(leftSite, rightSite, newPoint, false);
        }
        if (!rightSite.isSegment()) {
            return ps(rightSite, leftSite, newPoint, true);
        }
        return ss(leftSite, rightSite, newPoint);
    }

    /**
     * Point-point distance comparison.
     */
    private static boolean pp(SiteEvent leftSite, SiteEvent rightSite, Point newPoint) {
        Point leftPoint = leftSite.point0();
        Point rightPoint = rightSite.point0();

        // Decides by y before computing arcs: with left (0,0), right (5,2) and a new point at y =
        // 3, the left x is smaller and 3 >= 2, so the result is true at once. Equal x compares the
        // new y with the midpoint of the two site ys.
        if (leftPoint.x() > rightPoint.x()) {
            if (newPoint.y() <= leftPoint.y()) {
                return false;
            }
        } else if (leftPoint.x() < rightPoint.x()) {
            if (newPoint.y() >= rightPoint.y()) {
                return true;
            }
        } else {
            return (leftPoint.y() + rightPoint.y()) < (2 * newPoint.y());
        }
        double dist1 = findDistanceToPointArc(leftSite, newPoint);
        double dist2 = findDistanceToPointArc(rightSite, newPoint);
        return dist1 < dist2;
    }

    /**
     * Point-segment distance comparison.
     */
    private static boolean ps(SiteEvent leftSite, SiteEvent rightSite, Point newPoint, boolean reverseOrder) {
        PredicateResult fastRes = fastPs(leftSite, rightSite, newPoint, reverseOrder);
        if (fastRes != PredicateResult.UNDEFINED) {
            return fastRes == PredicateResult.LESS;
        }
        double dist1 = findDistanceToPointArc(leftSite, newPoint);
        double dist2 = findDistanceToSegmentArc(rightSite, newPoint);
        // dist1 always belongs to the point, so XOR with reverseOrder turns "point nearer" into
        // "left nearer".
        return reverseOrder ^ (dist1 < dist2);
    }

    /**
     * Segment-segment distance comparison.
     */
    private static boolean ss(SiteEvent leftSite, SiteEvent rightSite, Point newPoint) {
        // When both sites share a sorted index, only the side of the new point relative to
        // point0→point1 decides, and LEFT gives true.
        if (leftSite.sortedIndex() == rightSite.sortedIndex()) {
            return Orientation.eval(leftSite.point0(), leftSite.point1(), newPoint) == OrientationType.LEFT;
        }
        double dist1 = findDistanceToSegmentArc(leftSite, newPoint);
        double dist2 = findDistanceToSegmentArc(rightSite, newPoint);
        return dist1 < dist2;
    }

    /**
     * Calculates parabolic arc height for point-point events.
     */
    private static double findDistanceToPointArc(SiteEvent site, Point point) {
        double dx = site.x() - point.x();
        double dy = site.y() - point.y();
        // Example: site (0,3) and point (4,0) give dx = -4 and dy = 3, so the value is (16 + 9) /
        // -8 = -3.125.
        return (dx * dx + dy * dy) / (2 * dx);
    }

    /**
     * Calculates parabolic arc height for point-segment events.
     */
    private static double findDistanceToSegmentArc(SiteEvent site, Point point) {
        if (isVertical(site)) {
            // The general formula divides by a1 * a1 when b1 is negative, and a1 vanishes for a
            // vertical segment.
            return (site.x() - point.x()) / 2;
        }
        Point segment0 = site.point0();
        Point segment1 = site.point1();
        double a1 = (segment1.x() - segment0.x());
        double b1 = (segment1.y() - segment0.y());
        double k = Math.sqrt(a1 * a1 + b1 * b1);
        // 1/(b1 + k) equals (k - b1)/a1² because k² - b1² = a1²; choosing by the sign of b1 avoids
        // cancellation. Example: direction (3,-4) gives (5 + 4)/9 = 1, the same as 1/(-4 + 5).
        if (!RobustFma.isNeg(b1)) {
            k = 1.0 / (b1 + k);
        } else {
            k = (k - b1) / (a1 * a1);
        }
        double crossProduct = RobustFma.robustCrossProduct(segment1.x() - segment0.x(), segment1.y() - segment0.y(),
                point.x() - segment0.x(), point.y() - segment0.y());
        return k * crossProduct;
    }

    /**
     * Fast-path distance comparison for point-segment events.
     */
    private static PredicateResult fastPs(SiteEvent leftSite, SiteEvent rightSite, Point newPoint,
                                          boolean reverseOrder) {
        Point sitePoint = leftSite.point0();
        Point segmentStart = rightSite.point0();
        Point segmentEnd = rightSite.point1();
        // A new point that is not strictly right of the segment is settled by the inverse flag
        // alone.
        if (Orientation.eval(segmentStart, segmentEnd, newPoint) != OrientationType.RIGHT) {
            if (!rightSite.isInverse()) {
                return PredicateResult.LESS;
            }
            return PredicateResult.MORE;
        }
        double difX = newPoint.x() - sitePoint.x();
        double difY = newPoint.y() - sitePoint.y();
        double a = (segmentEnd.x() - segmentStart.x());
        double b = (segmentEnd.y() - segmentStart.y());

        // Only a new point below the site point in normal order, or above it in reversed order, is
        // decided here; the other cases use the arc values.
        if (isVertical(rightSite)) {
            if (newPoint.y() < sitePoint.y() && !reverseOrder) {
                return PredicateResult.MORE;
            }
            if (newPoint.y() > sitePoint.y() && reverseOrder) {
                return PredicateResult.LESS;
            }
            return PredicateResult.UNDEFINED;
        }

        OrientationType orientation = Orientation.eval(segmentEnd.x() - segmentStart.x(),
                segmentEnd.y() - segmentStart.y(), newPoint.x() - sitePoint.x(), newPoint.y() - sitePoint.y());
        if (orientation == OrientationType.LEFT) {
            if (!rightSite.isInverse()) {
                if (reverseOrder) {
                    return PredicateResult.LESS;
                }
                return PredicateResult.UNDEFINED;
            } else {
                if (reverseOrder) {
                    return PredicateResult.UNDEFINED;
                }
                return PredicateResult.MORE;
            }
        }

        // Compares a·(dy² − dx²) with 2·b·dx·dy, where dx and dy run from the site point to the
        // new point. A definite answer comes only from a difference beyond the scaled tolerance in
        // the direction set by reverseOrder; otherwise the result is UNDEFINED and ps computes the
        // arcs.
        double fastLeftExpr = a * (difY + difX) * (difY - difX);
        double fastRightExpr = 2 * b * difX * difY;
        double eps = scaledEpsilon(fastLeftExpr, fastRightExpr);
        if (Math.abs(fastLeftExpr - fastRightExpr) > eps) {
            if (fastLeftExpr > fastRightExpr ^ reverseOrder) {
                if (reverseOrder) {
                    return PredicateResult.LESS;
                }
                return PredicateResult.MORE;
            }
            return PredicateResult.UNDEFINED;
        }
        return PredicateResult.UNDEFINED;
    }

}
