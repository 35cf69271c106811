package ca.lanrazo.generative.assembly.step;

import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.step.geometry.ExtrudedSolid;
import ca.lanrazo.step.geometry.Frame;
import ca.lanrazo.step.geometry.Profile;
import ca.lanrazo.step.geometry.Vec3;
import ca.lanrazo.step.iso10303.StepModel;
import ca.lanrazo.step.iso10303.StepWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds ISO 10303-21 documents for a {@link SpatialAssembly}, representing each placed generative
 * {@link ca.lanrazo.generative.model.Part} as an analytic extruded solid: the part profile placed by the
 * part's frame and extruded by its thickness.
 */
public final class StepExport {

    /** One part's standalone STEP Part 21 file, paired with its role (so a caller can write a file per part). */
    public record PartStep(String role, String step) {
    }

    private StepExport() {
        // utility
    }

    /** The whole assembly as a Part 21 model of analytic extruded solids, one per placed part. */
    public static StepModel model(String product, SpatialAssembly assembly) {
        final List<ExtrudedSolid> solids = new ArrayList<>(assembly.parts().size());
        for (final PlacedPart placed : assembly.parts()) {
            solids.add(solid(placed));
        }
        return new StepModel(product, solids);
    }

    /** One part as an analytic extruded solid: its outline+holes profile, thickness, and frame. */
    public static ExtrudedSolid solid(PlacedPart placed) {
        final Part part = placed.part();
        // Unlike the STL mesh, the profile carries only the outline and through-holes, so engrave
        // pockets don't appear in STEP output.
        final Profile profile = Profile.of(part.outline(), part.features());
        // The extrusion depth is the part thickness, measured along the frame's w axis.
        return new ExtrudedSolid(profile, part.thickness(), frame(placed.frame()));
    }

    /** Serialize the whole assembly as one Part 21 model. */
    public static String of(String product, SpatialAssembly assembly) {
        return StepWriter.write(model(product, assembly));
    }

    /** Every part as its own standalone Part 21 model, named by its role. */
    public static List<PartStep> perPart(SpatialAssembly assembly) {
        final List<PartStep> out = new ArrayList<>(assembly.parts().size());
        for (final PlacedPart placed : assembly.parts()) {
            // Each file is written standalone under its role, so duplicate roles produce files
            // with the same name.
            out.add(new PartStep(placed.role(), StepWriter.write(solid(placed), placed.role())));
        }
        return out;
    }

    private static Frame frame(ca.lanrazo.generative.assembly.Frame f) {
        // Only origin, u and w are passed in. v is not carried across, so the STEP frame builds
        // its third axis itself. Keep u and w consistent with v, or the STEP part may come out
        // mirrored relative to the mesh.
        return Frame.of(vec(f.origin()), vec(f.u()), vec(f.w()));
    }

    /**
     * Copies the components across because the mesh and STEP libraries use separate Vec3 types.
     */
    private static Vec3 vec(ca.lanrazo.mesh.Vec3 v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
