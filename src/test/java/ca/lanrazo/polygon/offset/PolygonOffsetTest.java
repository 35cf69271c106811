package ca.lanrazo.polygon.offset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Offsetting grows outlines with round corners and shrinks them with sharp ones. */
class PolygonOffsetTest {

    @Test
    void outwardOffsetAddsRoundCornersAndInwardOffsetShrinks() {
        PolygonSet square = new PolygonSet(Polygon.rectangle(0, 0, 10, 10));
        // 100 + four 10x1 strips + four quarter circles of radius 1.
        assertEquals(140 + Math.PI, square.offset(1).area(), 1e-6);
        // Shrinking each side by 1 leaves 8 x 8.
        assertEquals(64.0, square.offset(-1).area(), 1e-6);
    }

    @Test
    void inwardOffsetPastHalfTheWidthLeavesNothing() {
        // The rectangle is 4 high, so shrinking by 2.5 from each side leaves nothing.
        assertEquals(0, new PolygonSet(Polygon.rectangle(0, 0, 10, 4)).offset(-2.5).size());
    }

    @Test
    void outwardOffsetKeepsAnArcSweepingMostOfACircle() {
        // A disc of radius 10 with a tiny flat: one arc from just above (10, 0) round to just below.
        double h = 10 * Math.sin(0.003);
        Point a = new Point(10 * Math.cos(0.003), h);
        Point b = new Point(10 * Math.cos(0.003), -h);
        // Arrays.asList because List.of rejects the null that marks the straight closing edge.
        Polygon disc = new Polygon(List.of(a, b), Arrays.asList(new EdgeArc(new Point(0, 0), false), null));
        // Area + perimeter * 1 + pi for a convex outline grown by 1.
        double perimeter = 10 * (2 * Math.PI - 0.006) + 2 * h;
        assertEquals(disc.area() + perimeter + Math.PI, new PolygonSet(disc).offset(1).area(), 1e-6);
    }

    @Test
    void roundJoinOfAPathBufferFillsTheOuterCorner() {
        BufferOptions round = BufferOptions.defaults().withJoinStyle(JoinStyle.ROUND).withEndCapStyle(EndCapStyle.BUTT);
        List<Point> corner = List.of(new Point(0, 0), new Point(10, 0), new Point(10, -10));
        // Two 10x2 strips overlapping in a unit square, plus a quarter circle at the outer corner.
        assertEquals(39 + Math.PI / 4, PolygonSet.bufferPath(corner, 1, round).area(), 1e-9);
    }

    @Test
    void arcTagsWithNoCurveBufferLikeStraightEdges() {
        Point a = new Point(0, 0);
        Point b = new Point(10, 0);
        Point c = new Point(10, 10);
        Point d = new Point(20, 10);
        double straight = PolygonSet.bufferPath(new Polygon(a, b, c, d), 1).area();
        Polygon linearized = new Polygon(List.of(a, b, c, d),
                Arrays.asList(null, new EdgeArc(new Point(5, 5), false).asLinearized(), null, null));
        // Centred on its own start vertex, the arc has zero radius there.
        Polygon zeroRadius = new Polygon(List.of(a, b, c, d), Arrays.asList(null, new EdgeArc(b, false), null, null));
        // A linearized tag and a zero-radius arc must both buffer exactly like the plain straight
        // path.
        assertEquals(straight, PolygonSet.bufferPath(linearized, 1).area(), 1e-9);
        assertEquals(straight, PolygonSet.bufferPath(zeroRadius, 1).area(), 1e-9);
    }
}
