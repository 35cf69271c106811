package ca.lanrazo.cam.gcode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Toolpath extents printed in the G-code header. */
class ToolpathBoundsTest {

    @Test
    void fullCircleArcWidensTheBoundsToTheWholeCircle() {
        Point3D start = new Point3D(40, 30, -1);
        // A G2 from (40,30) back to itself about (30,30): a 10 mm radius bore.
        Toolpath toolpath = new BaseToolpath(List.of(
                BaseToolMove.rapid(new Point3D(40, 30, 5)),
                BaseToolMove.linear(start, 300.0),
                BaseToolMove.arcCW(start, new Point3D(30, 30, -1), 1000.0)));

        String gcode = new GrblGCodeGenerator(BaseMachine.createDefault("Test mill"))
                .generate(toolpath).asString();
        // The maxima of 40 come from the circle's east and north points, (40,30) and (30,40). The
        // arc's end points alone would give a Y of at most 30.
        assertTrue(gcode.contains("Bounds: X[0.0000, 40.0000] Y[0.0000, 40.0000]"), gcode);
    }
}
