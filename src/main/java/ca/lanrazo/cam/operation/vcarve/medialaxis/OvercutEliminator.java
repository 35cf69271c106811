package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Seeds the control-point list with the keypoints and their actual Z values, then
 * iteratively finds segments with overcut (an interior point above the straight line between
 * the segment's control points) and inserts a new control point at the worst violation. The
 * inserted point's Z is raised just enough to clear both halves when that raise stays within
 * {@link Tolerances#maxRaise}. Iterates until no segment remains in overcut or {@link
 * OptimizerConstants#MAX_OVERCUT_PASSES} is exhausted.
 */
final class OvercutEliminator {

    private final double[] pz;
    private final double[] arcLen;
    private final double maxRaise;
    private List<Integer> keyPoints;
    private double[] controlZ;

    OvercutEliminator(BranchGeometry geo, Tolerances tol) {
        this.pz = geo.pz();
        this.arcLen = geo.arcLen();
        this.maxRaise = tol.maxRaise();
    }

    ControlPoints eliminate(List<Integer> keyPoints) {
        this.keyPoints = keyPoints;
        this.controlZ = initControlZ();
        // The pass counter is checked after runPass, so up to MAX_OVERCUT_PASSES + 1 passes run,
        // which is 51 with the value 50.
        int overcutPass = 0;
        boolean hasOvercut = true;
        while (hasOvercut) {
            overcutPass++;
            hasOvercut = runPass();
            if (overcutPass > OptimizerConstants.MAX_OVERCUT_PASSES) {
                break;
            }
        }
        // May still hold overcut if the cap ended the loop or a raise exceeded maxRaise.
        return new ControlPoints(this.keyPoints, controlZ);
    }

    /** Seed control-point Z from the actual Z at every keypoint. */
    private double[] initControlZ() {
        double[] cz = new double[keyPoints.size()];
        for (int i = 0; i < keyPoints.size(); i++) {
            // Control Z starts at the real surface Z, so every later change is a raise above it.
            cz[i] = pz[keyPoints.get(i)];
        }
        return cz;
    }

    /** @return {@code true} if any segment had overcut this pass (forcing another pass) */
    private boolean runPass() {
        boolean hasOvercut = false;
        List<Integer> newKeys = new ArrayList<>();
        List<Double> newControlZ = new ArrayList<>();
        // The first control point is copied up front; each segment then appends its optional split
        // point and its own end, which keeps the lists in order without duplicates.
        newKeys.add(keyPoints.get(0));
        newControlZ.add(controlZ[0]);
        for (int seg = 0; seg < keyPoints.size() - 1; seg++) {
            if (processSegment(seg, newKeys, newControlZ)) {
                hasOvercut = true;
            }
        }
        // Replacing the lists after the pass keeps seg indices stable while segments are scanned.
        keyPoints = newKeys;
        controlZ = toArray(newControlZ);
        return hasOvercut;
    }

    /**
     * @return {@code true} if this segment had overcut this pass
     */
    private boolean processSegment(int seg, List<Integer> newKeys, List<Double> newControlZ) {
        int from = keyPoints.get(seg);
        int to = keyPoints.get(seg + 1);
        double z1 = controlZ[seg];
        double z2 = controlZ[seg + 1];
        double s1 = arcLen[from];
        double s2 = arcLen[to];
        double spanLen = s2 - s1;
        boolean hasOvercut = false;
        int maxOCIdx = maxOvercutIndex(from, to, z1, z2, s1, spanLen);
        if (maxOCIdx >= 0) {
            double midActualZ = pz[maxOCIdx];
            double sMid = arcLen[maxOCIdx];
            double requiredRaise = requiredRaise(from, maxOCIdx, to, z1, z2, midActualZ, s1, s2, sMid);
            double actualRaise;
            // When the needed raise is too large, the point is still inserted at its actual Z.
            // That splits the segment so later passes can refine it, and the segment is flagged to
            // force another pass.
            if (requiredRaise <= maxRaise) {
                actualRaise = requiredRaise;
            } else {
                actualRaise = 0.0;
                hasOvercut = true;
            }
            newKeys.add(maxOCIdx);
            newControlZ.add(midActualZ + actualRaise);
            // Even if we raised the middle, the new halves may still have overcut under
            // the new middle Z. Conservatively continue looping until the convergence cap.
            if (actualRaise > 0.0) {
                // The raise is the largest of the per-point terms, and points only slightly above
                // epsilon may still poke out, so the halves are rechecked.
                if (raiseLeavesOvercut(from, maxOCIdx, to, z1, z2, midActualZ + actualRaise, s1, s2, sMid)) {
                    hasOvercut = true;
                }
            }
        }
        newKeys.add(to);
        newControlZ.add(controlZ[seg + 1]);
        return hasOvercut;
    }

    /** Index with the largest overcut, or -1 if none exceeds {@link OptimizerConstants#OVERCUT_EPSILON}. */
    private int maxOvercutIndex(int from, int to, double z1, double z2, double s1, double spanLen) {
        double maxOC = 0.0;
        int maxOCIdx = -1;
        for (int i = from + 1; i < to; i++) {
            // A zero or negative span pins t at 0, which compares every point to z1 and avoids
            // dividing by zero.
            double t = spanLen > 0.0 ? (arcLen[i] - s1) / spanLen : 0.0;
            double linearZ = z1 + t * (z2 - z1);
            // Positive means the point lies above the chord, so the tool would cut into it.
            double overcut = pz[i] - linearZ;
            if (overcut > maxOC) {
                maxOC = overcut;
                maxOCIdx = i;
            }
        }
        return maxOC > OptimizerConstants.OVERCUT_EPSILON ? maxOCIdx : -1;
    }

    /**
     * Smallest Z-raise at the midpoint such that no interior point lies above the line of
     * its half through the raised midpoint. For each offending point in the left half, the
     * term {@code overcut_i / t_i} where {@code t_i} is the normalised arc-length position in
     * the left half. For the right half, {@code overcut_i / (1 - t_i)}. The required midpoint
     * raise is the largest of those terms.
     */
    private double requiredRaise(int from, int mid, int to, double z1, double z2, double midActualZ,
            double s1, double s2, double sMid) {
        double requiredRaise = 0.0;
        double spanLeft = sMid - s1;
        // For the left half the raise moves the line by t times the raise at position t, so the
        // needed raise is overcut divided by t. For example, overcut 0.02 at t 0.5 needs 0.04.
        for (int i = from + 1; i < mid; i++) {
            double t = spanLeft > 0.0 ? (arcLen[i] - s1) / spanLeft : 0.0;
            double linearZ = z1 + t * (midActualZ - z1);
            double oc = pz[i] - linearZ;
            // Points with t near 0 are skipped so the division stays bounded.
            if (oc > OptimizerConstants.NUMERIC_EPSILON && t > OptimizerConstants.NUMERIC_EPSILON) {
                requiredRaise = Math.max(requiredRaise, oc / t);
            }
        }
        double spanRight = s2 - sMid;
        for (int i = mid + 1; i < to; i++) {
            double t = spanRight > 0.0 ? (arcLen[i] - sMid) / spanRight : 0.0;
            double linearZ = midActualZ + t * (z2 - midActualZ);
            double oc = pz[i] - linearZ;
            // On the right half the raised end is at t 0, so the raise shrinks as 1 - t and the
            // term divides by it.
            if (oc > OptimizerConstants.NUMERIC_EPSILON && (1.0 - t) > OptimizerConstants.NUMERIC_EPSILON) {
                requiredRaise = Math.max(requiredRaise, oc / (1.0 - t));
            }
        }
        return requiredRaise;
    }

    /** {@code true} if any interior point still pokes above its half-segment after a raise. */
    private boolean raiseLeavesOvercut(int from, int mid, int to, double z1, double z2, double midZ,
            double s1, double s2, double sMid) {
        double spanLeft = sMid - s1;
        for (int i = from + 1; i < mid; i++) {
            double t = spanLeft > 0.0 ? (arcLen[i] - s1) / spanLeft : 0.0;
            double linearZ = z1 + t * (midZ - z1);
            if (pz[i] - linearZ > OptimizerConstants.OVERCUT_EPSILON) {
                return true;
            }
        }
        double spanRight = s2 - sMid;
        for (int i = mid + 1; i < to; i++) {
            double t = spanRight > 0.0 ? (arcLen[i] - sMid) / spanRight : 0.0;
            double linearZ = midZ + t * (z2 - midZ);
            if (pz[i] - linearZ > OptimizerConstants.OVERCUT_EPSILON) {
                return true;
            }
        }
        return false;
    }

    private static double[] toArray(List<Double> list) {
        double[] a = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
