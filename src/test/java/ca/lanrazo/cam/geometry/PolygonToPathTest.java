package ca.lanrazo.cam.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Conversion of engine polygons with fitted arcs into paths. */
class PolygonToPathTest {

    @Test
    void nearlyStraightEdgeWithAVeryLargeRadiusBecomesAnArc() {
        // The bottom edge bows 0.0625 mm over 100 mm: radius about 20000 about (50, 20000).
        Polygon polygon = new Polygon(
                Arrays.asList(new Point(0, 0), new Point(100, 0), new Point(50, 30)),
                Arrays.asList(new EdgeArc(new Point(50, 20000), false), null, null));

        Path path = PolygonToPath.toPath(polygon, "bow", null);
        ArcSegment bow = assertInstanceOf(ArcSegment.class, path.getSegments().get(0));
        // The radius is the distance from (50, 20000) to an end: sqrt(50² + 20000²) ≈ 20000.0625.
        // Such a nearly straight edge must still come back as an arc.
        assertEquals(20000.0625, bow.getRadius(), 1e-3);
    }

    @Test
    void arcSweepingMostOfACircleWithCloseEndsStaysAnArc() {
        // The first edge runs clockwise almost all the way round a radius-10 circle; its ends are 0.01 apart.
        Polygon polygon = new Polygon(
                Arrays.asList(new Point(10, -0.005), new Point(10, 0.005)),
                Arrays.asList(new EdgeArc(new Point(0, 0), true), null));

        Path path = PolygonToPath.toPath(polygon, "ring", null);
        ArcSegment ring = assertInstanceOf(ArcSegment.class, path.getSegments().get(0));
        // Although the ends are only 0.01 apart, the clockwise sweep between them covers almost
        // 360°. A radius of 10 shows that the long arc was kept.
        assertEquals(10.0, ring.getRadius(), 1e-3);
    }
}
