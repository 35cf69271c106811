package ca.lanrazo.polygon.offset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import org.junit.jupiter.api.Test;

/** Offsetting grows outlines with round corners and shrinks them with sharp ones. */
class PolygonOffsetTest {

    @Test
    void outwardOffsetAddsRoundCornersAndInwardOffsetShrinks() {
        PolygonSet square = new PolygonSet(Polygon.rectangle(0, 0, 10, 10));
        // 100 + four 10x1 strips + four quarter circles of radius 1.
        assertEquals(140 + Math.PI, square.offset(1).area(), 1e-6);
        assertEquals(64.0, square.offset(-1).area(), 1e-6);
    }

    @Test
    void inwardOffsetPastHalfTheWidthLeavesNothing() {
        assertEquals(0, new PolygonSet(Polygon.rectangle(0, 0, 10, 4)).offset(-2.5).size());
    }
}
