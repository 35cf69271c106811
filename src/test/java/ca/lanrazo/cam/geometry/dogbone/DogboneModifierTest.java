package ca.lanrazo.cam.geometry.dogbone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Dog-bone reliefs on a closed contour. */
class DogboneModifierTest {

    @Test
    void anEndTrimmedAwayByBothCornerReliefsIsDroppedNotReversed() {
        // A 6 x 20 slot cut inside with a 6 mm tool: each 90° corner relief trims 4.24 mm off the
        // 6 mm ends, so nothing of them remains.
        Point3D a = new Point3D(0, 0), b = new Point3D(6, 0), c = new Point3D(6, 20), d = new Point3D(0, 20);
        BasePath slot = new BasePath("slot", List.of(new LineSegment(a, b), new LineSegment(b, c),
                new LineSegment(c, d), new LineSegment(d, a)), true);
        // Each relief trims 3√2 ≈ 4.24 mm, so the two together (8.48 mm) exceed the 6 mm end.
        List<PathSegment> out = new CornerDogboneModifier(slot, 6.0, CutSide.INSIDE).getSegments();
        for (PathSegment seg : out) {
            if (seg instanceof LineSegment line) {
                // Every line left runs the same way as the long side it lies on.
                Point3D dir = line.end().subtract(line.start());
                // Lines left of x = 3 lie on the d-to-a side and run down. Those right of it lie
                // on b-to-c and run up.
                assertTrue(Math.abs(dir.x()) < 1e-9 && line.start().x() < 3 == dir.y() < 0,
                        "reversed or stray line " + line.start() + " -> " + line.end());
            }
        }
    }
}
