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
 * Background disconnect-grace reaper: periodically asks the {@link ProjectRegistry} to close every open
 * session whose disconnect grace window has elapsed, on its own daemon scheduler.
 *
 * <p>{@link #tick} can be invoked directly in tests, together with a controllable clock, rather than
 * waiting on the real scheduler.
 */
public final class DisconnectGraceReaper {

    private static final Logger LOG = LoggerFactory.getLogger(DisconnectGraceReaper.class);

    /** Default sweep interval. */
    public static final Duration DEFAULT_SWEEP_INTERVAL = Duration.ofSeconds(5);

    private final ProjectRegistry registry;
    private final Duration sweepInterval;
    private final LongSupplier nowMillis;
    private final ScheduledExecutorService scheduler;

    public DisconnectGraceReaper(ProjectRegistry registry) {
        this(registry, DEFAULT_SWEEP_INTERVAL, System::currentTimeMillis);
    }

    public DisconnectGraceReaper(ProjectRegistry registry, Duration sweepInterval, LongSupplier nowMillis) {
        // scheduleAtFixedRate rejects a non-positive period, so the check here fails fast at
        // construction instead.
        if (sweepInterval.isNegative() || sweepInterval.isZero()) {
            throw new IllegalArgumentException("sweepInterval must be positive");
        }
        this.registry = registry;
        this.sweepInterval = sweepInterval;
        this.nowMillis = nowMillis;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lanrazo-disconnect-grace");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Start the periodic sweep. A throwing sweep is logged (not propagated), so a transient error does
     * not kill the reaper thread.
     */
    public void start() {
        // An uncaught exception would silently cancel all later runs of a fixed-rate task, hence
        // the catch.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (RuntimeException e) {
                LOG.warn("Disconnect-grace sweep failed: {}", e.getMessage());
            }
        }, sweepInterval.toMillis(), sweepInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Close every session whose grace window has elapsed, via {@link ProjectRegistry#closeIfGraceExpired}.
     * Package-visible so tests drive a sweep directly.
     */
    void tick() {
        // One timestamp for the whole sweep, so every session is judged against the same instant.
        long now = nowMillis.getAsLong();
        for (Map.Entry<String, ProjectSession> e : registry.openSessions().entrySet()) {
            // Works key by key, so the registry decides per session; a session closed mid-sweep is
            // handled there.
            registry.closeIfGraceExpired(e.getKey(), now);
        }
    }

    /**
     * Stop the scheduler (call on application shutdown): {@code shutdown()} then a bounded
     * {@code awaitTermination}, {@code shutdownNow()} on timeout or interrupt.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Shorter bound than autosave: a sweep only closes sessions and has no writes to
            // finish.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
