package ca.lanrazo.voxel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Tool for finding a good chunk size shift for a given work envelope and
 * workload. Runs the workload across a range of shifts and reports timing and
 * memory statistics to help pick the best trade-off.
 *
 * <h3>Usage</h3>
 *
 * <pre>
 * ChunkSizeTuner.Result result = ChunkSizeTuner.benchmark(
 *     0, 0, 0, 99, 99, 39,            // dimensions
 *     (byte) 0,                        // default state
 *     tree -&gt; tree.fill((byte) 1)     // workload
 * );
 *
 * System.out.println(result);
 * int bestShift = result.getFastestShift();
 * </pre>
 *
 * <h3>Metrics Collected</h3>
 * <ul>
 *   <li><b>Median time</b>: most representative of typical performance</li>
 *   <li><b>Min/max time</b>: shows consistency/worst case</li>
 *   <li><b>Memory usage</b>: estimated bytes</li>
 *   <li><b>Nodes</b>: octree node count</li>
 *   <li><b>Chunks</b>: chunk count</li>
 *   <li><b>Compression</b>: compression ratio and memory savings</li>
 * </ul>
 *
 * @see SparseVoxelOctree
 */
public final class ChunkSizeTuner {

    private ChunkSizeTuner() {}

    /**
     * Benchmark result for a single chunk size shift value.
     */
    public static final class ShiftResult {
        private final int shift;
        private final int chunkSideLength;
        private final long medianNanos;
        private final long minNanos;
        private final long maxNanos;
        private final SparseVoxelOctree.Statistics statistics;

        ShiftResult(final int shift, final long medianNanos, final long minNanos,
                    final long maxNanos, final SparseVoxelOctree.Statistics statistics) {
            this.shift = shift;
            // Shift is at most 10 after validation, so the side length stays within 1 to 1024.
            this.chunkSideLength = 1 << shift;
            this.medianNanos = medianNanos;
            this.minNanos = minNanos;
            this.maxNanos = maxNanos;
            this.statistics = statistics;
        }

        public int getShift() { return shift; }
        public int getChunkSideLength() { return chunkSideLength; }
        public long getMedianNanos() { return medianNanos; }
        public long getMinNanos() { return minNanos; }
        public long getMaxNanos() { return maxNanos; }
        public SparseVoxelOctree.Statistics getStatistics() { return statistics; }

        /**
         * These delegate to the statistics of the last timed iteration, which benchmarkShift
         * always sets because iterations is at least 1.
         */
        public int getChunks() { return statistics.getChunks(); }
        public int getNodes() { return statistics.getNodes(); }
        public long getMemoryBytes() { return statistics.getEstimatedBytes(); }

        @Override
        public String toString() {
            return String.format(
                "shift=%d (%d^3)  median=%,dns  min=%,dns  max=%,dns  %s",
                shift, chunkSideLength, medianNanos, minNanos, maxNanos, statistics
            );
        }
    }

    /**
     * Benchmark results across all tested shift values.
     */
    public static final class Result {
        private final List<ShiftResult> results;

        Result(final List<ShiftResult> results) {
            // Copies so later changes to the caller's list cannot alter the reported results.
            this.results = List.copyOf(results);
        }

        /**
         * @return immutable list of results, one per tested shift value
         */
        public List<ShiftResult> getResults() { return results; }

        /**
         * @return the shift value with the fastest median time
         */
        public int getFastestShift() {
            // Ties keep the first result in list order, which is the smallest shift tested; a
            // Result is never empty when built by benchmark.
            return results.stream()
                .min((a, b) -> Long.compare(a.medianNanos, b.medianNanos))
                .orElseThrow().shift;
        }

        /**
         * @return the shift value that uses the least memory
         */
        public int getSmallestMemoryShift() {
            // Ranks by the estimated byte count from the last iteration's statistics, not by
            // measured heap use; ties resolve to the smaller shift.
            return results.stream()
                .min((a, b) -> Long.compare(a.getMemoryBytes(), b.getMemoryBytes()))
                .orElseThrow().shift;
        }

        /**
         * Formatted multi-line string showing all results and recommendations.
         * Time is reported in milliseconds for readability.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(512);
            sb.append(String.format("%-18s  %10s  %10s  %10s  %8s  %10s  %10s  %12s  %8s%n",
                                    "Chunk Size", "Median", "Min", "Max", "Chunks", "Nodes", "Memory", "Compression", "Savings"));
            // Width matches the header columns so the dashes sit under the full table.
            sb.append("-".repeat(112)).append('\n');

            for (final ShiftResult r : results) {
                final SparseVoxelOctree.Statistics s = r.statistics;
                // Times are truncated to whole milliseconds and memory to whole KB, so fast runs
                // can show 0 ms; for example 1,999,999 ns prints as 1 ms.
                sb.append(String.format("shift=%d (%3d^3)    %,8d ms  %,8d ms  %,8d ms  %,8d  %,10d  %,8d KB  %,10.1f:1  %6.1f%%%n",
                                        r.shift, r.chunkSideLength,
                                        r.medianNanos / 1_000_000, r.minNanos / 1_000_000, r.maxNanos / 1_000_000,
                                        s.getChunks(), s.getNodes(), s.getEstimatedBytes() / 1024,
                                        s.getCompressionRatio(), s.getMemorySavingsPercent()));
            }

            sb.append('\n');
            sb.append("Fastest:         shift=").append(getFastestShift()).append('\n');
            sb.append("Smallest memory: shift=").append(getSmallestMemoryShift()).append('\n');

            return sb.toString();
        }
    }

    /**
     * Benchmark a workload across chunk size shifts 3-10, with 5 iterations each.
     *
     * @param minX minimum X coordinate (inclusive)
     * @param minY minimum Y coordinate (inclusive)
     * @param minZ minimum Z coordinate (inclusive)
     * @param maxX maximum X coordinate (inclusive)
     * @param maxY maximum Y coordinate (inclusive)
     * @param maxZ maximum Z coordinate (inclusive)
     * @param defaultState default state for new voxels
     * @param workload the operation to benchmark (e.g., filling voxels)
     * @return benchmark results for all tested shifts
     */
    public static Result benchmark(
        final int minX,
        final int minY,
        final int minZ,
        final int maxX,
        final int maxY,
        final int maxZ,
        final byte defaultState,
        final Consumer<SparseVoxelOctree> workload
    ) {
        // Defaults test shifts 3 to 10, chunk sides 8 to 1024, with five timed runs each.
        return benchmark(minX, minY, minZ, maxX, maxY, maxZ, defaultState, workload, 3, 10, 5);
    }

    /**
     * Benchmark a workload across a range of chunk size shifts.
     *
     * @param minX minimum X coordinate (inclusive)
     * @param minY minimum Y coordinate (inclusive)
     * @param minZ minimum Z coordinate (inclusive)
     * @param maxX maximum X coordinate (inclusive)
     * @param maxY maximum Y coordinate (inclusive)
     * @param maxZ maximum Z coordinate (inclusive)
     * @param defaultState default state for new voxels
     * @param workload the operation to benchmark (e.g., filling voxels)
     * @param minShift minimum shift to test (1-10)
     * @param maxShift maximum shift to test (1-10)
     * @param iterations number of times to run workload per shift (for consistency)
     * @return benchmark results for all tested shifts
     * @throws IllegalArgumentException if shift range invalid or iterations &lt; 1
     */
    public static Result benchmark(
        final int minX,
        final int minY,
        final int minZ,
        final int maxX,
        final int maxY,
        final int maxZ,
        final byte defaultState,
        final Consumer<SparseVoxelOctree> workload,
        final int minShift,
        final int maxShift,
        final int iterations
    ) {

        validateArgs(minShift, maxShift, iterations);

        final List<ShiftResult> results = new ArrayList<>();

        // Each shift gets fresh trees, so one shift's state never carries into the next.
        for (int shift = minShift; shift <= maxShift; shift++) {
            results.add(benchmarkShift(shift, minX, minY, minZ, maxX, maxY, maxZ,
                                       defaultState, workload, iterations));
        }

        return new Result(results);
    }

    private static void validateArgs(final int minShift, final int maxShift, final int iterations) {
        // Upper bound 10 caps chunks at 1024 per side; minShift above maxShift is rejected rather
        // than yielding an empty result.
        if (minShift < 1 || maxShift > 10 || minShift > maxShift) {
            throw new IllegalArgumentException(
                "Shift range must be within 1-10, got: " + minShift + "-" + maxShift);
        }
        if (iterations < 1) {
            throw new IllegalArgumentException("Iterations must be >= 1, got: " + iterations);
        }
    }

    private static ShiftResult benchmarkShift(
        final int shift,
        final int minX,
        final int minY,
        final int minZ,
        final int maxX,
        final int maxY,
        final int maxZ,
        final byte defaultState,
        final Consumer<SparseVoxelOctree> workload,
        final int iterations
    ) {
        final long[] times = new long[iterations];
        SparseVoxelOctree.Statistics stats = null;

        // Untimed warmup run so JIT compilation does not skew the measurements
        final SparseVoxelOctree warmup = new SparseVoxelOctree(minX, minY, minZ, maxX, maxY, maxZ, defaultState, shift);
        workload.accept(warmup);

        for (int i = 0; i < iterations; i++) {
            // A new tree per iteration so every timed run starts from the same untouched state;
            // construction stays outside the timed span.
            final SparseVoxelOctree tree = new SparseVoxelOctree(
                minX, minY, minZ, maxX, maxY, maxZ, defaultState, shift);

            final long start = System.nanoTime();
            workload.accept(tree);
            // nanoTime is used because it is monotonic; only differences are meaningful.
            times[i] = System.nanoTime() - start;

            // Statistics come from one tree only, the final one, so they describe a single
            // workload run.
            if (i == iterations - 1) {
                stats = tree.getStatistics();
            }
        }

        Arrays.sort(times);
        // For even counts this takes the upper of the two middle values; with 4 runs it is
        // times[2].
        final long median = times[iterations / 2];
        final long min = times[0];
        final long max = times[iterations - 1];

        return new ShiftResult(shift, median, min, max, stats);
    }
}
