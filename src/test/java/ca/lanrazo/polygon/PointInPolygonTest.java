package ca.lanrazo.polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Point location against a set with a hole. */
class PointInPolygonTest {

    @Test
    void pointsInTheHoleAreOutsideAndPointsOnAnEdgeAreOnIt() {
        PolygonSet frame = new PolygonSet(Polygon.rectangle(0, 0, 10, 10)).difference(
                new PolygonSet(Polygon.rectangle(3, 3, 4, 4)));
        assertEquals(PointLocation.INSIDE, frame.contains(new Point(1, 1)));
        assertEquals(PointLocation.OUTSIDE, frame.contains(new Point(5, 5)));
        assertEquals(PointLocation.OUTSIDE, frame.contains(new Point(11, 5)));
        assertEquals(PointLocation.ON_EDGE, frame.contains(new Point(10, 5)));
    }
}
