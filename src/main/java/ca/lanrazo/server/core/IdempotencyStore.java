package ca.lanrazo.server.core;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

/**
 * In-memory cache backing {@code Idempotency-Key}: a bounded, expiring map
 * from an Idempotency-Key to (a) a fingerprint of the request that first claimed
 * it and (b) that request's response once it has completed, so that mutations
 * are safe to retry.
 *
 * <p><b>Bounded by both count and age:</b> a TTL sweep runs on every {@link
 * #begin} call, and a hard {@code maxEntries} cap evicts the least-recently
 * accessed completed entries when {@link #complete} pushes the map over it.
 * The eviction victim is found by a linear scan over the entries.
 *
 * <p><b>Single-node scope:</b> this is a same-process-only mechanism.
 */
public final class IdempotencyStore {

    /**
     * Milliseconds taken once in the constructor; a sub-millisecond TTL would become 0 and expire
     * every entry on the next sweep.
     */
    private final long ttlMillis;
    private final int maxEntries;
    private final LongSupplier nowMillis;

    /**
     * The cached outcome of a completed request: the result status and the
     * response body produced (or {@code null} for an empty-body response)
     * plus the response's revision header, if any.
     *
     * @param status         the HTTP status originally produced
     * @param body           the response body, or {@code null} if empty
     * @param revisionHeader the revision header value from the original run,
     *                       or {@code null} if the response carried none
     */
    public record CachedResponse(int status, @Nullable String body,
                                 @Nullable String revisionHeader) {
    }

    /**
     * The result of {@link #begin}, distinguishing a fresh key (the caller
     * should run the mutation), a completed key (return the cached outcome),
     * a concurrent in-flight attempt for the same key, and a
     * same-key/different-body reuse.
     */
    public sealed interface Decision
            permits Proceed, Replay, Conflict, Reuse {
    }

    /** No prior request with this key — run the mutation. */
    public record Proceed() implements Decision {
    }

    /** A prior request with this key + fingerprint already completed. */
    public record Replay(CachedResponse response) implements Decision {
    }

    /**
     * A prior request with this key and fingerprint exists and is still in
     * flight (has not yet completed) — a concurrent retry of the same request.
     * The caller must not run the operation a second time.
     */
    public record Conflict() implements Decision {
    }

    /**
     * A prior request with this key exists but with a different fingerprint —
     * the same key reused for a different body, not a retry.
     */
    public record Reuse() implements Decision {
    }

    /**
     * Mutable holder that is only read or written under the store's monitor, since every public
     * method is synchronized.
     */
    private static final class Entry {
        final String fingerprint;
        @Nullable CachedResponse response; // null = in flight
        long lastAccessMillis;

        Entry(String fingerprint, long now) {
            this.fingerprint = fingerprint;
            this.lastAccessMillis = now;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * @param ttl        how long an entry is retained after its last access
     *                   before it expires (must be positive)
     * @param maxEntries the cap on retained completed entries (must be positive)
     * @param nowMillis  clock source
     */
    public IdempotencyStore(Duration ttl, int maxEntries, LongSupplier nowMillis) {
        if (ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("ttl must be positive, got: " + ttl);
        }
        if (maxEntries < 1) {
            throw new IllegalArgumentException(
                    "maxEntries must be positive, got: " + maxEntries);
        }
        this.ttlMillis = ttl.toMillis();
        this.maxEntries = maxEntries;
        this.nowMillis = nowMillis;
    }

    /**
     * Look up / claim a key for a request with the given fingerprint.
     *
     * <ul>
     *   <li>new key → records an in-flight entry, returns {@link Proceed}</li>
     *   <li>known key, fingerprint differs → {@link Reuse}</li>
     *   <li>known key, fingerprint matches, still in flight → {@link Conflict}</li>
     *   <li>known key, fingerprint matches, completed → {@link Replay}</li>
     * </ul>
     */
    public synchronized Decision begin(String key, String fingerprint) {
        // Read the clock once so the sweep and the new entry's access time agree; sweeping first
        // means an expired key is treated as new and returns Proceed.
        final long now = nowMillis.getAsLong();
        // The sweep removes in-flight entries too, so a request running longer than the TTL loses
        // its claim and a retry with the same key gets Proceed.
        sweepExpired(now);

        final @Nullable Entry existing = entries.get(key);
        if (existing == null) {
            // A new entry starts in flight with no response, which is what makes a concurrent
            // retry see Conflict instead of running twice.
            entries.put(key, new Entry(fingerprint, now));
            return new Proceed();
        }
        // A fingerprint mismatch never refreshes the access time, so a reused key does not extend
        // the life of the first request's entry.
        if (!existing.fingerprint.equals(fingerprint)) {
            return new Reuse();
        }
        // Touching the entry on every matching lookup makes the TTL count from last access, not
        // creation; a client that keeps retrying keeps the entry alive.
        existing.lastAccessMillis = now;
        if (existing.response == null) {
            // Same key + same fingerprint, but still in flight — the caller
            // must NOT run the operation again.
            return new Conflict();
        }
        return new Replay(existing.response);
    }

    /**
     * Record the outcome of a request that was let to proceed. A no-op if the
     * key is gone (e.g. already swept) — in which case the response simply
     * isn't replayable.
     */
    public synchronized void complete(String key, CachedResponse response) {
        final @Nullable Entry e = entries.get(key);
        if (e == null) {
            return;
        }
        e.response = response;
        // Completion counts as an access, so the cached response gets a full TTL from this moment.
        e.lastAccessMillis = nowMillis.getAsLong();
        // Only complete can grow the count of completed entries, so the cap is checked here and
        // not in begin; begin can push the map over the cap with in-flight entries.
        evictIfOverCap();
    }

    /**
     * Release a key whose request was let to proceed but never completed
     * — removes the in-flight entry so a client retry can re-run the operation.
     * A no-op if the entry is already gone or has completed.
     */
    public synchronized void abort(String key) {
        final @Nullable Entry e = entries.get(key);
        // A completed entry is kept so its response stays replayable; only an in-flight claim is
        // released.
        if (e != null && e.response == null) {
            entries.remove(key);
        }
    }

    private void sweepExpired(long now) {
        // The comparison uses >=, so with a TTL of 1000 ms an entry last touched at 5000 is
        // removed by a sweep at 6000.
        entries.values().removeIf(e -> now - e.lastAccessMillis >= ttlMillis);
    }

    /**
     * Evict least-recently-accessed entries until size <= maxEntries. Only
     * completed entries are eligible — in-flight ones ({@code response ==
     * null}) are never evicted, because evicting one mid-request would turn
     * its {@link #complete} call into a silent no-op.
     */
    private void evictIfOverCap() {
        // Each pass is a full scan, so evicting k entries costs k times the map size.
        while (entries.size() > maxEntries) {
            @Nullable String oldestCompleted = null;
            long oldest = Long.MAX_VALUE;
            for (var me : entries.entrySet()) {
                final var e = me.getValue();
                // Strict < keeps the first entry found on a tie; HashMap order is unspecified, so
                // which of two equally old entries goes is arbitrary.
                if (e.response != null && e.lastAccessMillis < oldest) {
                    oldest = e.lastAccessMillis;
                    oldestCompleted = me.getKey();
                }
            }
            if (oldestCompleted == null) {
                // Nothing evictable (all entries are in-flight); accept being
                // over the cap rather than dropping an in-flight entry.
                return;
            }
            entries.remove(oldestCompleted);
        }
    }
}
