package ca.lanrazo.step.iso10303;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.ExtrudedSolid;
import ca.lanrazo.step.geometry.Profile;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A written STEP plate parses back into a closed solid of the same size. */
class StepWriterTest {

    @Test
    void extrudedPlateWithHoleRoundTrips() {
        Polygon outer = Polygon.rectangle(0, 0, 40, 20);
        Polygon hole = Polygon.circle(new Point(10, 10), 3, 12).reversed();
        String text = StepWriter.write(ExtrudedSolid.upright(Profile.of(outer, List.of(hole)), 6), "plate");

        StepFile file = StepParser.parse(text);
        assertTrue(file.referencesResolve());
        Mesh mesh = StepMesh.tessellate(file, 0.5);
        Aabb b = mesh.bounds();
        assertEquals(40.0, b.max().x() - b.min().x(), 1e-6);
        assertEquals(20.0, b.max().y() - b.min().y(), 1e-6);
        assertEquals(6.0, b.max().z() - b.min().z(), 1e-6);
    }
}
