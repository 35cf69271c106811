package ca.lanrazo.cam.project;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Stateless geometry helpers used during a project's toolpath generation:
 * deriving the voxel resolution, sizing the stock margin for the widest tool,
 * and marking operation volumes in the stock.
 */
final class GenerationGeometry {

    /** Default linear voxel size in mm. */
    static final double DEFAULT_VOXEL_RESOLUTION = 0.2;

    /** Adaptive target: keep this many voxels across the project's shallowest cut. */
    private static final double AUTO_VOXELS_PER_CUT_DEPTH = 4.0;
    /** Practical lower bound for adaptive resolution. */
    private static final double MIN_AUTO_VOXEL_RESOLUTION = 0.02;
    /** Practical cap on generated stock scans: keep the largest stock axis under this many cells. */
    private static final double MAX_AUTO_CELLS_PER_AXIS = 4000.0;

    /**
     * Stock within these limits (X and Y up to the XY limit, Z up to the Z
     * limit) gets the finer small-stock resolution unless the user set a
     * non-default resolution explicitly.
     */
    private static final double SMALL_STOCK_MAX_XY_MM = 160.0;
    /**
     * The Z limit is far tighter than XY, so only thin sheet-like stock qualifies; a 100 x 100 x
     * 4mm sheet does, a 100 x 100 x 5mm block does not.
     */
    private static final double SMALL_STOCK_MAX_Z_MM = 4.0;
    private static final double SMALL_STOCK_VOXEL_RESOLUTION = 0.05;

    private GenerationGeometry() {
    }

    /**
     * The resolution runs actually use. With auto-resolution enabled it is
     * derived from the smallest cutting depth. Otherwise a configured value
     * other than the 0.2mm default wins; the default means "derive something
     * sensible": small thin stock gets {@link #SMALL_STOCK_VOXEL_RESOLUTION}
     * and everything else stays at 0.2mm.
     */
    static double effectiveVoxelResolution(Project owner) {
        // The getter returns a copy or defaults, so the null check is only defensive.
        OptimizationConfig cfg = owner.getOptimizationConfig();
        if (cfg != null && cfg.isAutoVoxelResolution()) {
            return computeAutoVoxelResolution(owner);
        }
        // A missing config reads as 0, which falls through to the same branch as the default.
        double r = cfg != null ? cfg.getVoxelResolution() : 0.0;
        // The tolerance lets a stored 0.2 that went through arithmetic still count as the default,
        // so it stays eligible for the small-stock upgrade.
        if (r > 0 && Math.abs(r - DEFAULT_VOXEL_RESOLUTION) > 1e-9) return r;
        return isSmallStock(owner)
                ? SMALL_STOCK_VOXEL_RESOLUTION : DEFAULT_VOXEL_RESOLUTION;
    }

    /**
     * Whether the project's stock is small and thin enough for {@link
     * #SMALL_STOCK_VOXEL_RESOLUTION}: a positive X, both horizontal
     * dimensions within {@link #SMALL_STOCK_MAX_XY_MM} and Z within
     * {@link #SMALL_STOCK_MAX_Z_MM}.
     */
    private static boolean isSmallStock(Project owner) {
        Point3D stock = owner.getStock();
        // A non-positive X, or no stock at all, never counts as small; Y and Z are only bounded
        // above.
        return stock != null && stock.x() > 0
                && stock.x() <= SMALL_STOCK_MAX_XY_MM
                && stock.y() <= SMALL_STOCK_MAX_XY_MM
                && stock.z() <= SMALL_STOCK_MAX_Z_MM;
    }

    private static double computeAutoVoxelResolution(Project owner) {
        double ideal = idealVoxelResolution(owner);
        double floor = autoResolutionFloor(owner);
        // The ideal is capped at 0.2mm and then raised to the floor, so the floor wins when the
        // two conflict. Example: 0.1mm shallowest cut gives 0.025, but 200mm stock gives a floor
        // of 0.05, so 0.05 is used.
        return Math.max(floor, Math.min(ideal, DEFAULT_VOXEL_RESOLUTION));
    }

    private static double idealVoxelResolution(Project owner) {
        // Stays infinite when no enabled leaf has a positive depth, which then selects the 0.2mm
        // default.
        double minCutDepth = Double.POSITIVE_INFINITY;
        for (Operation op : leafOperations(owner.getOperations())) {
            double depth = cutDepthOf(op);
            // Operations with zero depth are skipped so they cannot drive the resolution to zero.
            if (depth > 0) minCutDepth = Math.min(minCutDepth, depth);
        }
        return Double.isInfinite(minCutDepth)
                ? DEFAULT_VOXEL_RESOLUTION
                : minCutDepth / AUTO_VOXELS_PER_CUT_DEPTH;
    }

    /**
     * Non-base operations and ones without an end depth report 0 and are ignored; a missing start
     * depth counts as 0, and abs() makes the result independent of sign convention. Example: start
     * 0, end -3 gives 3, so the ideal is 0.75.
     */
    private static double cutDepthOf(Operation op) {
        if (op instanceof BaseOperation baseOp) {
            Double endDepth = baseOp.resolveEndDepthValue();
            if (endDepth == null) return 0;
            Double startVal = baseOp.resolveStartDepthValue();
            double start = startVal != null ? startVal : 0;
            return Math.abs(start - endDepth);
        }
        return 0;
    }

    private static double autoResolutionFloor(Project owner) {
        double floor = MIN_AUTO_VOXEL_RESOLUTION;
        Point3D stock = owner.getStock();
        if (stock != null) {
            double maxDim = Math.max(stock.x(), Math.max(stock.y(), stock.z()));
            if (maxDim > 0) {
                // Bounds the cell count on the largest axis to 4000; for example 400mm stock
                // forces at least 0.1mm.
                floor = Math.max(floor, maxDim / MAX_AUTO_CELLS_PER_AXIS);
            }
        }
        return floor;
    }

    // The margin is the radius of the widest section of any project tool
    // (tip, top of the cutting height, or shank) plus two voxels; 5mm radius
    // is assumed when no tool gives a usable width.
    static double stockXyMargin(Project owner, double voxelResolution) {
        // Starts at 0 so an empty tool list falls through to the 5mm default below.
        double maxRadius = 0;
        for (Tool tool : owner.tools().all()) {
            double height = tool.getHeight();
            // Width is sampled only at the tip, the top of the cutting height and the shank, so a
            // tool widest between those heights is undersized.
            double widestSection = Math.max(Math.max(
                    tool.getWidthAtHeight(0), tool.getWidthAtHeight(height)),
                    tool.getShankWidth());
            maxRadius = Math.max(maxRadius, widestSection / 2.0);
        }
        if (maxRadius <= 0) maxRadius = 5.0;
        // Example: a 6mm tool at 0.2mm resolution gives 3 + 0.4 = 3.4mm.
        return maxRadius + voxelResolution * 2.0;
    }

    static void markOperationVolume(Operation op, StockVolume stockVolume) {
        // Fanout operations mark every region volume in one batch and skip the single operation
        // volume entirely.
        if (op instanceof BaseOperation base && base.isSelectorFanout()) {
            stockVolume.fillBatch(OperationRegionFanout.volumes(base, stockVolume), Project.MARKED);
            return;
        }
        Volume opVol = op.getOperationVolume(stockVolume);
        // An operation with no volume marks nothing.
        if (opVol != null) {
            stockVolume.fill(opVol, Project.MARKED);
        }
    }

    /**
     * Infers the cutter type from the first operation whose tool can be
     * resolved. Walks groups (a tool may sit inside a nested group),
     * tolerates a missing preset or tool, and defaults to ROTARY.
     */
    static ToolType inferToolType(Project owner, List<Operation> enabledOps) {
        for (Operation op : enabledOps) {
            ToolType t = firstResolvableToolType(owner, op);
            if (t != null) {
                return t;
            }
        }
        return ToolType.ROTARY;
    }

    @Nullable
    private static ToolType firstResolvableToolType(Project owner, Operation op) {
        // A group yields the first resolvable tool in child order, depth first; an empty group
        // yields null so the caller moves on.
        if (op instanceof OperationGroup group) {
            for (Operation child : group.getChildren()) {
                ToolType t = firstResolvableToolType(owner, child);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }
        UUID presetId = op.getEffectiveToolPresetId();
        if (presetId == null) {
            return null;
        }
        ToolPreset preset = owner.presets().get(presetId);
        if (preset == null) {
            return null;
        }
        Tool tool = owner.tools().get(preset.getToolId());
        // A preset whose tool id resolves, directly or through an origin id, to no tool gives null
        // rather than failing.
        return tool != null ? tool.getToolType() : null;
    }

    /**
     * Collects enabled leaf operations, flattening groups. Disabled
     * operations and disabled group subtrees are excluded.
     */
    static List<Operation> leafOperations(List<Operation> ops) {
        List<Operation> result = new ArrayList<>();
        collectLeafOperations(ops, result);
        return result;
    }

    private static void collectLeafOperations(List<Operation> ops,
            List<Operation> result) {
        for (Operation op : ops) {
            // Skipping a disabled group drops its whole subtree, even children that are themselves
            // enabled.
            if (!op.isEnabled()) {
                continue;
            }
            if (op instanceof OperationGroup group) {
                collectLeafOperations(group.getChildren(), result);
            } else {
                result.add(op);
            }
        }
    }

}
