package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;

/**
 * Event ordering predicate for event queuing.
 * <p>
 * <strong>Implementation Notes:</strong>
 * <ul>
 *   <li>Compares event sort coordinates with relative tolerance</li>
 * </ul>
 */
public final class EventComparison {

    /**
     * Relative tolerance for near-equal coordinate comparisons.
     * Scaled by operand magnitude to handle both large and small coordinates.
     */
    private static final double RELATIVE_TOLERANCE = 1.0E-12;

    private EventComparison() {
    }

    /**
     * Computes local epsilon scaled to operand magnitude.
     */
    private static double scaledEpsilon(double a, double b) {
        double maxMagnitude = Math.max(Math.abs(a), Math.abs(b));
        return Math.max(Constants.EPSILON_FLOOR, maxMagnitude * RELATIVE_TOLERANCE);
    }

    /**
     * Checks if segment is vertical using local scaled epsilon for tiny values.
     */
    private static boolean isVertical(SiteEvent site) {
        double x0 = site.point0().x();
        double x1 = site.point1().x();
        double charScale = Math.max(Math.abs(x0), Math.abs(x1));
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * RELATIVE_TOLERANCE);
        return Math.abs(x0 - x1) < eps;
    }

    /**
     * Site-to-site event comparison.
     */
    public static boolean lessThan(SiteEvent lhs, SiteEvent rhs) {
        // Exact comparison on x0 here, unlike the tolerant site-versus-circle comparisons below;
        // equal x0 falls through to the site-kind rules.
        if (lhs.x0() != rhs.x0()) {
            return lhs.x0() < rhs.x0();
        }

        if (!lhs.isSegment()) {
            if (!rhs.isSegment()) {
                return lhs.y0() < rhs.y0();
            }
            // At equal x0 a point sorts before any non-vertical segment, and before a vertical one
            // only if not above its start.
            return !isVertical(rhs) || (lhs.y0() <= rhs.y0());
        }
        if (isVertical(rhs)) {
            return isVertical(lhs) && (lhs.y0() < rhs.y0());
        }
        if (isVertical(lhs)) {
            return true;
        }
        if (lhs.y0() != rhs.y0()) {
            return lhs.y0() < rhs.y0();
        }
        // Segments sharing a start point are ordered by which side of lhs the other end lies on.
        return Orientation.eval(lhs.point1(), lhs.point0(), rhs.point1()) == OrientationType.LEFT;
    }

    /**
     * Site-to-circle event comparison.
     */
    public static boolean lessThan(SiteEvent lhs, CircleEvent rhs) {
        double eps = scaledEpsilon(lhs.x0(), rhs.lowerX());
        // Site comes first only when strictly below lowerX by more than the scaled tolerance, so
        // near-equal site and circle events are never less in either direction.
        return (lhs.x0() < rhs.lowerX()) && (Math.abs(lhs.x0() - rhs.lowerX()) > eps);
    }

    /**
     * Circle-to-site event comparison.
     */
    public static boolean lessThan(CircleEvent lhs, SiteEvent rhs) {
        double eps = scaledEpsilon(lhs.lowerX(), rhs.x0());
        return (lhs.lowerX() < rhs.x0()) && (Math.abs(lhs.lowerX() - rhs.x0()) > eps);
    }

    /**
     * Circle-to-circle event comparison.
     */
    public static boolean lessThan(CircleEvent lhs, CircleEvent rhs) {
        double epsX = scaledEpsilon(lhs.lowerX(), rhs.lowerX());
        if (Math.abs(lhs.lowerX() - rhs.lowerX()) > epsX) {
            return lhs.lowerX() < rhs.lowerX();
        }
        // lowerX values within tolerance are treated as a tie and broken by center y, itself
        // compared with tolerance.
        double epsY = scaledEpsilon(lhs.y(), rhs.y());
        return (lhs.y() < rhs.y()) && (Math.abs(lhs.y() - rhs.y()) > epsY);
    }

}
