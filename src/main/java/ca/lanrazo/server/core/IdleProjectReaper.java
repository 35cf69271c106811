package ca.lanrazo.server.core;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evicts open {@link ProjectSession}s that are safe to drop to save memory
 * without any risk of data loss and without losing a live subscriber.
 *
 * <p><b>Eviction criteria — all must hold:</b></p>
 * <ul>
 *   <li>{@code subscriberCount() == 0} — no live subscribers.</li>
 *   <li>{@code savePath() != null} — the project has been persisted at
 *       least once.</li>
 *   <li>{@code !isDirty()} — no unsaved changes.</li>
 *   <li>{@code lastAccessedAt} older than the idle TTL — defaults to 15
 *       minutes.</li>
 * </ul>
 *
 * <p>Sweeps run on a fixed-rate tick (one minute by default). Eviction is
 * delegated to {@link ProjectRegistry#reapIfEligible}, which re-checks the
 * criteria at eviction time.</p>
 */
public final class IdleProjectReaper {

    /** Default idle TTL — sessions disappear after this much quiet (and only when also clean+saved+unsubscribed). */
    public static final Duration DEFAULT_IDLE_TTL = Duration.ofMinutes(15);

    /** Default sweep interval — passive eviction cadence. */
    public static final Duration DEFAULT_SWEEP_INTERVAL = Duration.ofMinutes(1);

    private static final Logger LOG = LoggerFactory.getLogger(IdleProjectReaper.class);

    private final ProjectRegistry registry;
    private final long idleTtlMillis;
    private final Duration sweepInterval;
    private final LongSupplier nowMillis;
    private final ScheduledExecutorService scheduler;

    /**
     * @param registry    the registry whose idle sessions to reap.
     */
    public IdleProjectReaper(ProjectRegistry registry) {
        this(registry, DEFAULT_IDLE_TTL, DEFAULT_SWEEP_INTERVAL, System::currentTimeMillis);
    }

    /**
     * Full constructor — lets callers choose the TTL, sweep cadence and
     * clock source.
     */
    public IdleProjectReaper(ProjectRegistry registry,
                             Duration idleTtl,
                             Duration sweepInterval,
                             LongSupplier nowMillis) {
        // Both durations are checked up front because a zero idle TTL would reap every clean
        // session at once and scheduleAtFixedRate rejects a non-positive period.
        if (idleTtl.isNegative() || idleTtl.isZero()) {
            throw new IllegalArgumentException("idleTtl must be positive");
        }
        if (sweepInterval.isNegative() || sweepInterval.isZero()) {
            throw new IllegalArgumentException("sweepInterval must be positive");
        }
        this.registry = registry;
        // Converted once to milliseconds to compare against the clock source, which is also in
        // milliseconds.
        this.idleTtlMillis = idleTtl.toMillis();
        this.sweepInterval = sweepInterval;
        this.nowMillis = nowMillis;
        // A single thread means sweeps never overlap; a slow sweep delays the next one instead of
        // running alongside it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "lanrazo-project-reaper");
            t.setDaemon(true); // never keep the JVM alive on its own
            return t;
        });
    }

    /** Start the sweep tick. */
    public void start() {
        // The first sweep runs one interval after start, not immediately.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (RuntimeException e) {
                // Never let a sweep failure sink the tick — the next one will try again from scratch.
                LOG.warn("Idle-project reaper sweep failed: {}", e.getMessage());
            }
        }, sweepInterval.toMillis(), sweepInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Run one sweep — package-visible so it can be triggered without a
     * scheduler; {@link #start()} drives it on a cadence.
     */
    void tick() {
        final long now = nowMillis.getAsLong();
        // Cheap check on the snapshot first, then hand candidates to the
        // registry's conditional evict, which re-checks the predicate so a
        // session touched in between is not evicted.
        for (Map.Entry<String, ProjectSession> e : registry.openSessions().entrySet()) {
            if (!eligible(e.getValue(), now)) {
                continue;
            }
            // Computed from the snapshot before reaping, only for the log line.
            final long idleMs = now - e.getValue().refs().lastAccessedAtMillis();
            final boolean reaped = registry.reapIfEligible(e.getKey(),
                    s -> eligible(s, now));
            if (reaped) {
                LOG.info("Reaped idle project {} after {}s idle (no live subscribers, "
                                + "saved to disk, no unsaved changes)",
                        e.getKey(), idleMs / 1000);
            }
        }
    }

    /**
     * The four-condition eligibility check, used both on the snapshot and
     * by {@link ProjectRegistry#reapIfEligible} at eviction time.
     */
    private boolean eligible(ProjectSession session, long now) {
        // Cheapest, most often failing conditions come first; the idle check uses >=, so a session
        // idle exactly the TTL qualifies.
        return session.refs().subscriberCount() == 0
                && session.savePath() != null
                && !session.isDirty()
                && now - session.refs().lastAccessedAtMillis() >= idleTtlMillis;
    }

    /** Stop the sweep tick, waiting up to five seconds before forcing shutdown. */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Waits for an in-progress sweep to finish; after five seconds it is interrupted.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller still sees it was interrupted.
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
