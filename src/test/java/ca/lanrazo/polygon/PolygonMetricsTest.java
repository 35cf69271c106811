package ca.lanrazo.polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Area and centroid of polygons with arc edges. */
class PolygonMetricsTest {

    @Test
    void halfDiscCentroidIncludesItsArcSegment() {
        // A unit half disc: a line from (-1, 0) to (1, 0) closed by a counterclockwise semicircle.
        Polygon halfDisc = new Polygon(List.of(new Point(1, 0), new Point(-1, 0)),
                Arrays.asList(new EdgeArc(new Point(0, 0), false), null));
        assertEquals(Math.PI / 2, halfDisc.area(), 1e-9);
        Point c = halfDisc.centroid();
        assertEquals(0.0, c.x(), 1e-9);
        assertEquals(4 / (3 * Math.PI), c.y(), 1e-9);
    }
}
