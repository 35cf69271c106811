/*
 * Checks point location, and the splitting of a set into connected components, on sets that hold
 * holes. The holes are made either by difference or by passing reversed rectangles.
 */
package ca.lanrazo.polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Point location against a set with a hole. */
class PointInPolygonTest {

    @Test
    void pointsInTheHoleAreOutsideAndPointsOnAnEdgeAreOnIt() {
        // A 10 by 10 square minus a 4 by 4 hole spanning (3,3) to (7,7), so (5,5) lies in the
        // hole.
        PolygonSet frame = new PolygonSet(Polygon.rectangle(0, 0, 10, 10)).difference(
                new PolygonSet(Polygon.rectangle(3, 3, 4, 4)));
        assertEquals(PointLocation.INSIDE, frame.contains(new Point(1, 1)));
        assertEquals(PointLocation.OUTSIDE, frame.contains(new Point(5, 5)));
        assertEquals(PointLocation.OUTSIDE, frame.contains(new Point(11, 5)));
        // (10,5) lies on the right outer side and must be reported as ON_EDGE, not INSIDE.
        assertEquals(PointLocation.ON_EDGE, frame.contains(new Point(10, 5)));
    }

    @Test
    void anIslandInsideAHoleKeepsItsOwnHoleWhenSplitIntoComponents() {
        // Ring 0..30 with hole 5..25, and inside that hole an island 10..20 with hole 13..17.
        PolygonSet set = new PolygonSet(Polygon.rectangle(0, 0, 30, 30), Polygon.rectangle(5, 5, 20, 20).reversed(),
                Polygon.rectangle(10, 10, 10, 10), Polygon.rectangle(13, 13, 4, 4).reversed());
        List<PolygonSet> components = set.connectedComponents();
        assertEquals(2, components.size());
        // Outer ring 900 minus its hole 400 gives 500; the island 100 minus its own hole 16 gives
        // 84, and components are expected in that order.
        assertEquals(500.0, components.get(0).area(), 1e-9);
        assertEquals(84.0, components.get(1).area(), 1e-9);
        // (15,15) sits in the island's hole, so the second component must still carry that hole
        // after the split.
        assertEquals(PointLocation.OUTSIDE, components.get(1).contains(new Point(15, 15)));
    }
}
