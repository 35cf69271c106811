package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Greedy removal of interior control-points. For a removal to be accepted:
 * <ol><li>The merged segment {@code idx(a)→idx(c)} stays within {@link
 *   Tolerances#zLinearTolerance} of every interior point.</li>
 * <li>If the merged segment has overcut, the raise curing it stays within {@link
 *   Tolerances#maxRaise}.</li>
 * <li>Raising {@code a} or {@code c} must not push the neighbouring segment on the other
 *   side into overcut or linear-tolerance violation.</li></ol>
 *
 * <p>Three raise strategies are evaluated and the one with the lowest total raise is used:
 * <ul><li>symmetric (raise both a and c by the largest overcut)</li>
 * <li>raise a only (c untouched)</li>
 * <li>raise c only (a untouched)</li></ul>
 */
final class ProfileConsolidator {

    private final double[] pz;
    private final double[] arcLen;
    private final double maxRaise;
    private final double zLinearTolerance;
    private List<Integer> keyPoints;
    private double[] controlZ;

    /** Removal of interior control point {@code b} with the raises applied to its neighbours; cost is the total raise. */
    private record Removal(int b, double raiseLeft, double raiseRight, double cost) {}

    ProfileConsolidator(BranchGeometry geo, Tolerances tol) {
        this.pz = geo.pz();
        this.arcLen = geo.arcLen();
        this.maxRaise = tol.maxRaise();
        this.zLinearTolerance = tol.zLinearTolerance();
    }

    ControlPoints consolidate(ControlPoints input) {
        keyPoints = input.keyPoints();
        controlZ = input.controlZ();
        boolean didConsolidate = true;
        while (didConsolidate) {
            didConsolidate = false;
            Removal best = findBestRemoval();
            if (best != null) {
                applyRemoval(best);
                didConsolidate = true;
            }
        }
        return new ControlPoints(keyPoints, controlZ);
    }

    /** Best candidate by cost across all interior indices, or {@code null} if none. */
    @Nullable
    private Removal findBestRemoval() {
        Removal best = null;
        // Only interior points are candidates, so the first and last control points are never
        // removed.
        for (int b = 1; b < keyPoints.size() - 1; b++) {
            Removal cand = evaluateRemoval(b);
            if (cand != null) {
                // A free removal cannot be beaten, so the scan stops early and the lowest such b
                // wins.
                if (cand.cost() == 0.0) {
                    return cand;
                }
                if (best == null || cand.cost() < best.cost()) {
                    best = cand;
                }
            }
        }
        return best;
    }

    /**
     * @return the best Removal for merging {@code keyPoints[b-1], keyPoints[b], keyPoints[b+1]}
     *         into one segment, or {@code null} if any condition is violated.
     */
    @Nullable
    private Removal evaluateRemoval(int b) {
        int idxA = keyPoints.get(b - 1);
        int idxC = keyPoints.get(b + 1);
        double zA = controlZ[b - 1];
        double zC = controlZ[b + 1];
        double sA = arcLen[idxA];
        double sC = arcLen[idxC];
        double spanAC = sC - sA;
        // [0]= maxOC (overcut), [1]= maxAbsDev. Overcut drives the raise; absolute deviation is
        // checked against the linear tolerance.
        double[] merged = mergedDeviations(idxA, idxC, sA, spanAC, zA, zC);
        double maxOCMerged = merged[0];
        double maxAbsDevMerged = merged[1];
        // The merged segment already breaches tolerance before any raise.
        if (maxAbsDevMerged > zLinearTolerance) {
            return null;
        }
        // No raise is needed, so the candidate is free and evaluation ends before any raise
        // strategy is tried.
        if (maxOCMerged <= OptimizerConstants.OVERCUT_EPSILON) {
            return new Removal(b, 0.0, 0.0, 0.0);
        }
        double[] best = bestRaiseStrategy(idxA, idxC, sA, spanAC, zA, zC);
        double bestLocalCost = best[0];
        // MAX_VALUE is the marker for no strategy fitting within maxRaise.
        if (bestLocalCost >= Double.MAX_VALUE) {
            return null;
        }
        double bestLocalA = best[1];
        double bestLocalC = best[2];
        double newZA = zA + bestLocalA;
        double newZC = zC + bestLocalC;
        // Recheck after raising, because lifting the ends can push points below the line past
        // zLinearTolerance.
        if (!segmentWithinTolerance(idxA, idxC, newZA, newZC)) {
            return null;
        }
        if (!raisesAreSafe(b, idxA, idxC, newZA, newZC, bestLocalA, bestLocalC)) {
            return null;
        }
        return new Removal(b, bestLocalA, bestLocalC, bestLocalCost);
    }

    /** @return {@code [maxOverCut, maxAbsDev]} across the merged segment {@code [idxA, idxC]}. */
    private double[] mergedDeviations(int idxA, int idxC, double sA, double spanAC, double zA, double zC) {
        double maxOC = 0.0;
        double maxAbsDev = 0.0;
        for (int i = idxA + 1; i < idxC; i++) {
            double t = spanAC > 0.0 ? (arcLen[i] - sA) / spanAC : 0.0;
            double linearZ = zA + t * (zC - zA);
            double dev = pz[i] - linearZ;
            if (dev > maxOC) {
                maxOC = dev;
            }
            if (Math.abs(dev) > maxAbsDev) {
                maxAbsDev = Math.abs(dev);
            }
        }
        return new double[] { maxOC, maxAbsDev };
    }

    /**
     * @return {@code [bestLocalCost, bestRaiseA, bestRaiseC]} where {@code bestLocalCost}
     *         = {@code Double.MAX_VALUE} when no strategy is reachable within {@link #maxRaise}.
     */
    private double[] bestRaiseStrategy(int idxA, int idxC, double sA, double spanAC, double zA, double zC) {
        double bestCost = Double.MAX_VALUE;
        double bestA = 0.0;
        double bestC = 0.0;
        // Symmetric: lift both ends by the same amount.
        double d1 = reqDeltaSymmetric(idxA, idxC, sA, spanAC, zA, zC);
        if (d1 <= maxRaise) {
            // The cost is the sum of both raises, so it is compared fairly with the single-end
            // strategies.
            double cost = 2.0 * d1;
            if (cost < bestCost) { bestCost = cost; bestA = d1; bestC = d1; }
        }
        // Raise a only.
        double d2 = reqDeltaRaiseA(idxA, idxC, sA, spanAC, zA, zC);
        if (d2 <= maxRaise && d2 < bestCost) { bestCost = d2; bestA = d2; bestC = 0.0; }
        // Raise c only.
        double d3 = reqDeltaRaiseC(idxA, idxC, sA, spanAC, zA, zC);
        if (d3 <= maxRaise && d3 < bestCost) { bestCost = d3; bestA = 0.0; bestC = d3; }
        return new double[] { bestCost, bestA, bestC };
    }

    /**
     * Lifting both ends by d lifts the whole line by d, so the largest overcut is enough.
     */
    private double reqDeltaSymmetric(int idxA, int idxC, double sA, double spanAC, double zA, double zC) {
        double reqDelta = 0.0;
        for (int i = idxA + 1; i < idxC; i++) {
            double t = spanAC > 0.0 ? (arcLen[i] - sA) / spanAC : 0.0;
            double linearZ = zA + t * (zC - zA);
            double oc = pz[i] - linearZ;
            if (oc > OptimizerConstants.NUMERIC_EPSILON) {
                reqDelta = Math.max(reqDelta, oc);
            }
        }
        return reqDelta;
    }

    /**
     * Raising a moves the line by (1 - t) times the raise at t, so the needed raise is overcut
     * divided by (1 - t).
     */
    private double reqDeltaRaiseA(int idxA, int idxC, double sA, double spanAC, double zA, double zC) {
        double reqDelta = 0.0;
        for (int i = idxA + 1; i < idxC; i++) {
            double t = spanAC > 0.0 ? (arcLen[i] - sA) / spanAC : 0.0;
            double linearZ = zA + t * (zC - zA);
            double oc = pz[i] - linearZ;
            if (oc > OptimizerConstants.NUMERIC_EPSILON && (1.0 - t) > OptimizerConstants.NUMERIC_EPSILON) {
                reqDelta = Math.max(reqDelta, oc / (1.0 - t));
            }
        }
        return reqDelta;
    }

    /**
     * Raising c moves the line by t times the raise, so the needed raise is overcut divided by t.
     */
    private double reqDeltaRaiseC(int idxA, int idxC, double sA, double spanAC, double zA, double zC) {
        double reqDelta = 0.0;
        for (int i = idxA + 1; i < idxC; i++) {
            double t = spanAC > 0.0 ? (arcLen[i] - sA) / spanAC : 0.0;
            double linearZ = zA + t * (zC - zA);
            double oc = pz[i] - linearZ;
            if (oc > OptimizerConstants.NUMERIC_EPSILON && t > OptimizerConstants.NUMERIC_EPSILON) {
                reqDelta = Math.max(reqDelta, oc / t);
            }
        }
        return reqDelta;
    }

    /** Checks that non-negligible raises keep the neighbouring segments within tolerance. */
    private boolean raisesAreSafe(int b, int idxA, int idxC, double newZA, double newZC,
            double raiseA, double raiseC) {
        // Only the segment on the far side of a raised end can change. The b >= 2 and b < size - 2
        // guards skip ends that have no such neighbour.
        if (raiseA > OptimizerConstants.NUMERIC_EPSILON && b >= 2) {
            if (!segmentWithinTolerance(keyPoints.get(b - 2), idxA, controlZ[b - 2], newZA)) {
                return false;
            }
        }
        if (raiseC > OptimizerConstants.NUMERIC_EPSILON && b < keyPoints.size() - 2) {
            if (!segmentWithinTolerance(idxC, keyPoints.get(b + 2), newZC, controlZ[b + 2])) {
                return false;
            }
        }
        return true;
    }

    private boolean segmentWithinTolerance(int idxStart, int idxEnd, double zStart, double zEnd) {
        double sStart = arcLen[idxStart];
        double span = arcLen[idxEnd] - sStart;
        for (int i = idxStart + 1; i < idxEnd; i++) {
            double t = span > 0.0 ? (arcLen[i] - sStart) / span : 0.0;
            double linearZ = zStart + t * (zEnd - zStart);
            double dev = pz[i] - linearZ;
            // This fails on any overcut above epsilon, which is stricter than the merged check, or
            // on any deviation beyond the linear tolerance.
            if (dev > OptimizerConstants.OVERCUT_EPSILON || Math.abs(dev) > zLinearTolerance) {
                return false;
            }
        }
        return true;
    }

    private void applyRemoval(Removal r) {
        int b = r.b();
        // Raises are applied while b still indexes the removed point, before the lists shift.
        controlZ[b - 1] += r.raiseLeft();
        controlZ[b + 1] += r.raiseRight();
        // This mutates the list in place, so the keyPoints list must be mutable and is shared with
        // the ControlPoints given to consolidate.
        keyPoints.remove(b);
        double[] newCZ = new double[controlZ.length - 1];
        for (int i = 0; i < b; i++) {
            newCZ[i] = controlZ[i];
        }
        for (int i = b; i < newCZ.length; i++) {
            newCZ[i] = controlZ[i + 1];
        }
        controlZ = newCZ;
    }
}
