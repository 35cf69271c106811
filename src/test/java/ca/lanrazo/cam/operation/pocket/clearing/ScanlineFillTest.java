/*
 * Checks that the sweep-line fill still places a run in a region narrower than half its stepover,
 * and that this run spans the region's full width.
 */
package ca.lanrazo.cam.operation.pocket.clearing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.cam.geometry.LineSegment;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Sweep-line fill of a pocket region. */
class ScanlineFillTest {

    @Test
    void slotThinnerThanHalfStepoverGetsOneRunThroughItsMiddle() {
        // A 20 x 1 slot filled at a 3 mm stepover.
        double[] slot = {0, 0, 20, 0, 20, 1, 0, 1};
        List<LineSegment> runs = ScanlineFill.generate(List.of(slot), 3.0, 0).segments();

        assertEquals(1, runs.size());
        assertEquals(0.0, runs.get(0).start().x(), 1e-9);
        assertEquals(20.0, runs.get(0).end().x(), 1e-9);
        // The slot spans y 0 to 1, so the run is expected at its middle, y 0.5.
        assertEquals(0.5, runs.get(0).start().y(), 1e-9);
    }
}
