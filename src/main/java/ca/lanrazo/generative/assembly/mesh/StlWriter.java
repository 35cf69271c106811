package ca.lanrazo.generative.assembly.mesh;

import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializes a built {@link SpatialAssembly} through the shared {@link ca.lanrazo.stl.StlWriter} from the
 * tessellated {@link AssemblyMesh}.
 */
public final class StlWriter {

    private StlWriter() {
        // utility
    }

    /** ASCII STL of the whole assembly as one solid. */
    public static String of(String solidName, SpatialAssembly assembly) {
        // The assembly is written as one solid in world space with every part merged.
        return ascii(solidName, AssemblyMesh.of(assembly));
    }

    /** One part's standalone ASCII STL, paired with its role (so a caller can write a file per part). */
    public record PartStl(String role, String stl) {
    }

    /**
     * Every part as its own ASCII STL. Each {@code stl}'s solid name is its part's role.
     */
    public static List<PartStl> perPart(SpatialAssembly assembly) {
        final List<PartStl> out = new ArrayList<>();
        for (final PlacedPart placed : assembly.parts()) {
            // Each part is tessellated on its own and named by its role. Duplicate roles yield
            // duplicate names, and nothing here makes them unique.
            out.add(new PartStl(placed.role(), ascii(placed.role(), AssemblyMesh.ofPart(placed))));
        }
        return out;
    }

    /**
     * Wraps the triangles in a named Mesh for the shared ASCII writer.
     */
    public static String ascii(String solidName, List<Tri3> tris) {
        return ca.lanrazo.stl.StlWriter.ascii(new Mesh(solidName, tris));
    }
}
