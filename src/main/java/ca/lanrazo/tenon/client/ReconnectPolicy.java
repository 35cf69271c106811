package ca.lanrazo.tenon.client;

import java.util.function.IntUnaryOperator;

/**
 * Reconnect backoff for {@link DesignSubscription}: how long to wait before reconnect attempt
 * {@code n} (0-based). Injected so tests can use a zero or tiny backoff, while production uses a
 * capped exponential.
 */
record ReconnectPolicy(IntUnaryOperator backoffMillis) {

    /** Production: exponential backoff for attempt n = min(5 s, 200 ms · 2ⁿ). */
    static ReconnectPolicy defaults() {
        // The shift is capped at 16 to avoid overflow; e.g. attempt 0 is 200 ms, 3 is 1600 ms, and
        // from 5 on (6400 ms) the 5 s cap applies.
        return new ReconnectPolicy(attempt -> (int) Math.min(5_000L, 200L * (1L << Math.min(attempt, 16))));
    }
}
