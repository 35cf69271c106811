package ca.lanrazo.client;

import java.time.Duration;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Connection, retry and reconciliation tuning for {@link LanraZoClient}.
 *
 * <p>Beyond transport timeouts and the {@link RetryPolicy}, this carries the replica-await timeout
 * and the reconcile interval.
 *
 * <p>Defaults: a generous request timeout, a short connect timeout so an unreachable server fails
 * fast, and the default {@link RetryPolicy}.
 *
 * <p>The factory methods are the usual entry points; the canonical constructor is public (records
 * must be) and validates its invariants. Tune with the {@code with...} helpers, which compose
 * immutably.
 */
public record ClientConfig(@Nullable Duration requestTimeout,
                           Duration connectTimeout,
                           @Nullable Duration replicaAwaitTimeout,
                           RetryPolicy retry,
                           @Nullable Duration reconcileInterval) {

    /** Default per-request timeout. */
    public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(120);

    /** Default connect timeout (short — an unreachable server should fail fast). */
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /** Default reconcile interval. */
    public static final Duration DEFAULT_RECONCILE_INTERVAL = Duration.ofSeconds(2);

    /** Default {@link #replicaAwaitTimeout() replica-await timeout}. */
    public static final Duration DEFAULT_REPLICA_AWAIT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Compact constructor: every factory and with-copy passes through here, so a zero or negative
     * duration can never be stored. Null is allowed for every field except connectTimeout and
     * retry.
     */
    public ClientConfig {
        requirePositiveOrNull(requestTimeout, "requestTimeout");
        requirePositive(connectTimeout, "connectTimeout");
        requirePositiveOrNull(replicaAwaitTimeout, "replicaAwaitTimeout");
        Objects.requireNonNull(retry, "retry");
        requirePositiveOrNull(reconcileInterval, "reconcileInterval");
    }

    /**
     * Defaults for a <em>networked</em> client: a generous request timeout, a {@link #DEFAULT_REPLICA_AWAIT_TIMEOUT
     * replica-await timeout}, and the {@link #DEFAULT_RECONCILE_INTERVAL reconcile interval}.
     *
     * @return the networked client configuration
     */
    public static ClientConfig networkedDefaults() {
        return new ClientConfig(DEFAULT_REQUEST_TIMEOUT, DEFAULT_CONNECT_TIMEOUT,
                DEFAULT_REPLICA_AWAIT_TIMEOUT, RetryPolicy.defaults(), DEFAULT_RECONCILE_INTERVAL);
    }

    /**
     * Defaults for an <em>embedded</em> client: no request timeout and no replica-await timeout, with
     * the default reconcile interval.
     *
     * @return the embedded client configuration
     */
    public static ClientConfig embeddedDefaults() {
        // An embedded client leaves the request and replica-await timeouts unset (null means
        // none). The connect timeout must still be positive.
        return new ClientConfig(null, DEFAULT_CONNECT_TIMEOUT, null,
                RetryPolicy.defaults(), DEFAULT_RECONCILE_INTERVAL);
    }

    /**
     * Returns a copy with a different request timeout.
     *
     * @param value the per-request timeout, or {@code null} for none
     * @return the updated configuration
     */
    public ClientConfig withRequestTimeout(@Nullable Duration value) {
        // Each with-copy re-runs the constructor checks, so an invalid value throws here rather
        // than later.
        return new ClientConfig(value, connectTimeout, replicaAwaitTimeout, retry, reconcileInterval);
    }

    /**
     * Returns a copy with a different connect timeout.
     *
     * @param value the connect timeout
     * @return the updated configuration
     */
    public ClientConfig withConnectTimeout(Duration value) {
        return new ClientConfig(requestTimeout, value, replicaAwaitTimeout, retry, reconcileInterval);
    }

    /**
     * Returns a copy with a different replica-await timeout.
     *
     * @param value the replica-await timeout, or {@code null} for none
     * @return the updated configuration
     */
    public ClientConfig withReplicaAwaitTimeout(@Nullable Duration value) {
        return new ClientConfig(requestTimeout, connectTimeout, value, retry, reconcileInterval);
    }

    /**
     * Returns a copy with a different retry policy.
     *
     * @param value the retry policy
     * @return the updated configuration
     */
    public ClientConfig withRetry(RetryPolicy value) {
        return new ClientConfig(requestTimeout, connectTimeout, replicaAwaitTimeout, value, reconcileInterval);
    }

    /**
     * Returns a copy with a different reconcile interval.
     *
     * @param value the reconcile interval, or {@code null} for none
     * @return the updated configuration
     */
    public ClientConfig withReconcileInterval(@Nullable Duration value) {
        return new ClientConfig(requestTimeout, connectTimeout, replicaAwaitTimeout, retry, value);
    }

    // ── helper ────────────────────────────────────────────────────────────────

    private static void requirePositive(Duration value, String name) {
        Objects.requireNonNull(value, name);
        // Zero is rejected along with negative durations.
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive, got: " + value);
        }
    }

    private static void requirePositiveOrNull(@Nullable Duration value, String name) {
        // Null means the setting is unset and passes; only a set value must be positive.
        if (value != null && (value.isZero() || value.isNegative())) {
            throw new IllegalArgumentException(name + " must be positive when set, got: " + value);
        }
    }
}
