package ca.lanrazo.cam.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Cleaning of the paths a part is built from. */
class PathSimplifierTest {

    @Test
    void closedPathThatStopsShortOfItsStartIsClosed() {
        // A closed 10 mm square whose last edge stops 0.5 mm short of the start.
        BasePath square = new BasePath("square", List.of(
                new LineSegment(new Point3D(0, 0), new Point3D(10, 0)),
                new LineSegment(new Point3D(10, 0), new Point3D(10, 10)),
                new LineSegment(new Point3D(10, 10), new Point3D(0, 10)),
                new LineSegment(new Point3D(0, 10), new Point3D(0, 0.5))), true);

        // Building the part cleans its paths, so the fourth edge must end exactly on the start.
        Path cleaned = new BasePart("part", new TreeSet<>(List.of(square))).getPaths().first();
        assertEquals(new Point3D(0, 0), cleaned.getSegments().get(3).end());
    }
}
