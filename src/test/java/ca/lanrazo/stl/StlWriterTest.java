/*
 * Writes one fixed four-triangle tetrahedron as binary STL and as ASCII STL, reads each back with
 * the matching reader, and checks the triangle count, the bounding box and the binary byte length.
 */
package ca.lanrazo.stl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;

import java.util.List;

import org.junit.jupiter.api.Test;

/** STL written in either form reads back as the same triangles. */
class StlWriterTest {

    /**
     * The vertices span x 0..1, y 0..1 and z 0..2, which gives the expected bounds (0,0,0) to
     * (1,1,2).
     */
    private static final Mesh TETRA = new Mesh("tetra", List.of(
            new Tri3(new Vec3(0, 0, 0), new Vec3(0, 1, 0), new Vec3(1, 0, 0)),
            new Tri3(new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 2)),
            new Tri3(new Vec3(0, 0, 0), new Vec3(0, 0, 2), new Vec3(0, 1, 0)),
            new Tri3(new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 2))));

    @Test
    void binaryAndAsciiRoundTrip() {
        // Binary output goes through read and ASCII output through readAscii; both results must
        // pass the same checks.
        for (Mesh back : List.of(StlReader.read(StlWriter.binary(TETRA)), StlReader.readAscii(StlWriter.ascii(TETRA)))) {
            assertEquals(4, back.triangleCount());
            Aabb b = back.bounds();
            assertEquals(new Vec3(0, 0, 0), b.min());
            assertEquals(new Vec3(1, 1, 2), b.max());
        }
        // 84-byte header and count, then 50 bytes per facet.
        assertEquals(84 + 4 * 50, StlWriter.binary(TETRA).length);
    }
}
