package ca.lanrazo.polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Partitions a sequence of points into contiguous line/arc segments,
 * minimizing the total number of segments.
 *
 * <p>Exponential probing discovers the maximum reach (lookahead) for each
 * position, i.e. the furthest endpoint for which the validator accepts the
 * span (for arcs, the arc fit; for lines, collinearity).
 *
 * <p>This class does not know anything about g-code; segments are indicated
 * by their logical state of line / arc, allowing the caller decide how
 * to use those results.
 *
 * <p>Note that segments returned from here are logical and allow
 * very small arcs but you might want to convert those to line segments
 * in the final form.
 *
 * @see PathFitter
 */
public final class ArcPartitioner {

    private ArcPartitioner() {
        // utility class
    }

    /**
     * A contiguous run of points forming either a line or an arc segment.
     *
     * @param from  index of the first point in the source data (inclusive)
     * @param to    index of the last point (inclusive, shared with next segment)
     * @param isArc {@code true} if arc-fittable, {@code false} if collinear
     */
    public record Segment(int from, int to, boolean isArc) {
        public Segment {
            if (from < 0) {
                throw new IllegalArgumentException("from must be >= 0, got " + from);
            }
            if (to < from) {
                throw new IllegalArgumentException("to must be >= from, got " + to);
            }
        }

        /**
         * The number of source points covered, accounting for the shared
         * endpoint: {@code to - from + 1}.
         */
        public int pointCount() {
            return to - from + 1;
        }
    }

    /**
     * Test whether a sub-range of source points can be fitted as an arc.
     */
    @FunctionalInterface
    public interface ArcValidator {
        /**
         * @param start first point index (inclusive)
         * @param end   last point index (inclusive)
         * @return {@code true} if the range fits an arc within tolerance
         */
        boolean test(int start, int end);
    }

    /**
     * Test whether a sub-range of source points is genuinely collinear.
     */
    @FunctionalInterface
    public interface LineValidator {
        /**
         * @param start first point index (inclusive)
         * @param end   last point index (inclusive)
         * @return {@code true} if the range is genuinely collinear
         */
        boolean test(int start, int end);
    }

    /**
     * Partition a point sequence into the minimum number of line/arc segments.
     *
     * <p>A single segment spans at most {@code maxSpan} points. Adjacent
     * segments share their junction point: segment {@code [i..j]} and
     * {@code [j..k]} overlap at index {@code j}.
     *
     * <h2>How it works</h2>
     * <p>The algorithm first discovers the maximum reach (furthest valid endpoint)
     * for every starting index, separately for arc and line segment types, using
     * exponential probing followed by linear scan (see {@link #computeReach}).
     *
     * <p>With reach arrays in hand, the algorithm finds the shortest path
     * from position 0 to position {@code n-1} in the junction chain. Each junction
     * is a point index; from each reachable index {@code i} there is an edge to
     * {@code arcReach[i]} and one to {@code lineReach[i]}, each costing 1 segment.
     * A single forward pass relaxes these edges in index order.
     *
     * <p>When an arc and a line from the same position reach the same point at
     * equal cost, the arc is kept.
     *
     * @param pointCount   number of points to partition (must be >= 2)
     * @param arcValidator returns {@code true} if range {@code [start..end]} fits an arc
     * @param lineValidator returns {@code true} if range {@code [start..end]} is collinear
     * @param maxSpan      maximum points per segment
     * @return list of contiguous segments covering the sequence, first to last
     */
    public static List<Segment> partition(
            int pointCount,
            ArcValidator arcValidator,
            LineValidator lineValidator,
            int maxSpan) {

        Objects.requireNonNull(arcValidator, "arcValidator must not be null");
        Objects.requireNonNull(lineValidator, "lineValidator must not be null");
        if (pointCount < 2) {
            throw new IllegalArgumentException("pointCount must be >= 2, got " + pointCount);
        }
        if (maxSpan < 2) {
            throw new IllegalArgumentException("maxSpan must be >= 2, got " + maxSpan);
        }

        // --- Pass 1: compute per-position reach for each segment type ---
        int n = pointCount;
        // Both validators are probed for every start index, so cost grows with n times the number
        // of probes per start.
        int[] arcReach = computeReach(n, maxSpan, arcValidator);
        int[] lineReach = computeReach(n, maxSpan, lineValidator);

        // --- Pass 2: shortest path from start to end through junction graph ---
        int[] dp = new int[n];
        int[] pred = new int[n];
        boolean[] predIsArc = new boolean[n];
        final int INF = Integer.MAX_VALUE / 2;

        for (int i = 0; i < n; i++) {
            dp[i] = INF;
            pred[i] = -1;
        }
        dp[0] = 0;

        // Edges only go forward (reach > i), so by the time i is visited dp[i] is final and one
        // pass is enough.
        for (int i = 0; i < n - 1; i++) {
            if (dp[i] >= INF) {
                continue;
            }
            // Only the single furthest reach per type is used as an edge, not every valid shorter
            // endpoint. The result is minimal within that edge set.
            int newCost = dp[i] + 1;

            int ar = arcReach[i];
            // The arc is relaxed first and the line needs a strictly smaller cost to replace it,
            // so an arc wins ties from the same start.
            if (ar > i && newCost < dp[ar]) {
                dp[ar] = newCost;
                pred[ar] = i;
                predIsArc[ar] = true;
            }

            int lr = lineReach[i];
            if (lr > i && newCost < dp[lr]) {
                dp[lr] = newCost;
                pred[lr] = i;
                predIsArc[lr] = false;
            }
        }

        // n - 1 is unreachable when some index on every chain has reach equal to itself, meaning
        // even the one-step span was rejected there.
        if (dp[n - 1] >= INF) {
            throw new IllegalStateException(
                    "No valid partition exists — validators reject all possible segments");
        }

        // --- Pass 3: reconstruct path from end to start ---
        List<Segment> result = new ArrayList<>();
        int pos = n - 1;
        // Every pred on the chain is set because dp[n - 1] was finite. pred is always less than
        // pos, so the loop ends at 0.
        while (pos > 0) {
            int from = pred[pos];
            result.add(new Segment(from, pos, predIsArc[pos]));
            pos = from;
        }
        Collections.reverse(result);
        return Collections.unmodifiableList(result);
    }

    // ================================================================
    // Reach discovery
    // ================================================================

    /**
     * For each starting position, find the furthest valid endpoint
     * for the given validator type (arc or line).
     */
    private static int[] computeReach(int n, int maxSpan, ArcValidator validator) {
        int[] reach = new int[n];
        for (int pos = 0; pos < n; pos++) {
            reach[pos] = findReach(pos, n, maxSpan, validator);
        }
        return reach;
    }

    private static int[] computeReach(int n, int maxSpan, LineValidator validator) {
        int[] reach = new int[n];
        for (int pos = 0; pos < n; pos++) {
            // The method reference adapts a LineValidator to the ArcValidator shape so one
            // findReach serves both types.
            reach[pos] = findReach(pos, n, maxSpan, validator::test);
        }
        return reach;
    }

    /**
     * Find the maximum end index such that {@code validator.test(start, end)}
     * passes, using exponential probing followed by linear scan.
     *
     * <p>Starting from {@code start + 1} (the shortest non-trivial segment),
     * the probe exponentially doubles the gap until validation fails or
     * the maximum span is reached. The gap between the last success and the
     * first failure is then scanned linearly.
     *
     * @return reach endpoint (at least {@code start} if no valid segment starts here)
     */
    private static int findReach(int start, int n, int maxSpan,
            ArcValidator validator) {
        // maxSpan counts points, so the last allowed end is start + maxSpan - 1. Example: start 4,
        // maxSpan 3 gives maxEnd 6.
        int maxEnd = Math.min(start + maxSpan - 1, n - 1);
        // The final index, or a maxSpan leaving no room, has no outgoing segment; returning start
        // marks this as no edge.
        if (start >= maxEnd) {
            return start;
        }

        // The shortest valid segment is start+1 (one step).
        // If even that fails, no segment can start here.
        int minEnd = start + 1;
        if (!validator.test(start, minEnd)) {
            return start;
        }

        // Exponentially probe for the first failure
        int step = 1;
        int lastValid = minEnd;
        int probe = minEnd;
        while (probe < maxEnd) {
            // The step doubles from lastValid: with minEnd 5 the probes are 7, 11, 19 and so on,
            // each capped at maxEnd.
            step *= 2;
            probe = Math.min(lastValid + step, maxEnd);
            if (!validator.test(start, probe)) {
                break;
            }
            lastValid = probe;
        }

        // Linear scan from lastValid+1 up to the last probe (or maxEnd),
        // stopping at the first rejected endpoint.
        int searchEnd = Math.min(probe, maxEnd);
        // After a failed probe, only the ends strictly between lastValid and that probe still need
        // checking. If the loop ended at maxEnd without failing, the range is empty.
        for (int j = lastValid + 1; j <= searchEnd; j++) {
            if (validator.test(start, j)) {
                lastValid = j;
            } else {
                break;
            }
        }

        return lastValid;
    }
}
