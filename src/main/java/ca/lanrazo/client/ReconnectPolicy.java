package ca.lanrazo.client;

import java.util.function.IntUnaryOperator;

/**
 * Reconnect timing: maximum attempts, the backoff curve and the event ack timeout,
 * injected so tests can drive time explicitly instead of racing wall-clock timers.
 */
record ReconnectPolicy(int maxAttempts, IntUnaryOperator backoffMillis, long ackTimeoutMillis) {
    ReconnectPolicy {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be positive, got: " + maxAttempts);
        }
        if (ackTimeoutMillis < 1) {
            throw new IllegalArgumentException("ackTimeoutMillis must be positive, got: " + ackTimeoutMillis);
        }
    }

    /** Production default: capped exponential doubling, 8 attempts, 5 s ack timeout. */
    static ReconnectPolicy defaults() {
        // Example: attempt 0 gives 200 ms, attempt 3 gives 1600 ms, attempt 5 and above gives 5000
        // ms. Capping the shift at 16 keeps the long product from overflowing.
        return new ReconnectPolicy(8, attempt -> (int) Math.min(5_000, 200L * (1L << Math.min(attempt, 16))), 5_000);
    }
}
