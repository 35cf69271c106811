package ca.lanrazo.cam.toolpath.entry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Slot entry on a closed 10 mm square: 5 mm forward along the contour, then 5 mm back. */
class SlotEntryTest {

    /**
     * A closed square at Z −10 with a 40 mm perimeter. Distance runs from (0, 0) along +x, then
     * up, across and back down.
     */
    private static final Path SQUARE = new BasePath("square", List.of(
            new LineSegment(new Point3D(0, 0, -10), new Point3D(10, 0, -10)),
            new LineSegment(new Point3D(10, 0, -10), new Point3D(10, 10, -10)),
            new LineSegment(new Point3D(10, 10, -10), new Point3D(0, 10, -10)),
            new LineSegment(new Point3D(0, 10, -10), new Point3D(0, 0, -10))), true);

    @Test
    void returnLegOnTheEntrySideStopsAtTheEntry() {
        // Distance 2 is (2, 0). The slot goes forward 5 mm to (7, 0), then back 5 mm to (2, 0).
        List<PathSegment> slot = slotAt(2);

        assertEquals(10.0, xyLength(slot), 1e-9);
        assertEquals(2.0, slot.getLast().end().x(), 1e-9);
        assertEquals(0.0, slot.getLast().end().y(), 1e-9);
    }

    @Test
    void returnLegBackAcrossTheSeamFollowsTheCorner() {
        // Distance 38 is (0, 2). The slot runs forward across the seam at 40 to (3, 0), then back
        // around the corner to (0, 2).
        List<PathSegment> slot = slotAt(38);

        assertEquals(10.0, xyLength(slot), 1e-9);
        assertEquals(0.0, slot.getLast().end().x(), 1e-9);
        assertEquals(2.0, slot.getLast().end().y(), 1e-9);
    }

    private static List<PathSegment> slotAt(double entryDistance) {
        // 45 degrees over a 10 mm drop gives a 10 mm ramp, 5 mm each way.
        EntryContext context = EntryContext.builder()
                .entryPoint(SQUARE.getPointAtDistance(entryDistance).getPoint(SQUARE))
                .startZ(0).targetZ(-10).feedRate(500)
                .path(SQUARE).pathPoint(SQUARE.getPointAtDistance(entryDistance))
                .build();
        return new SlotEntry(45).generateEntry(context);
    }

    /**
     * Only XY length is summed, so the 10 mm drop of the ramp does not count.
     */
    private static double xyLength(List<PathSegment> segments) {
        double length = 0;
        for (PathSegment seg : segments) {
            length += Math.hypot(seg.end().x() - seg.start().x(), seg.end().y() - seg.start().y());
        }
        return length;
    }
}
