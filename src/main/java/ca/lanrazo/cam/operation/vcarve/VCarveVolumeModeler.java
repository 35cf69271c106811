package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import javax.annotation.Nullable;

/**
 * Computes the simulated material volume ({@code after}) for a V-carve operation via
 * {@link StockVolume#vGroove}.
 *
 * <p><b>Invariants:</b> Stateless.
 */
final class VCarveVolumeModeler {
    private VCarveVolumeModeler() {}

    /**
     * Compute the simulated material volume ({@code after}) for a V-carve operation.
     *
     * <p>Returns {@code null} if the operation has no region, if the tool preset / tool cannot
     * be resolved, or if the tool is not a variable-width tool with a positive angle (the
     * operation cannot be simulated). Selector fan-out delegates to {@link OperationRegionFanout}.
     */
    @Nullable
    static Volume volume(VCarveOperation op, StockVolume stockVolume) {
        // Fan-out operations are handed off before the region and tool checks below.
        if (op.isSelectorFanout()) {
            return OperationRegionFanout.volume(op, stockVolume);
        }
        PolygonSet region = op.getOperationRegion();
        if (region == null) {
            return null;
        }
        ToolPreset preset = op.getToolPreset().orElse(null);
        // Unlike VCarveParamResolver, which throws, any missing piece here returns null so the
        // operation is just left out of the simulation.
        if (preset == null || op.getProject() == null
                || op.getProject().tools().get(preset.getToolId()) == null) {
            return null;
        }
        Tool tool = op.getProject().tools().get(preset.getToolId());
        // A zero or negative angle would make the half-angle zero or negative, which is no usable
        // cone for vGroove.
        if (!tool.isVariableWidth() || tool.getAngle() <= 0) {
            return null;
        }
        double surfaceZ = op.resolveStartDepthValue();
        double halfAngle = Math.toRadians(tool.getAngle() / 2.0);
        Double endDepthZ = op.resolveEndDepthValue();
        double maxDepth;
        if (endDepthZ != null) {
            // The end depth is not sign-checked here, so a non-negative value gives a zero or
            // negative max depth.
            maxDepth = -endDepthZ;
        } else {
            Double doc = op.resolveDepthOfCutValue();
            // When neither depth is set, the tool height is used; VCarveParamResolver throws in
            // that case.
            maxDepth = (doc != null && doc > 0) ? doc : tool.getHeight();
        }
        return stockVolume.vGroove(region, surfaceZ, halfAngle, maxDepth);
    }
}
