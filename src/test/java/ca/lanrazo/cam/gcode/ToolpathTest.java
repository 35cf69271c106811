package ca.lanrazo.cam.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runtime estimate of a toolpath from its moves. */
class ToolpathTest {

    @Test
    void fullCircleArcIsTimedOverItsWholeCircumference() {
        Point3D start = new Point3D(10, 0, 0);
        // 10 mm feed to the start, then a G3 back to the same point about the origin, at 600 mm/min.
        Toolpath toolpath = new BaseToolpath(List.of(
                BaseToolMove.linear(start, 600.0),
                BaseToolMove.arcCCW(start, new Point3D(0, 0, 0), 600.0)));

        // The 10 mm feed at 600 mm/min (10 mm/s) takes 1 s. The circumference, 2π·10 = 20π mm,
        // takes 2π s.
        assertEquals(1.0 + 2 * Math.PI, toolpath.getEstimatedDurationSeconds(), 1e-9);
    }
}
