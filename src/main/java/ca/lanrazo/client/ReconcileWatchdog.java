package ca.lanrazo.client;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-replica reconcile heartbeat: one virtual thread plus a monitor acting as a
 * rearmable timer (arm/deadline). When the deadline passes, {@link #reconcileOnce()}
 * runs either the full project fetch or, if a forced reconcile was requested, the
 * lighter operations-only fetch, times it, and hands the result to the replica host.
 */
final class ReconcileWatchdog {
    private static final Logger LOG = LoggerFactory.getLogger(ReconcileWatchdog.class);
    /**
     * This is the floor for forced-tier settles that come soon after an earlier forced reconcile,
     * so back-to-back forced re-reads are held to at most one per two seconds.
     */
    private static final Duration FULL_RECONCILE_MIN_SETTLE = Duration.ofSeconds(2L);
    /**
     * Fetches that take this many milliseconds or more are logged at warn level instead of info.
     */
    private static final long RECONCILE_SLOW_MS = 150L;

    private final ReplicaHost host;
    private final String projectId;
    /** Reconcile cadence; null disables the watchdog (no thread, arming is a no-op). */
    @Nullable private final Duration reconcileInterval;
    /** The full project fetch used by the full reconcile tier. */
    private final Supplier<ProjectStateDto> reconcileFetcher;
    /** The operations-only fetch used by the forced reconcile tier. */
    private final Supplier<List<OperationDto>> operationsFetcher;
    /**
     * Null exactly when reconcileInterval is null; quiesce relies on this.
     */
    @Nullable private final Thread thread;
    private final Object monitor = new Object();
    /** Pending settle deadline in System.nanoTime, 0 = unarmed (rearmable timer). */
    private long deadlineNanos;
    /** System.nanoTime() stamp of the last completed forced reconcile. */
    private volatile long lastForcedReconcileNanos;
    /**
     * Until the first forced reconcile, lastForcedReconcileNanos holds 0, which is not a valid
     * nanoTime reference; this flag stops that 0 from being read as a real stamp.
     */
    private volatile boolean forcedReconcileEverFired;
    /** Set and read under the monitor; ends the loop. */
    private boolean stop;
    /** Pending forced-reconcile request: set by {@link #requestForced}, it turns the next
     *  {@link #reconcileOnce} into an operations-only re-read rather than the full fetch.
     *  Volatile because it is set by callers and read by the watchdog's virtual thread. */
    private volatile boolean forceReconcile;

    /** What the watchdog needs from the replica: the current state, the two adopters and
     *  whether the replica is closed, so a late reconcile never touches a closed replica. */
    interface ReplicaHost {
        ProjectStateDto state();
        boolean adoptFull(ProjectStateDto fresh);
        long adoptOps(List<OperationDto> ops);
        boolean closed();
    }

    ReconcileWatchdog(ReplicaHost host, String projectId, @Nullable Duration reconcileInterval,
                      Supplier<ProjectStateDto> reconcileFetcher,
                      Supplier<List<OperationDto>> operationsFetcher) {
        this.host = host;
        this.projectId = projectId;
        this.reconcileInterval = reconcileInterval;
        this.reconcileFetcher = reconcileFetcher;
        this.operationsFetcher = operationsFetcher;
        // The thread starts inside the constructor, so reconcileLoop can run before the creating
        // thread returns.
        this.thread = reconcileInterval == null ? null
                : Thread.ofVirtual().name("lanrazo-reconcile-" + projectId).start(this::reconcileLoop);
    }

    /** Requests that the next reconcile be forced (operations-only re-read). */
    void requestForced() {
        forceReconcile = true;
    }

    /** Arms the timer at the nominal reconcile interval. */
    void arm() {
        arm(reconcileInterval);
    }

    /**
     * Arms after an event: with a forced reconcile pending, uses the forced settle
     * (see {@link #forcedReconcileSettle(Duration, boolean, long, long)}); otherwise the
     * nominal reconcile interval.
     */
    void armAfterEvent() {
        // forceReconcile is read here without the monitor; a request that lands right after this
        // read takes effect on the following arm.
        arm(forceReconcile ? forcedReconcileSettle(System.nanoTime()) : reconcileInterval);
    }

    /** Null settle or a disabled watchdog (no interval) makes this a no-op. */
    private void arm(@Nullable Duration settle) {
        if (reconcileInterval == null || settle == null) {
            return;
        }
        synchronized (monitor) {
            // Each arm replaces any pending deadline instead of keeping the earliest one, so
            // repeated events keep pushing the fire time back (debounce).
            deadlineNanos = System.nanoTime() + settle.toNanos();
            monitor.notifyAll();
        }
    }

    /**
     * The settle for a forced reconcile: the nominal interval on the leading edge (no
     * forced reconcile yet, or the last one lies at least the minimum settle in the past);
     * otherwise the interval floored at {@link #FULL_RECONCILE_MIN_SETTLE}. Null when the
     * watchdog is disabled.
     */
    @Nullable
    static Duration forcedReconcileSettle(@Nullable Duration interval,
                                          boolean everFired, long lastFiredNanos, long nowNanos) {
        if (interval == null) {
            return null;
        }
        // Example: with a 500 ms interval and the last forced reconcile 1.2 s ago, this is not a
        // leading edge, so the settle is 2 s; if it was 2.5 s ago, the settle is 500 ms.
        boolean leadingEdge =
                !everFired || nowNanos - lastFiredNanos >= FULL_RECONCILE_MIN_SETTLE.toNanos();
        if (leadingEdge) {
            return interval;
        }
        // An interval of 2 s or more is kept; a shorter one is raised to 2 s.
        return interval.compareTo(FULL_RECONCILE_MIN_SETTLE) >= 0
                ? interval : FULL_RECONCILE_MIN_SETTLE;
    }

    /** Deadline loop: fire when the pending settle passes. */
    private void reconcileLoop() {
        try {
            while (true) {
                synchronized (monitor) {
                    if (stop) {
                        return;
                    }
                    if (deadlineNanos == 0L) {
                        // Any spurious wake just loops back and tests the state again.
                        monitor.wait(); // unarmed: sleep until an arming call notifies
                        continue;
                    }
                    long remaining = deadlineNanos - System.nanoTime();
                    if (remaining > 0L) {
                        // The wait is split into millis and nanos because Object.wait takes them
                        // separately. Example: 1_500_000 ns remaining waits 1 ms plus 500_000 ns.
                        monitor.wait(remaining / 1_000_000L,
                                (int) (remaining % 1_000_000L)); // early wake → re-test deadline
                        continue;
                    }
                    // The deadline is cleared under the monitor before the reconcile runs, so an
                    // arm made while the reconcile is in progress sets up a new fire and is not
                    // lost.
                    deadlineNanos = 0L;
                }
                // This runs outside the monitor, so arming calls do not block during a slow fetch.
                reconcileOnce();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One reconcile hop: pick the tier and run it. */
    void reconcileOnce() {
        if (host.closed()) {
            return; // never reconcile into a closed replica
        }
        // A forced request always takes the operations-only tier, even when a full reconcile was
        // due.
        if (forceReconcile) {
            reconcileOperationsOnce();
            return;
        }
        reconcileFullState();
    }

    /**
     * The full-state tier: fetches the project state and hands it to the host. A failed
     * fetch is logged at debug level and the timer rearmed; after a fetch the timer is
     * rearmed only when the host adopted the fresh state.
     */
    void reconcileFullState() {
        long startNanos = System.nanoTime();
        ProjectStateDto fresh;
        try {
            fresh = reconcileFetcher.get();
        } catch (RuntimeException e) {
            LOG.debug("reconcile fetch failed for {}: {}", projectId, e.toString());
            // The rearm uses the nominal interval, so a pending forced flag survives the failed
            // attempt and is tried again.
            arm(); // a failed reconciliation is retried at the next tick
            return;
        }
        long fetchMs = (System.nanoTime() - startNanos) / 1_000_000L;
        // The flag is cleared only after a successful fetch; a forced request arriving during the
        // fetch is dropped here.
        forceReconcile = false;
        boolean adopted = host.adoptFull(fresh);
        logReconcile("full", fetchMs, fresh.operations().size(), adopted,
                fresh.project().revision());
        // When the host reports no adoption the timer stays unarmed until the next event or arm
        // call.
        if (adopted) {
            arm();
        }
    }

    /**
     * The forced tier: replaces just the operations list with a lightweight re-read,
     * then rearms at the interval floored at the minimum settle.
     */
    private void reconcileOperationsOnce() {
        long startNanos = System.nanoTime();
        List<OperationDto> freshOps;
        try {
            freshOps = operationsFetcher.get();
        } catch (RuntimeException e) {
            LOG.debug("operations reconcile fetch failed for {}: {}", projectId, e.toString());
            arm();
            return;
        }
        long fetchMs = (System.nanoTime() - startNanos) / 1_000_000L;
        forceReconcile = false;
        // Stamp when the forced response arrives, so a slow read does not eat its own floor.
        lastForcedReconcileNanos = System.nanoTime();
        forcedReconcileEverFired = true;
        long revision = host.adoptOps(freshOps);
        logReconcile("ops", fetchMs, freshOps.size(), true, revision);
        // The floored settle applies here even on a leading edge, unlike armAfterEvent.
        arm(flooredReconcileSettle());
    }

    /** Logs a reconcile; fetches of at least {@link #RECONCILE_SLOW_MS} are logged as SLOW warnings. */
    private void logReconcile(String kind, long fetchMs, int ops, boolean adopted, long revision) {
        String outcome = adopted ? "adopted" : "in-sync";
        if (fetchMs >= RECONCILE_SLOW_MS) {
            LOG.warn("reconcile[{}] {} SLOW: fetch {}ms, {} ops, {} (rev {})",
                    kind, projectId, fetchMs, ops, outcome, revision);
        } else {
            LOG.info("reconcile[{}] {} fetch {}ms, {} ops, {} (rev {})",
                    kind, projectId, fetchMs, ops, outcome, revision);
        }
    }

    /** The reconcile interval floored at {@link #FULL_RECONCILE_MIN_SETTLE}; null when disabled. */
    private @Nullable Duration flooredReconcileSettle() {
        if (reconcileInterval == null) {
            return null;
        }
        return reconcileInterval.compareTo(FULL_RECONCILE_MIN_SETTLE) >= 0
                ? reconcileInterval : FULL_RECONCILE_MIN_SETTLE;
    }

    /** The forced settle for this watchdog's current state. */
    private @Nullable Duration forcedReconcileSettle(long nowNanos) {
        return forcedReconcileSettle(reconcileInterval, forcedReconcileEverFired,
                lastForcedReconcileNanos, nowNanos);
    }

    /** Stops and joins the loop thread. When called from the loop thread itself it does
     *  nothing, which avoids a self-join. */
    void quiesce() {
        Thread t = thread;
        // Stopping from the loop thread would deadlock on join, so it returns without setting stop
        // and the loop keeps running.
        if (t == null || Thread.currentThread() == t) {
            return;
        }
        synchronized (monitor) {
            stop = true;
            monitor.notifyAll();
        }
        try {
            // Join waits for an in-flight reconcileOnce to finish, because stop is only checked
            // between hops.
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
