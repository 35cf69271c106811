/*
 * Exercises union, difference, intersection, xor and unionAll from PolygonClipper. Square cases
 * check piece counts, hole winding and areas. Arc cases compare areas with closed-form circle
 * results and check that the edges come back as arcs, not chords.
 */
package ca.lanrazo.polygon.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Boolean operations through the sweep-line engine. */
class PolygonClipperTest {

    /**
     * Absolute tolerance used for the straight-edged area checks.
     */
    private static final double EPS = 1e-9;

    /**
     * An axis-aligned square with its lower-left corner at (x, y), wrapped in a one-polygon set.
     */
    private static PolygonSet square(double x, double y, double side) {
        return new PolygonSet(Polygon.rectangle(x, y, side, side));
    }

    @Test
    void unionOfOverlappingSquaresIsOneCounterclockwiseOutline() {
        // Two areas of 100 overlap in a 5 by 5 square: 100 + 100 - 25 = 175.
        PolygonSet u = PolygonClipper.union(square(0, 0, 10), square(5, 5, 10));
        assertEquals(1, u.size());
        assertEquals(175.0, u.polygon(0).area(), EPS);
    }

    @Test
    void unionMergesSquaresThatShareAnEdge() {
        // Squares that only touch along x = 10 must merge into one outline rather than stay as two
        // pieces.
        assertEquals(1, PolygonClipper.union(square(0, 0, 10), square(10, 0, 10)).size());
    }

    @Test
    void differenceCutsAHoleThatWindsClockwise() {
        PolygonSet d = PolygonClipper.difference(square(0, 0, 10), square(3, 3, 4));
        // Outer square plus one hole; the hole's signed area is -16 because it winds clockwise,
        // and the set's area adds the signed parts to give 100 - 16 = 84.
        assertEquals(2, d.size());
        assertEquals(1, d.holes().size());
        assertEquals(-16.0, d.holes().get(0).area(), EPS);
        assertEquals(84.0, d.area(), EPS);
    }

    @Test
    void arcEdgesSurviveClippingWithTheirExactArea() {
        Point c = new Point(0, 0);
        // Two counterclockwise arcs about the origin, (5,0) to (-5,0) and back, close a full disc
        // of radius 5.
        Polygon disc = new Polygon(List.of(new Point(5, 0), new Point(-5, 0)),
                List.of(new EdgeArc(c, false), new EdgeArc(c, false)));
        PolygonSet d = PolygonClipper.difference(new PolygonSet(disc), new PolygonSet(Polygon.rectangle(0, -2, 10, 4)));
        // Circle minus the part of the strip |y| <= 2, x >= 0 that lies inside it.
        double cut = 2 * (Math.sqrt(21) + 12.5 * Math.asin(0.4));
        assertEquals(Math.PI * 25 - cut, d.area(), 1e-9);
        assertTrue(d.polygon(0).hasArcs());
    }

    @Test
    void arcThatCrossesAnEdgeTwiceBetweenVerticesIsCutAtBothCrossings() {
        Point c = new Point(0, 0);
        // With vertices at (0,-5) and (0,5), the right-hand arc crosses x = 4 twice, both times
        // strictly between its end vertices.
        Polygon disc = new Polygon(List.of(new Point(0, -5), new Point(0, 5)),
                List.of(new EdgeArc(c, false), new EdgeArc(c, false)));
        PolygonSet cap = PolygonClipper.intersection(new PolygonSet(disc), new PolygonSet(Polygon.rectangle(4, -10, 2, 20)));
        // The strip 4 <= x <= 6 takes the circular segment beyond x = 4: the half angle is
        // acos(0.8), giving 25 acos(0.8) minus the triangle 4 * 3 = 12.
        assertEquals(25 * Math.acos(0.8) - 12, cap.area(), 1e-9);
    }

    @Test
    void unionAllOfOneSetMergesItsOverlappingPolygons() {
        PolygonSet set = new PolygonSet(Polygon.rectangle(0, 0, 10, 10), Polygon.rectangle(5, 5, 10, 10));
        // The default overload and the one with an explicit fill rule, tolerance and serial
        // strategy must agree.
        for (PolygonSet u : List.of(PolygonClipper.unionAll(List.of(set)),
                PolygonClipper.unionAll(List.of(set), FillRule.NON_ZERO, 1e-9, ExecutionStrategy.serial()))) {
            assertEquals(1, u.size());
            assertEquals(175.0, u.area(), EPS);
        }
    }

    @Test
    void arcSweepingMostOfACircleIsNotFlattenedToItsShortChord() {
        // A disc of radius 10 with a tiny flat: one arc from just above (10, 0) round to just below.
        Point a = new Point(10 * Math.cos(0.003), 10 * Math.sin(0.003));
        // The ends are 0.006 rad apart near (10,0), so the counterclockwise arc from a to b sweeps
        // 2 pi - 0.006; the null closes the flat with a straight edge.
        Point b = new Point(10 * Math.cos(0.003), -10 * Math.sin(0.003));
        Polygon disc = new Polygon(List.of(a, b), Arrays.asList(new EdgeArc(new Point(0, 0), false), null));
        // A union with an empty set runs the disc alone through the engine, so any change in area
        // comes from how the arc is handled.
        PolygonSet u = PolygonClipper.union(new PolygonSet(disc), PolygonSet.empty());
        assertEquals(disc.area(), u.area(), 1e-9);
        assertTrue(u.polygon(0).hasArcs());
    }

    @Test
    void xorOfCrossedQuadrilateralsKeepsEveryLobe() {
        // Both outlines cross themselves; the XOR ring is split at a crossing into lobes.
        PolygonSet a = new PolygonSet(new Polygon(new Point(12, 8), new Point(6, 7), new Point(6, 13), new Point(12, 4)));
        PolygonSet b = new PolygonSet(new Polygon(new Point(12, 5), new Point(19, 5), new Point(19, 7), new Point(5, 9)));
        // XOR area equals union area minus intersection area, so the expected value comes from the
        // other two operations.
        double expected = PolygonClipper.union(a, b).area() - PolygonClipper.intersection(a, b).area();
        assertEquals(expected, PolygonClipper.xor(a, b).area(), EPS);
    }
}
