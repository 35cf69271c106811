package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.polygon.Point;

/**
 * Sweep order of points: by x, then by y.
 */
public final class PointComparison {

    private PointComparison() {
    }

    /** True if {@code lhs} comes strictly before {@code rhs} in sweep order. */
    public static boolean lessThan(Point lhs, Point rhs) {
        // Equal x falls back to y, so a point is never less than itself.
        if (lhs.x() == rhs.x()) {
            return lhs.y() < rhs.y();
        }
        return lhs.x() < rhs.x();
    }
}
