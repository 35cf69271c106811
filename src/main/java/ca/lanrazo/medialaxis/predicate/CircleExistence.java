package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.event.SiteEvent;

/**
 * Decides whether three consecutive beach line arcs can meet in a circle event, before any circle
 * is computed. Sites are passed points first, then segments, with the original position of the
 * odd site given as an index (1 to 3), as {@link CircleFormationPredicate} orders them.
 *
 * <p>A circle event exists only if the sites are met clockwise along the circle, which for three
 * points is a right turn.
 */
final class CircleExistence {

    private CircleExistence() {
    }

    /** Three points: they must make a right turn. */
    static boolean ppp(SiteEvent site1, SiteEvent site2, SiteEvent site3) {
        // Only RIGHT counts: a left turn or collinear points give no circle event.
        return Orientation.eval(site1.point0(), site2.point0(), site3.point0()) == OrientationType.RIGHT;
    }

    /**
     * Two points and a segment; {@code segmentIndex} is the beach line position of the segment.
     */
    static boolean pps(SiteEvent site1, SiteEvent site2, SiteEvent site3, int segmentIndex) {
        if (segmentIndex == 2) {
            // The segment lies between the two points: the only impossible case is the segment
            // joining exactly those two points.
            return !site3.point0().equals(site1.point0()) || !site3.point1().equals(site2.point0());
        }
        OrientationType orient1 = Orientation.eval(site1.point0(), site2.point0(), site3.point0());
        OrientationType orient2 = Orientation.eval(site1.point0(), site2.point0(), site3.point1());
        // With the segment first and site1 not left of site2, only the segment's point0 is tested.
        if (segmentIndex == 1 && site1.x0() >= site2.x0()) {
            return orient1 == OrientationType.RIGHT;
        } else if (segmentIndex == 3 && site2.x0() >= site1.x0()) {
            return orient2 == OrientationType.RIGHT;
        }
        // Otherwise either endpoint of the segment being on the right of the two points is enough.
        return orient1 == OrientationType.RIGHT || orient2 == OrientationType.RIGHT;
    }

    /**
     * A point and two segments; {@code pointIndex} is the beach line position of the point.
     */
    static boolean pss(SiteEvent site1, SiteEvent site2, SiteEvent site3, int pointIndex) {
        // Two sides of one segment never meet again.
        if (site2.sortedIndex() == site3.sortedIndex()) {
            return false;
        }
        if (pointIndex == 2) {
            // With the point in the middle, a non-inverted site2 followed by an inverted site3
            // never forms a circle.
            if (!site2.isInverse() && site3.isInverse()) {
                return false;
            }
            if (site2.isInverse() == site3.isInverse()
                    && Orientation.eval(site2.point0(), site1.point0(), site3.point1()) != OrientationType.RIGHT) {
                return false;
            }
        }
        return true;
    }

    /** Three segments: neighbouring arcs must belong to different segments. */
    static boolean sss(SiteEvent site1, SiteEvent site2, SiteEvent site3) {
        // Only neighbours are checked; site1 and site3 may belong to the same segment.
        return site1.sortedIndex() != site2.sortedIndex() && site2.sortedIndex() != site3.sortedIndex();
    }
}
