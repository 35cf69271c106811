package ca.lanrazo.cam.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Where a point lands on an arc of a path. */
class ArcSegmentTest {

    @Test
    void pointJustBeforeTheStartLandsOnTheStart() {
        // Quarter arc of radius 10 about the origin, counter-clockwise from (10,0) to (0,10).
        ArcSegment arc = new ArcSegment(new Point3D(10, 0), new Point3D(0, 10), new Point3D(0, 0), false);
        // At -5 degrees: a hair before the start, three quarters of a turn past the end.
        Point3D query = new Point3D(10 * Math.cos(Math.toRadians(-5)), 10 * Math.sin(Math.toRadians(-5)));

        // The query is 5° from the start but 95° back from the end, so it clamps to parameter 0,
        // not 1.
        assertEquals(0.0, arc.getClosestParameter(query));
    }
}
