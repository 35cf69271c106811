package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import javax.annotation.Nullable;

/**
 * Resolves the tool assigned to an {@link AbstractOperation} from its tool preset and project,
 * and derives cut/sweep properties from it.
 *
 * <p>Non-owning static utilities split out of {@code AbstractOperation}, alongside
 * {@link OperationRegions}, {@link OperationVolumeModeler}, and {@link OperationValidator}.
 */
final class OperationTooling {
    private OperationTooling() {
    }

    /**
     * The tool this operation cuts with, resolved from its tool preset and the project's tool
     * library, or {@code null} when no tool is assigned.
     */
    @Nullable
    static Tool resolvedTool(AbstractOperation op) {
        ToolPreset preset = op.getToolPreset().orElse(null);
        // Both a preset and a project are needed to reach the tool library; if either is missing
        // there is no tool.
        if (preset == null || op.getProject() == null) {
            return null;
        }
        return op.getProject().tools().get(preset.getToolId());
    }

    /** Whether this operation cuts with a laser tool. */
    static boolean isLaser(AbstractOperation op) {
        Tool tool = resolvedTool(op);
        return tool != null && tool.getToolType() == ToolType.LASER;
    }

    /** Whether this operation's tool uses dynamic power. */
    static boolean usesDynamicPower(AbstractOperation op) {
        Tool tool = resolvedTool(op);
        return tool != null && tool.usesDynamicPower();
    }

    /** Half the tool's width at height 0, or {@code 0} when no tool is resolved. */
    static double spotRadius(AbstractOperation op) {
        Tool tool = resolvedTool(op);
        // The width is taken at height 0, meaning the tip of the tool. A tool 2 mm wide there
        // gives a radius of 1 mm.
        return tool != null ? tool.getWidthAtHeight(0.0) / 2.0 : 0.0;
    }

    /** The tool's sweep profile; throws when no tool preset or tool is assigned. */
    static SweepProfile sweepProfile(AbstractOperation op) {
        // Unlike resolvedTool, this throws instead of returning null, so call it only after
        // validation has passed.
        ToolPreset preset = op.getToolPreset()
                .orElseThrow(() -> new IllegalStateException("No tool preset assigned"));
        // The project is not null-checked here, so a missing project throws a NullPointerException
        // rather than the state error.
        Tool tool = op.getProject().tools().get(preset.getToolId());
        if (tool == null) {
            throw new IllegalStateException("Tool preset has no tool");
        }
        return tool.getSweepProfile();
    }
}
