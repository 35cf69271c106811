package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.pocket.PocketOperation;
import ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;
import ca.lanrazo.voxel.Volumes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Builds the conventional-pocket flat fill added on top of a V-carve operation's
 * channels when {@link VCarveOperation#isFlatBottom()} is enabled.
 *
 * <p>Mechanics: {@link #fillHalfWidth} returns the widest band the tool can clear
 * at its maximum depth. {@link #forFlats} builds a backing {@link PocketOperation}
 * with offset clearing down to that depth. The medial-axis paths are already
 * clamped to {@code fillHalfWidth} when flat-bottom is on
 * ({@link VCarveGroupBuilder#resolveRadii}), so the channel carve covers every
 * cross-section the tool can V-cut; the pocket fill takes over for anything
 * still wider than {@code fillHalfWidth}.
 *
 * <p>Stateless -- callers pass the hosting op and the stock volume.
 * {@link VCarveOperation#getOperationVolume} and {@link VCarveOperation#getPathGroups}
 * call {@link #combinedVolume} / {@link #withFlatFill} to expose the combined view.
 */
final class FlatFillBuilder {

    private FlatFillBuilder() {}

    // ---- v-carve-flat-bottom conventional pocket fill --------------------------------------
    //
    // When flatBottom is enabled, fillHalfWidth(op) is the widest band of material the tool can
    // clear at its maximum depth. Medial-axis paths come back already clamped to that band
    // (see VCarveGroupBuilder.resolveRadii), so the carve covers every cross-section the tool
    // can V-cut at maxDepth; this pocket fill via forFlats takes over for any cross-section
    // still wider than fillHalfWidth.

    /**
     * Returns the widest band of material the tool can clear at its maximum depth --
     * {@code tool.getWidthAtHeight(maxDepth) / 2}. When flat-bottom mode is on, medial-axis
     * paths are clamped to this radius (see
     * {@link VCarveGroupBuilder#resolveRadii}); the carve covers every cross-section the tool
     * can V-cut at {@code maxDepth}, and the pocket fill covers anything still wider.
     * Returns {@code 0} when flat-bottom output is off, or no tool/edge/depth is available yet.
     */
    static double fillHalfWidth(VCarveOperation op) {
        // Off means no pocket, no clamping in the group builder and a zero fill offset for the
        // medial-axis cache, so this early return drives all three.
        if (!op.isFlatBottom()) return 0.0;
        ToolPreset preset = op.getToolPreset().orElse(null);
        Project project = op.getProject();
        // Any missing input yields 0, which every caller treats as "flat fill off"; nothing here
        // throws.
        if (op.getEdge().isEmpty() || preset == null || project == null) return 0.0;
        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) return 0.0;
        double maxDepth = resolveMaxDepth(op);
        // A non-positive depth has no band to fill; returning 0 keeps the pocket from being built
        // with a zero or upward end depth.
        if (maxDepth <= 0) return 0.0;
        // Cap at tool.getHeight() so a maxDepth deeper than the V-bit reach doesn't ask for an
        // unreachable width.
        double effectiveMaxDepth = Math.min(tool.getHeight(), maxDepth);
        // Example: a 90 degree V-bit with a sharp tip is about 10 mm wide at 5 mm depth, so the
        // half-width returned is about 5 mm.
        double maxWidth = tool.getWidthAtHeight(effectiveMaxDepth);
        return maxWidth / 2.0;
    }

    /**
     * Builds a {@link PocketOperation} that conventionally mills the op's edge (with its
     * islands) down to the tool's effective maximum depth when flatBottom is enabled.
     * Returns {@code null} when flatBottom is off, when no tool/edge/project is available,
     * or when the pocket has no clearable region.
     *
     * <p>The pocket is used only as a backing object to produce the toolpath groups and
     * volume; it is not added to the project's operation list.
     */
    @Nullable
    static PocketOperation forFlats(VCarveOperation op) {
        double halfMaxWidth = fillHalfWidth(op);
        // Going through fillHalfWidth repeats its flat-bottom, tool and depth checks, so a
        // positive result already implies flat-bottom is on.
        if (halfMaxWidth <= 0) return null;
        Path edge = op.getEdge().orElse(null);
        Project project = op.getProject();
        if (edge == null || project == null) return null;
        ToolPreset preset = op.getToolPreset().orElse(null);
        Tool tool = preset == null ? null : project.tools().get(preset.getToolId());
        if (tool == null) return null;
        double maxDepth = resolveMaxDepth(op);
        // Must match the cap used in fillHalfWidth and VCarveGroupBuilder.build; if they differ,
        // the pocket floor and the clamped channel depth no longer meet.
        double effectiveMaxDepth = Math.min(tool.getHeight(), maxDepth);

        PocketOperation pocket = new PocketOperation(op.getName() + " (flat fill)", edge, op.getIslands());
        pocket.setProject(project);
        pocket.setToolPresetId(op.getToolPresetId());
        pocket.setStartDepth(op.resolveStartDepthValue());
        // Depths here are positive below the surface, and the pocket takes a Z value, hence the
        // negation; 4 mm deep becomes an end depth of -4.
        pocket.setEndDepth(-effectiveMaxDepth);
        pocket.setClearingStrategy(new OffsetClearingStrategy());
        // The pocket exists only as a backing object, so an empty region is reported as null
        // rather than as a pocket with no moves.
        return pocket.hasClearableRegion() ? pocket : null;
    }

    /** Max depth below the surface: the negated end depth, else the depth of cut, else 0. */
    private static double resolveMaxDepth(VCarveOperation op) {
        Double endDepthZ = op.resolveEndDepthValue();
        // The end depth is a Z value, usually negative, so negating gives a positive depth; a
        // positive end Z gives a negative depth, which callers treat as no depth.
        if (endDepthZ != null) return -endDepthZ;
        Double depthOfCut = op.resolveDepthOfCutValue();
        return depthOfCut != null ? depthOfCut : 0.0;
    }

    /** When flatBottom is on, prepend the conventional pocket fill onto the cutting groups. */
    static List<CuttingGroup> withFlatFill(VCarveOperation op, List<CuttingGroup> vcarveGroups) {
        // This builds a fresh pocket on every call; nothing here caches it.
        PocketOperation flatFill = forFlats(op);
        if (flatFill == null) return vcarveGroups;
        // Pocket groups come first, so the flat floor is cleared before the V channels are cut.
        List<CuttingGroup> merged = new ArrayList<>(flatFill.getPathGroups());
        merged.addAll(vcarveGroups);
        return merged;
    }

    /**
     * Union the v-groove carve volume (or {@code null} if the medial axis produced nothing)
     * with the flat-fill pocket volume. Used by {@link VCarveOperation#getOperationVolume}
     * so the stock shows the full v-carve channel + flat fill, not just the v-carve portion.
     */
    @Nullable
    static Volume combinedVolume(VCarveOperation op, StockVolume stockVolume, @Nullable Volume grooveVolume) {
        PocketOperation flatFill = forFlats(op);
        // A null here means flat-bottom is off or has nothing to clear, and the groove volume
        // passes through unchanged, null included.
        if (flatFill == null) return grooveVolume;
        Volume flatVolume = flatFill.getOperationVolume(stockVolume);
        if (grooveVolume == null) return flatVolume;
        if (flatVolume == null) return grooveVolume;
        // Union only when both exist; either one alone is returned as is.
        return Volumes.union(List.of(grooveVolume, flatVolume));
    }
}
