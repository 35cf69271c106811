package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dynamic-programs the partition of a branch into the minimum number of moves. Each move is
 * either a line or a circular arc; a move costs one plus the number of control points strictly
 * inside it. An arc {@code [j..k]} is allowed when it spans at least two points, {@link
 * ArcFitter#longestArcEnd} reaches {@code k} from {@code j}, and its chord is not shorter than
 * {@link OptimizerConstants#MIN_ARC_CHORD}. A line {@code [j..k]} is allowed when {@link
 * ArcFitter#allPointsNearLine} accepts it. The result is read off by walking {@code dpFrom}
 * back from {@link #nMoves} to {@code 0}.
 *
 * <p>Tie-break: when an arc reaches the same cost as the current best at {@code k}, the arc
 * wins; lines only replace the current best on a strictly lower cost.
 *
 * <p>The line-scan loop in {@link #relaxLines} stops after {@link
 * OptimizerConstants#MAX_LINE_FAILURES} consecutive failures.
 */
final class MovePartitioner {

    private final double[] px;
    private final double[] py;
    private final int[] cpIndices;
    private final ArcFitter arcFitter;
    private final int nMoves;

    MovePartitioner(BranchGeometry geo, List<Integer> keyPoints, ArcFitter arcFitter, int nMoves) {
        this.px = geo.px();
        this.py = geo.py();
        this.cpIndices = toIntArray(keyPoints);
        this.arcFitter = arcFitter;
        this.nMoves = nMoves;
    }

    /** @return each entry {@code {fromIdx, toIdx, isArc (1 or 0)}} in forward order */
    List<int[]> partition() {
        // Computed once per partition because longestArcEnd depends only on the start index, so
        // each k can test reachability with a single array lookup.
        int[] arcReach = computeArcReach();
        int[] cost = new int[nMoves + 1];
        int[] dpFrom = new int[nMoves + 1];
        boolean[] dpArc = new boolean[nMoves + 1];
        cost[0] = 0;
        for (int k = 1; k <= nMoves; k++) {
            // Seed with a one-step line from k-1 so every k has a finite cost and a valid
            // predecessor before any arc or longer line is tried.
            cost[k] = cost[k - 1] + 1;
            dpFrom[k] = k - 1;
            dpArc[k] = false;
            relaxArcs(k, arcReach, cost, dpFrom, dpArc);
            relaxLines(k, cost, dpFrom, dpArc);
        }
        return backtrack(dpFrom, dpArc);
    }

    private int[] computeArcReach() {
        int[] arcReach = new int[nMoves + 1];
        // Starts closer than two points from the end cannot begin an arc, so their reach stays 0
        // and relaxArcs rejects them.
        for (int jOff = 0; jOff <= nMoves - 2; jOff++) {
            arcReach[jOff] = arcFitter.longestArcEnd(jOff, nMoves);
        }
        return arcReach;
    }

    private void relaxArcs(int k, int[] arcReach, int[] cost, int[] dpFrom, boolean[] dpArc) {
        for (int jOff = 0; jOff < k; jOff++) {
            // An arc must span at least two points and end no later than its start's longest
            // reachable end.
            if (k - jOff < 2 || arcReach[jOff] < k) {
                continue;
            }
            double dx = px[k] - px[jOff];
            double dy = py[k] - py[jOff];
            // Compared in squared form to avoid a square root; with MIN_ARC_CHORD 0.1 the limit is
            // 0.01.
            if (dx * dx + dy * dy < OptimizerConstants.MIN_ARC_CHORD * OptimizerConstants.MIN_ARC_CHORD) {
                continue;
            }
            // Each control point strictly inside the move forces an extra split, so it adds one to
            // the cost.
            int numSplits = countInteriorControlPoints(cpIndices, jOff, k);
            int candidateCost = cost[jOff] + numSplits + 1;
            // Equal cost replaces a line but not an earlier arc, so among equal-cost arcs the one
            // from the smallest jOff is kept.
            if (candidateCost < cost[k] || (candidateCost == cost[k] && !dpArc[k])) {
                cost[k] = candidateCost;
                dpFrom[k] = jOff;
                dpArc[k] = true;
            }
        }
    }

    private void relaxLines(int k, int[] cost, int[] dpFrom, boolean[] dpArc) {
        int lineFails = 0;
        // Starts at k-2 because the one-step line from k-1 is already the seeded default, and
        // scans back toward 0 so the failure cap limits how far a line reaches.
        for (int jOff = k - 2; jOff >= 0; jOff--) {
            int numSplits = countInteriorControlPoints(cpIndices, jOff, k);
            int candidateCost = cost[jOff] + numSplits + 1;
            // A candidate that cannot match cost[k] counts as a failure without running
            // the geometric test.
            boolean fit = candidateCost <= cost[k] && arcFitter.allPointsNearLine(jOff, k);
            if (fit) {
                // Only a strictly lower cost replaces the best, so an arc already stored at equal
                // cost is kept.
                if (candidateCost < cost[k]) {
                    cost[k] = candidateCost;
                    dpFrom[k] = jOff;
                    dpArc[k] = false;
                }
                // A fitting line resets the run, so the cap counts only consecutive failures.
                lineFails = 0;
            } else if (++lineFails >= OptimizerConstants.MAX_LINE_FAILURES) {
                break;
            }
        }
    }

    private List<int[]> backtrack(int[] dpFrom, boolean[] dpArc) {
        List<int[]> parts = new ArrayList<>();
        // Terminates because dpFrom[k] is always less than k; with nMoves 0 the result is empty.
        for (int k = nMoves; k > 0; k = dpFrom[k]) {
            parts.add(new int[] { dpFrom[k], k, dpArc[k] ? 1 : 0 });
        }
        Collections.reverse(parts);
        return parts;
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    private static int countInteriorControlPoints(int[] cpIndices, int start, int end) {
        int count = 0;
        for (int cp : cpIndices) {
            // Relies on cpIndices being sorted ascending, since the loop stops at the first index
            // at or beyond end.
            if (cp > start && cp < end) {
                count++;
            }
            // Checked after counting so an index equal to end is never counted as interior.
            if (cp >= end) {
                break;
            }
        }
        return count;
    }
}
