package ca.lanrazo.server.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Independent reference counts driving project lifetime.
 *
 * <p>This class tracks <strong>two separate kinds</strong> of reference:
 *
 * <ul>
 *   <li>{@code openRefs} — refs held by HTTP {@code :open} and
 *       released by {@code :close}.</li>
 *   <li>{@code subscriberRefs} — refs held while a
 *       WebSocket subscription is live.</li>
 * </ul>
 *
 * <p>{@code total()} is the sum of both kinds; the registry's
 * close-on-zero invariant fires when both are zero. Releasing a kind
 * that is already zero throws {@link IllegalStateException}.
 *
 * <p>Thread-safety: acquire / release are atomic via {@link AtomicInteger}.
 * The liveness stamp and pending-close deadline are volatile longs.
 */
public final class SessionRefs {

    private final AtomicInteger openRefs = new AtomicInteger();
    private final AtomicInteger subscriberRefs = new AtomicInteger();

    private volatile long lastAccessedAtMillis;
    // 0 = no close pending, a real millis deadline otherwise.
    private volatile long pendingCloseAtMillis;

    /** Total references held by all kinds — the close-on-last-ref oracle. */
    public int total() {
        // The two reads are not atomic together, so a concurrent change can give a sum that never
        // existed; the registry calls this under its lock.
        return openRefs.get() + subscriberRefs.get();
    }

    public int openRefs() {
        return openRefs.get();
    }

    public int subscriberCount() {
        return subscriberRefs.get();
    }

    /**
     * @return new total reference count (sum of both kinds) after acquire
     */
    public int acquireOpen() {
        // Never capped; overflow past Integer.MAX_VALUE is not guarded.
        openRefs.incrementAndGet();
        return total();
    }

    /**
     * @return new total reference count (sum of both kinds) after release
     * @throws IllegalStateException if {@code openRefs} is already zero
     */
    public int releaseOpen() {
        // Throws IllegalStateException at zero and leaves the counter unchanged.
        decrement(openRefs, "open");
        return total();
    }

    /**
     * @return new total reference count (sum of both kinds) after acquire
     */
    public int acquireSubscriber() {
        subscriberRefs.incrementAndGet();
        return total();
    }

    /**
     * @return new total reference count (sum of both kinds) after release
     * @throws IllegalStateException if {@code subscriberRefs} is already zero
     */
    public int releaseSubscriber() {
        decrement(subscriberRefs, "subscriber");
        return total();
    }

    private static void decrement(final AtomicInteger counter, final String kind) {
        // Fail loud rather than silently under-shooting to -1: a stray
        // double-release is a real bug we want to see in tests.
        counter.updateAndGet(current -> {
            // updateAndGet may retry this function under contention; the throw aborts the update,
            // so the counter never goes below 0.
            if (current <= 0) {
                throw new IllegalStateException(
                    "release() called below zero for " + kind + " refs");
            }
            return current - 1;
        });
    }

    /** Bumps the liveness stamp. */
    public void touch(final long nowMillis) {
        this.lastAccessedAtMillis = nowMillis;
    }

    public long lastAccessedAtMillis() {
        return lastAccessedAtMillis;
    }

    /**
     * The millis stamp after which the project may be closed once both
     * ref counts have reached zero. {@code 0} means "no close pending".
     * Updated by {@link ca.lanrazo.server.core.ProjectRegistry} as it
     * processes acquire / release transitions.
     */
    public long pendingCloseAtMillis() {
        return pendingCloseAtMillis;
    }

    /**
     * 0 clears the deadline, so a real deadline of exactly 0 millis cannot be represented.
     */
    public void setPendingCloseAtMillis(final long millis) {
        this.pendingCloseAtMillis = millis;
    }
}
