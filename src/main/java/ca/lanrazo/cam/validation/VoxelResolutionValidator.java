package ca.lanrazo.cam.validation;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.project.Project;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The "voxel resolution" validation rule: is the stock voxel
 * resolution fine enough to represent each operation's cut depth?
 *
 * <p>The cut-volume simulation works on a discrete voxel grid. If a cut is
 * shallower than a couple of voxels, its removed volume is rounded away and the
 * cut-volume statistics become unreliable. The rule warns, per operation,
 * whenever the cut depth is less than {@link #MIN_VOXELS_PER_CUT_DEPTH} voxels
 * deep at the effective resolution ({@link Project#effectiveVoxelResolution()}).
 */
final class VoxelResolutionValidator {

    /** Voxels in a cut-depth band below which the cut-volume data is unreliable. */
    private static final double MIN_VOXELS_PER_CUT_DEPTH = 2.0;

    /** Target voxels in a cut-depth band for the suggested finer resolution. */
    private static final double SUGGESTED_VOXELS_PER_CUT_DEPTH = 4.0;

    /** Fallback stock voxel edge when {@link Project#effectiveVoxelResolution()} is not positive (mm). */
    private static final double DEFAULT_VOXEL_RESOLUTION_MM = 0.2;

    /**
     * Static rule holder; it is never instantiated.
     */
    private VoxelResolutionValidator() {
    }

    /**
     * Append voxel-resolution findings for one operation.
     *
     * <p>Silent when the operation or its project is unknown, when no target
     * depth is specified, or when the cut depth is zero (no change to represent).
     *
     * @param baseOp    operation to inspect, or {@code null} (no-op)
     * @param opProject its owning project (supplies the effective voxel
     *                  resolution), or {@code null} (no-op)
     * @param opName    display name used to locate each finding
     */
    static List<ValidationIssue> issues(@Nullable BaseOperation baseOp,
                                        @Nullable Project opProject,
                                        String opName) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (baseOp == null || opProject == null) {
            return issues;
        }
        Double endDepth = baseOp.resolveEndDepthValue();
        if (endDepth == null) {
            return issues;
        }
        Double startVal = baseOp.resolveStartDepthValue();
        double startDepth = startVal != null ? startVal : 0.0;
        // abs makes the sign convention irrelevant, e.g. a start of 0 and an end of -0.3 give 0.3
        // mm. A missing start depth counts as the stock top at 0.
        double cutDepth = Math.abs(startDepth - endDepth);
        double res = opProject.effectiveVoxelResolution();
        // A non-positive resolution would make every band test meaningless, so the fixed 0.2 mm
        // fallback is used instead.
        if (res <= 0) {
            res = DEFAULT_VOXEL_RESOLUTION_MM;
        }
        // Warns when the depth spans fewer than 2 voxels, e.g. 0.3 mm at 0.2 mm resolution is
        // under 0.4 mm. A zero depth is skipped, since it removes nothing.
        if (cutDepth > 0 && cutDepth < res * MIN_VOXELS_PER_CUT_DEPTH) {
            // The suggestion aims at 4 voxels across the depth, e.g. 0.3 mm / 4 = 0.075 mm.
            double suggested = cutDepth / SUGGESTED_VOXELS_PER_CUT_DEPTH;
            issues.add(new ValidationIssue(
                    ValidationIssue.Severity.WARNING, opName,
                    String.format(
                            "Cut depth (%.3g mm) is small relative to the voxel resolution (%.3g mm), "
                                    + "so cut-volume statistics for this operation will be inaccurate",
                            cutDepth, res),
                    String.format(
                            "Lower the voxel resolution to about %.3g mm or finer in Optimization settings",
                            suggested)));
        }
        return issues;
    }
}
