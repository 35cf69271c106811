package ca.lanrazo.client;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

/**
 * Retry/backoff policy, injected so tests can assert on the backoff curve instead of
 * racing wall-clock timers.
 *
 * @param maxAttempts    total attempts, {@code >= 1} (1 disables retry)
 * @param backoffMillis  pause in milliseconds for the given attempt number
 */
public record RetryPolicy(int maxAttempts, IntUnaryOperator backoffMillis) {
    public RetryPolicy {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be positive, got: " + maxAttempts);
        }
        // backoffMillis is checked for null here, which ReconnectPolicy does not do.
        Objects.requireNonNull(backoffMillis, "backoffMillis");
    }

    /** No retry: a single attempt. */
    public static RetryPolicy none() {
        // Zero backoff is never used because only one attempt is made.
        return new RetryPolicy(1, attempt -> 0);
    }

    /** Production default: 3 attempts, 100 ms base, doubling, capped at 2 s. */
    public static RetryPolicy defaults() {
        return exponential(3, 100, 2_000);
    }

    /** Capped exponential doubling: {@code min(cap, base * 2^min(attempt, 16))}. */
    public static RetryPolicy exponential(int maxAttempts, long baseMillis, long capMillis) {
        return new RetryPolicy(
                maxAttempts, attempt -> (int) Math.min(capMillis, baseMillis * (1L << Math.min(attempt, 16))));
    }
}
