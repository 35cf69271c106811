package ca.lanrazo.server.core;

import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debounced background autosave. Attached to a {@link ProjectSession} via {@link #watch}: whenever the
 * session becomes dirty a save is scheduled, and rapid changes within the debounce window coalesce to a
 * single write. The save runs on a single background thread, inside {@link ProjectSession#run}.
 *
 * <p>A failed autosave appends a {@link ProjectPersistenceChangedEvent} carrying the error message and
 * leaves the project dirty. A successful save clears the session's dirty flag and returns a success
 * event (an {@code error} of {@code null}).
 *
 * <p>Sessions without a {@code savePath} are skipped. {@link #shutdown} performs an orderly executor
 * shutdown, so already-scheduled saves still run, and bounds the wait for them to finish.
 */
public final class AutoSaver {

    private static final Logger LOG = LoggerFactory.getLogger(AutoSaver.class);

    /** Default debounce window: five seconds of quiet before a save is written. */
    private static final Duration DEFAULT_DEBOUNCE = Duration.ofSeconds(5);

    /** Upper bound on how long {@link #shutdown} waits for pending autosave writes to finish. */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 30;

    private final ProjectSaver saver;
    private final Duration debounce;
    private final ScheduledExecutorService executor;

    /** Pending debounced save per session - latest-wins, so a burst of changes schedules one save. */
    private final Map<ProjectSession, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    public AutoSaver(ProjectSaver saver) {
        this(saver, DEFAULT_DEBOUNCE);
    }

    public AutoSaver(ProjectSaver saver, Duration debounce) {
        this.saver = saver;
        this.debounce = debounce;
        // Daemon, so a pending save never keeps the JVM alive; saves still need shutdown() to be
        // flushed.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "lanrazo-autosave");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Watch {@code session} and autosave it whenever it becomes dirty. Only sessions with a
     * {@code savePath} are acted on, so a never-saved session is left untouched.
     */
    public void watch(ProjectSession session) {
        session.setOnDirty(() -> schedule(session));
    }

    /**
     * Schedule (or reschedule) a save for {@code session} after {@link #debounce}. Latest-wins: a fresh
     * schedule replaces and cancels any pending one.
     */
    private void schedule(ProjectSession session) {
        // Checked when scheduling and again when the save runs, because the path may change in
        // between.
        if (session.savePath() == null) {
            return;  // Nothing to autosave onto; skip without booking a pending write.
        }
        // The new save is booked before the old one is cancelled, so a session with a path always
        // has a pending save.
        ScheduledFuture<?> prior = pending.put(session, executor.schedule(() -> {
            runSave(session);
        }, debounce.toMillis(), TimeUnit.MILLISECONDS));
        if (prior != null) {
            // false: a save already running is left to finish rather than interrupted part-way
            // through a write.
            prior.cancel(false);  // Latest-wins: a fresh schedule supersedes an unfired pending one.
        }
    }

    /** Run the autosave write on the background thread, if the session is still dirty and has a save path. */
    private void runSave(ProjectSession session) {
        // Removed first, so a dirty event raised during the save books a fresh save instead of
        // being lost.
        pending.remove(session);
        if (!session.isDirty() || session.savePath() == null) {
            return;
        }
        Path target = session.savePath();
        try {
            session.run(project -> {
                saver.save(project, target);
                // Cleared only after save returns, so a throwing save leaves the session dirty.
                session.clearDirty();
                return new ProjectPersistenceChangedEvent(false, target.toString(), null);
            });
        } catch (RuntimeException e) {
            // Log and emit a failure event - the project stays dirty so the unsaved state stays visible.
            LOG.warn("Autosave to {} failed: {}", target, e.getMessage());
            // Appended outside run because the failure escaped it, so no event was returned from
            // inside.
            session.appendEvent(new ProjectPersistenceChangedEvent(true, target.toString(), e.getMessage()));
        }
    }

    /**
     * Stop the background thread (call on application shutdown). {@link ScheduledExecutorService#shutdown()}
     * rejects new submissions while already-scheduled saves still run; the bounded await then gives them
     * up to {@link #SHUTDOWN_TIMEOUT_SECONDS} to finish before the executor is force-stopped.
     */
    public void shutdown() {
        executor.shutdown();  // Orderly: queued saves still run; new schedules are rejected.
        try {
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Did not drain within the bound: force-stop.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
