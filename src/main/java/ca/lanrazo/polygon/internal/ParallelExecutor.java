package ca.lanrazo.polygon.internal;

import ca.lanrazo.polygon.ExecutionStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * Shared parallel execution utility.
 */
public final class ParallelExecutor {

    private ParallelExecutor() {
    }

    /**
     * Maps a function over a list in parallel when an executor is available.
     */
    public static <S, T> List<T> parallelMap(List<S> items, Function<S, T> fn, ExecutionStrategy strategy) {
        // An empty input returns an immutable empty list, while the other paths return a new
        // mutable ArrayList.
        if (items.isEmpty()) {
            return List.of();
        }
        var executor = strategy.executor();
        // A single item or a missing executor runs on the calling thread, so exceptions from fn
        // propagate unwrapped and in input order.
        if (executor == null || items.size() <= 1) {
            var result = new ArrayList<T>(items.size());
            for (var item : items) {
                result.add(fn.apply(item));
            }
            return result;
        }
        // All tasks are submitted before any join, so items run concurrently and results are still
        // collected in input order.
        var futures = new ArrayList<CompletableFuture<T>>(items.size());
        for (var item : items) {
            futures.add(CompletableFuture.supplyAsync(() -> fn.apply(item), executor));
        }
        var result = new ArrayList<T>(items.size());
        for (var future : futures) {
            try {
                result.add(future.join());
            } catch (CompletionException e) {
                // The first failing item in list order decides the thrown exception, and later
                // futures are left running without being joined.
                throw rethrowUnwrapped(e);
            }
        }
        return result;
    }

    /// Rethrows the cause of a CompletionException.
    /// If the cause is a RuntimeException or Error, it is rethrown directly.
    /// Otherwise the CompletionException itself is rethrown.
    private static RuntimeException rethrowUnwrapped(CompletionException e) {
        var cause = e.getCause();
        if (cause instanceof RuntimeException re) {
            // The wrapper is attached as suppressed so the async stack trace survives while
            // callers still see the original exception type.
            re.addSuppressed(e);
            throw re;
        } else if (cause instanceof Error err) {
            err.addSuppressed(e);
            throw err;
        }
        // Checked or missing cause: rethrow the CompletionException as is.
        throw e;
    }
}
