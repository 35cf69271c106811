package ca.lanrazo.step.iso10303;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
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
        // A 12-segment circle, reversed so its winding opposes the outer rectangle and it reads as
        // a hole. It lies inside the outline, so the bounds stay 40 x 20.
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

    /** Faces authored with normals into the solid still give a preview mesh facing outward. */
    @Test
    void plateWithInwardFaceNormalsMeshesOutward() {
        String text = StepWriter.write(ExtrudedSolid.upright(Profile.of(Polygon.rectangle(0, 0, 40, 20)), 6), "plate");
        // Flips each ADVANCED_FACE's final same-sense flag from .T. to .F. The [^;]* keeps each
        // match within a single entity.
        String reversed = text.replaceAll("(ADVANCED_FACE\\([^;]*),\\.T\\.\\);", "$1,.F.);");
        assertTrue(reversed.contains(",.F.);"));

        Mesh mesh = StepMesh.tessellate(StepParser.parse(reversed), 0.5);
        // The divergence theorem gives +volume for a closed mesh whose triangles face outward.
        double volume = 0;
        for (Tri3 t : mesh.triangles()) {
            // Each triangle adds the signed volume of its tetrahedron with the origin, a·(b×c)/6.
            // For the plate the sum is 40·20·6 = 4800.
            volume += t.a().dot(t.b().cross(t.c())) / 6;
        }
        assertEquals(40 * 20 * 6, volume, 1e-6);
    }
}
