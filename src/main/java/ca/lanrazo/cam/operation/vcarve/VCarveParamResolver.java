package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisOptimizer;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import javax.annotation.Nullable;

/**
 * Resolves {@code VCarveParams} from a {@code VCarveOperation} and its project/tool context.
 *
 * <p><b>Invariants:</b> Stateless; feed and depth parameters come from the operation itself;
 * safe Z comes from the project.
 */
final class VCarveParamResolver {
    private VCarveParamResolver() {}

    /**
     * Resolve all parameters needed to generate a V-carve GCode sequence from the operation's
     * effective values. Feed parameters come exclusively from the operation; the tool and the
     * safe height come from the project.
     *
     * @throws IllegalArgumentException if the project, tool preset or tool is missing, or the tool
     *                                  is not variable-width
     * @throws IllegalStateException    if feed or depth parameters are missing or invalid
     */
    static VCarveGroupBuilder.VCarveParams resolveParams(VCarveOperation op) {
        Project project = op.getProject();
        if (project == null) {
            throw new IllegalArgumentException("Operation must be associated with a project");
        }

        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) {
            throw new IllegalArgumentException("Operation must have a tool preset");
        }

        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) {
            throw new IllegalArgumentException("Tool preset must have a tool");
        }

        if (!tool.isVariableWidth()) {
            throw new IllegalArgumentException(
                    "V-carve requires a variable-width tool (use a V-bit)");
        }

        Double hFeedRate = op.resolveHFeedRateValue();
        Double vFeedRate = op.resolveVFeedRateValue();
        // Safe Z and surface Z are read before the depth checks, so a null feed rate is only
        // reported after resolveDepth has accepted the depth values.
        double safeZ = project.getSafeZ();
        double surfaceZ = op.resolveStartDepthValue();
        // May throw IllegalStateException for a non-negative end depth or a missing or
        // non-positive depth of cut.
        Depth depth = resolveDepth(op);

        if (hFeedRate == null) {
            throw new IllegalStateException("Horizontal feed rate must be specified");
        }
        if (vFeedRate == null) {
            throw new IllegalStateException("Vertical feed rate must be specified");
        }

        return new VCarveGroupBuilder.VCarveParams(
                tool,
                depth.maxDepth(),
                depth.depthOfCut(),
                hFeedRate,
                vFeedRate,
                safeZ,
                surfaceZ);
    }

    /**
     * maxDepth is a positive distance below the surface; depthOfCut stays null when it has already
     * been used as the max depth.
     */
    private record Depth(double maxDepth, @Nullable Double depthOfCut) {}

    private static Depth resolveDepth(VCarveOperation op) {
        // endDepthZ, when set, gives the max depth and depthOfCut is passed along unchanged.
        @Nullable Double endDepthZ = op.resolveEndDepthValue();
        if (endDepthZ != null) {
            if (endDepthZ >= 0) {
                throw new IllegalStateException(
                        "End depth must be a negative Z value (below surface), got " + endDepthZ);
            }
            // Z is negative below the surface, so the sign is flipped: an end depth of -3.0 gives
            // a max depth of 3.0.
            return new Depth(-endDepthZ, op.resolveDepthOfCutValue());
        }
        // No endDepthZ: use depthOfCut as the max cut depth.
        @Nullable Double maxDepth = op.resolveDepthOfCutValue();
        // Without an end depth, a depth of cut of zero or less is treated as missing.
        if (maxDepth == null || maxDepth <= 0) {
            throw new IllegalStateException("End depth (max depth) must be specified");
        }
        // depthOfCut is null here because its value was already used up as the max depth.
        return new Depth(maxDepth, null);
    }

    /**
     * Create a {@link MedialAxisOptimizer} from the operation's tolerance settings.
     *
     * <p>If {@code op.getToleranceMode()} is CUSTOM, uses the per-operation tolerance values;
     * otherwise uses the named mode's values.
     */
    static MedialAxisOptimizer createOptimizer(VCarveOperation op) {
        // A null tolerance mode is treated as NORMAL.
        MedialAxisOptimizer.ToleranceMode mode =
                op.getToleranceMode() != null ? op.getToleranceMode() : MedialAxisOptimizer.ToleranceMode.NORMAL;

        if (mode != MedialAxisOptimizer.ToleranceMode.CUSTOM) {
            return new MedialAxisOptimizer(mode);
        }

        // CUSTOM mode: build from per-op values, falling back to defaults if null
        Double zTol = op.getZTolerance();
        Double maxRaise = op.getMaxZRaise();
        Double significance = op.getSignificanceThreshold();

        return new MedialAxisOptimizer(
                zTol != null ? zTol : mode.getZLinearTol(),
                maxRaise != null ? maxRaise : mode.getMaxRaise(),
                mode.getXyArcTol(),
                mode.getSagittaThr(),
                significance != null ? significance : mode.getSignificanceThr());
    }
}
