package ca.lanrazo.polygon;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * Controls how independent CPU work within a single clipping operation
 * is distributed across threads. Callers must still ensure no concurrent
 * mutation of inputs.
 *
 * <p>Sealed to exactly 3 variants — eliminates {@code default} branches
 * in switch expressions via exhaustive pattern matching.
 */
public sealed interface ExecutionStrategy permits
        ExecutionStrategy.Serial,
        ExecutionStrategy.CommonPool,
        ExecutionStrategy.Custom {

    /** All work runs on the calling thread. No concurrency overhead. */
    record Serial() implements ExecutionStrategy {}

    /** Parallel work runs via {@link ForkJoinPool#commonPool()}. */
    record CommonPool() implements ExecutionStrategy {}

    /** Parallel work runs via a custom {@link Executor}. */
    record Custom(Executor executor) implements ExecutionStrategy {
        /**
         * Rejecting null here lets executor() return non-null for every non-Serial strategy.
         */
        public Custom {
            Objects.requireNonNull(executor, "executor must not be null");
        }
    }

    /** Singleton serial strategy — zero allocation. */
    Serial SERIAL = new Serial();

    /** Singleton common pool strategy — zero allocation. */
    CommonPool COMMON_POOL = new CommonPool();

    static ExecutionStrategy serial() { return SERIAL; }

    static ExecutionStrategy commonPool() { return COMMON_POOL; }

    static ExecutionStrategy withExecutor(Executor executor) {
        return new Custom(executor);
    }

    /** Returns the backing executor, or {@code null} for Serial strategy. */
    default Executor executor() {
        // Exhaustive over the sealed permits, so adding a variant fails compilation until handled
        // here.
        return switch (this) {
            // null means callers must run the work inline.
            case Serial s -> null;
            case CommonPool cp -> ForkJoinPool.commonPool();
            case Custom c -> c.executor();
        };
    }
}
