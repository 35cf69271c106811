package ca.lanrazo.cam.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Utility for calculating multi-pass cutting depths.
 * Breaks deep cuts into shallower passes (depth chunking).
 */
@Immutable
public final class DepthCalculator {

    private DepthCalculator() {
    }

    /**
     * Calculates the list of Z-level depths for multi-pass cutting.
     * Each pass does not exceed depthPerPass.
     *
     * @param startDepth      starting Z position (must be > endDepth)
     * @param endDepth        ending Z position (must be negative and < startDepth)
     * @param depthPerPass    maximum depth per pass; intermediate passes are
     *                         spaced exactly this far apart, the last pass
     *                         lands on endDepth
     * @return list of Z depths to cut at (in order, from shallowest to deepest)
     */
    public static List<Double> calculatePasses(double startDepth, double endDepth,
                                               double depthPerPass) {
        // All three checks run before any work; a depth at or above the surface is rejected.
        if (endDepth >= 0) {
            throw new IllegalArgumentException(
                    "End depth must be negative (below stock surface)");
        }
        if (depthPerPass <= 0) {
            throw new IllegalArgumentException("Depth per pass must be positive");
        }
        if (endDepth >= startDepth) {
            throw new IllegalArgumentException(
                    "End depth must be below start depth");
        }

        List<Double> depths = new ArrayList<>();

        // Total depth to cut
        double totalRange = startDepth - endDepth;

        // Number of passes (including finish pass at end)
        // X = ceil((start - end) / maxDepth) - 1 intermediate passes
        // Plus 1 for the final pass at exactly endDepth = total numPasses
        // A relative tolerance keeps exact multiples that are inexact in binary from gaining a pass.
        int numIntermediatePasses = (int) Math.ceil(totalRange / depthPerPass * (1 - 1e-12)) - 1;

        // Generate intermediate passes at even depth intervals
        for (int i = 1; i <= numIntermediatePasses; i++) {
            double depth = startDepth - (i * depthPerPass);
            // Only add if it's still above the end depth
            if (depth > endDepth) {
                depths.add(depth);
            }
        }

        // Always add the finish pass at the end depth
        depths.add(endDepth);

        return depths;
    }

    /**
     * Calculates roughing passes down to {@code finishAllowance} above the
     * floor, followed by a final pass at the end depth. An allowance at
     * least as large as the whole range yields a single pass at the end
     * depth. Null or non-positive allowance degenerates to
     * {@link #calculatePasses}.
     */
    public static List<Double> calculatePassesWithFinish(double startDepth, double endDepth,
                                                         double depthPerPass,
                                                         Double finishAllowance) {
        if (finishAllowance == null || finishAllowance <= 0) {
            return calculatePasses(startDepth, endDepth, depthPerPass);
        }
        double totalRange = startDepth - endDepth;
        // Example: range 5 with allowance 5 or more yields the single level endDepth.
        if (finishAllowance >= totalRange) {
            // The whole operation is allowance: the cut is pure finish.
            return Collections.singletonList(endDepth);
        }
        // Example: end -10 with allowance 0.5 roughs to -9.5, then adds a final pass at -10.
        double roughEnd = endDepth + finishAllowance; // finishAllowance > 0 here
        List<Double> passes = new ArrayList<>(
                calculatePasses(startDepth, roughEnd, depthPerPass));
        passes.add(endDepth);
        return passes;
    }

    /**
     * Returns the number of passes required to cut from startDepth to endDepth.
     */
    public static int countPasses(double startDepth, double endDepth, double depthPerPass) {
        // Throws for the same invalid inputs as calculatePasses.
        return calculatePasses(startDepth, endDepth, depthPerPass).size();
    }
}
