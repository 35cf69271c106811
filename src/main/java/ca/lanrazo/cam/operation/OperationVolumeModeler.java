package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.plan.LaserKerf;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Models an {@link AbstractOperation}'s swept material volume and its rounded rest-3D coverage
 * during material simulation.
 *
 * <p>Non-owning static utilities split out of {@code AbstractOperation}, alongside
 * {@link OperationRegions}, {@link OperationValidator}, and {@link OperationTooling}.
 */
final class OperationVolumeModeler {
    private OperationVolumeModeler() {
    }

    /**
     * Swept 3D volume: region prism, selector fan-out volume, or the laser kerf along the
     * operation's laser centrelines. {@code null} when the operation has no cut geometry.
     */
    @Nullable
    static Volume volume(BaseOperation op, StockVolume stockVolume) {
        // The order matters: fan-out comes first, then laser, so a laser fan-out takes the fan-out
        // volume.
        if (op.isSelectorFanout()) {
            return OperationRegionFanout.volume(op, stockVolume);
        }
        if (op.usesLaserTool()) {
            return laserVolume(op, stockVolume);
        }
        PolygonSet region = op.getOperationRegion();
        if (region == null) {
            return null;
        }
        Double startDepthVal = op.resolveStartDepthValue();
        Double endDepthVal = op.resolveEndDepthValue();
        double sd = startDepthVal != null ? startDepthVal : 0.0;
        // If no end depth is set, the cut goes through the full stock thickness. With no stock
        // either, it uses a depth of 10 below zero.
        double ed = endDepthVal != null ? endDepthVal
                : (op.getProject() != null && op.getProject().getStock() != null) ? -op.getProject().getStock().z() : -10.0;
        // The min and max are taken so start and end can be in either order without giving an
        // inverted prism.
        return stockVolume.polygon(region, Math.min(sd, ed), Math.max(sd, ed));
    }

    /**
     * Swept laser material: {@link LaserKerf#pathVolume} over the centrelines, floored at
     * the configured depth. Falls back to a region prism when there are no centrelines or
     * no kerf volume.
     */
    @Nullable
    private static Volume laserVolume(BaseOperation op, StockVolume stockVolume) {
        Double endDepthVal = op.resolveEndDepthValue();
        // Without a negative end depth, the burn is one voxel resolution deep.
        double bottom = endDepthVal != null && endDepthVal < 0.0 ? endDepthVal : -stockVolume.getResolution();
        List<Path> centrelines = op.laserCentrelinePaths();
        double spotRadius = op.laserSpotRadius();
        if (centrelines != null && !centrelines.isEmpty() && spotRadius > 0.0) {
            Volume kerf = LaserKerf.pathVolume(stockVolume, centrelines, spotRadius, bottom);
            if (kerf != null) {
                return kerf;
            }
        }
        PolygonSet region = op.getOperationRegion();
        // The fallback prism runs from the top surface at 0 down to the bottom depth.
        return region == null ? null : stockVolume.polygon(region, bottom, 0.0);
    }

    /**
     * Rounded rest-3D coverage for a ball/taper cut: for a ball tool, the op region offset
     * inward by the tool's radius at the cut depth, swept through
     * {@link StockVolume#taperedBallPocket}; for a taper with no corner radius, a V-groove over
     * the region. {@code null} when there is no tool, no depth, or the inset region collapses.
     */
    @Nullable
    static Volume roundedTool(BaseOperation op, StockVolume stockVolume, PolygonSet region,
                             double startZ, double endZ) {
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null || op.getProject() == null) {
            return null;
        }
        Tool tool = op.getProject().tools().get(preset.getToolId());
        if (tool == null) {
            return null;
        }
        SweepProfile profile = tool.getSweepProfile();
        double topZ = Math.max(startZ, endZ);
        double bottomZ = Math.min(startZ, endZ);
        double depth = topZ - bottomZ;
        if (depth <= 0.0) {
            return null;
        }
        double ballRadius = profile.cornerRadius();
        // A corner radius of 1e-6 or less is treated as a sharp tip, which makes a V-groove.
        if (ballRadius <= 1e-6) {
            // Taper only (V-groove).
            double halfAngle = Math.atan(profile.radiusPerMm());
            // With a radiusPerMm of 0 the half-angle is 0, and a flat-sided V-groove cannot be
            // modelled, so this returns null.
            return halfAngle > 0.0 ? stockVolume.vGroove(region, topZ, halfAngle, depth) : null;
        }
        // Inset by the tool's radius at the cut depth.
        double surfaceRadius = tool.getWidthAtHeight(depth) / 2.0;
        PolygonSet tipRegion = region.offset(-surfaceRadius, OffsetOptions.defaults().withStrategy(op.executionStrategy()));
        if (tipRegion == null || tipRegion.isEmpty()) {
            return null;
        }
        double taperHalfAngle = Math.atan(profile.radiusPerMm());
        return stockVolume.taperedBallPocket(tipRegion, topZ, bottomZ, ballRadius, taperHalfAngle);
    }
}
