package ca.lanrazo.cam.project;

import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.toolpath.CancelledException;
import ca.lanrazo.voxel.StockVolume;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the project's toolpath-generation lifecycle and every transient
 * derived value it produces: the {@link Toolpath}, the {@link ToolpathStats},
 * the simulated {@link StockVolume}, and the generation status / progress /
 * error state.
 *
 * <p>All mutable generation state is {@code volatile} because it is read by
 * other threads while a background generation publishes it. Generation runs
 * on the shared {@link #GENERATION_SCHEDULER}; scheduling in
 * {@link #invalidateToolpaths()}/{@link #generateToolpaths()} is guarded by the
 * owning project's monitor. Every published change fires the matching
 * {@link PropertyChangeEvent} through the owning project.</p>
 *
 * @see Project
 */
public final class ProjectToolpathEngine {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectToolpathEngine.class);
    private static final long DEFAULT_DEBOUNCE_MS = 1000;
    /**
     * Pool size is half the available processors, clamped to 2..4 threads; for example, 16 cores
     * give 4 threads and 2 cores give 2.
     */
    private static final ScheduledExecutorService GENERATION_SCHEDULER = Executors
            .newScheduledThreadPool(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)),
                    new ThreadFactory() {
                        private final AtomicLong seq = new AtomicLong();

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "toolpath-generation-" + seq.incrementAndGet());
                            // Daemon threads keep a pending debounce timer or a running generation
                            // from holding the JVM open at exit.
                            t.setDaemon(true);
                            return t;
                        }
                    });

    /** The owning project — providers + {@link PropertyChangeEvent} fan-out target. */
    private final Project owner;

    /**
     * Shared listener installed on the project's operations. Any property
     * change other than {@code "project"} invalidates the derived toolpaths.
     */
    private final transient PropertyChangeListener operationListener = evt -> {
        // A "project" change only reports re-parenting of the operation, so it does not alter the
        // geometry and must not trigger a regeneration.
        if ("project".equals(evt.getPropertyName())) return;
        invalidateToolpaths();
    };

    // ==================== GENERATION STATE =========================================================

    /**
     * Monotonically increasing per-generation token. Each
     * {@link #invalidateToolpaths()} and {@link #generateToolpaths()} call
     * bumps this, and a running generation compares against the value it
     * was started with. Even if the {@link #generationCancelled} flag is
     * reset by a newer run, an older run still sees that its token is stale
     * and exits, so two generations do not both write
     * {@link #currentToolpath}.
     */
    private final transient AtomicLong generationCounter = new AtomicLong();
    /**
     * Read and written only while holding the owner's monitor; it is not volatile because every
     * access is synchronized.
     */
    private transient ScheduledFuture<?> pendingGeneration;
    private transient volatile boolean generationCancelled;
    // Read by other threads while the background generation publishes it, so it must be volatile.
    private transient volatile Toolpath currentToolpath;

    /**
     * Statistics derived from {@link #currentToolpath} after a successful
     * generation; {@code null} when there is no toolpath or the last run
     * did not complete.
     */
    private transient volatile ToolpathStats toolpathStats;
    /**
     * The voxelised stock with the current toolpath applied. Cleared whenever
     * {@link #toolpathStats} is cleared.
     */
    private transient volatile StockVolume simulatedStock;
    private transient volatile GenerationStatus generationStatus = GenerationStatus.IDLE;
    private transient volatile GenerationProgress generationProgress;
    private transient volatile Exception generationError;
    private transient volatile long debounceDelayMs = DEFAULT_DEBOUNCE_MS;
    private transient volatile boolean autoGenerateToolpaths = true;

    /**
     * Constructs the engine for {@code owner}. Package-private so only
     * classes in this package create it.
     */
    ProjectToolpathEngine(Project owner) {
        this.owner = owner;
    }

    /** The shared listener {@link Project} installs on operations. */
    PropertyChangeListener operationListener() {
        return operationListener;
    }

    // ==================== PUBLIC ACCESSORS / SETTERS ===============================================

    public Toolpath getToolpath() { return currentToolpath; }

    public ToolpathStats getToolpathStats() { return toolpathStats; }

    @Nullable public StockVolume getSimulatedStock() { return simulatedStock; }

    public void setToolpath(@Nullable Toolpath toolpath) { updateToolpath(toolpath); }

    public void setToolpathStats(@Nullable ToolpathStats stats) { updateStats(stats); }

    /**
     * Sets the engine's simulated stock directly, without firing an event.
     */
    public void setSimulatedStock(@Nullable StockVolume stock) { simulatedStock = stock; }

    public GenerationStatus getGenerationStatus() { return generationStatus; }

    @Nullable public GenerationProgress getGenerationProgress() { return generationProgress; }

    public Exception getGenerationError() { return generationError; }

    public boolean isAutoGenerateToolpaths() { return autoGenerateToolpaths; }

    /** Returns the debounce delay (ms) between a project change and toolpath regeneration. */
    public long getGenerationDebounceMs() { return debounceDelayMs; }

    /**
     * Sets the debounce delay between a project change and the resulting
     * toolpath regeneration, in milliseconds.
     *
     * @param delayMs the new delay in milliseconds; negative values become zero
     */
    public void setGenerationDebounceMs(long delayMs) {
        // A negative delay is clamped to zero, so scheduling always receives a non-negative delay
        // and an immediate run is the lower bound.
        debounceDelayMs = Math.max(0, delayMs);
    }

    public void setAutoGenerateToolpaths(boolean autoGen) {
        boolean old = autoGenerateToolpaths;
        // An unchanged value returns early so no property change event is fired for a no-op.
        if (old == autoGen) return;
        autoGenerateToolpaths = autoGen;
        owner.firePropertyChangeEvent("autoGenerateToolpaths", old, autoGen);
    }

    // ==================== LIFECYCLE ================================================================

    /**
     * Signals the in-flight toolpath generation to stop at its next
     * cancellation check.
     */
    public void cancelGeneration() {
        generationCancelled = true;
    }

    /**
     * Stops toolpath-generation work owned by this project and cancels any
     * pending scheduled run so no debounce timer stays alive.
     */
    public void shutdown() {
        // The flag is set before taking the monitor so a running generation sees it at its next
        // poll without waiting for the lock.
        generationCancelled = true;
        synchronized (owner) {
            if (pendingGeneration != null) {
                // cancel(false) does not interrupt a run that has already started; that run stops
                // through the cancelled flag instead.
                pendingGeneration.cancel(false);
                pendingGeneration = null;
            }
        }
    }

    // ==================== GENERATION SCHEDULING ====================================================

    /**
     * Cancels the current generation and, if auto-generation is enabled,
     * schedules a new one after the debounce delay. Safe to call from any
     * thread; repeated calls before the debounce timer expires collapse into
     * a single generation.
     */
    public void invalidateToolpaths() {
        synchronized (owner) {
            // The counter is bumped before the flag is set, so any run holding an older token fails
            // checkCancelled even after a newer run clears the flag in claimRun. Both happen under
            // the lock so the task scheduled last always carries the newest token.
            long gen = generationCounter.incrementAndGet();
            generationCancelled = true;
            if (pendingGeneration != null) {
                pendingGeneration.cancel(false);
                pendingGeneration = null;
            }

            // With auto-generation off, the old run is still cancelled and the pending one
            // dropped, but nothing new is scheduled until generateToolpaths is called.
            if (autoGenerateToolpaths) {
                pendingGeneration = GENERATION_SCHEDULER.schedule(
                        () -> runGenerationSafe(gen), debounceDelayMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Schedules toolpath generation with the project debounce delay,
     * regardless of the auto-generation setting.
     */
    public void generateToolpaths() {
        synchronized (owner) {
            long gen = generationCounter.incrementAndGet();
            generationCancelled = true;
            // pendingGeneration is not cleared here because it is overwritten right below under
            // the same lock.
            if (pendingGeneration != null) {
                pendingGeneration.cancel(false);
            }
            // This schedules even when auto-generation is off, which is what separates it from
            // invalidateToolpaths.
            pendingGeneration = GENERATION_SCHEDULER.schedule(
                    () -> runGenerationSafe(gen), debounceDelayMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns a 0-100 progress value for the current
     * {@linkplain #getGenerationStatus() generation status}.
     *
     * <p>Each {@link GenerationStatus} phase has a fixed weight from
     * {@link GenerationProgressModel}; within a phase, progress is
     * interpolated using {@link #getGenerationProgress()}.</p>
     */
    public int getOverallProgressPercent() {
        // The field is read once into a local so status, current and total all come from the same
        // snapshot while another thread may replace it.
        GenerationProgress prog = generationProgress;
        if (prog == null) return 0;

        GenerationStatus status = prog.status();
        if (status == GenerationStatus.COMPLETE) return 100;
        if (status == GenerationStatus.IDLE
                || status == GenerationStatus.CANCELLED
                || status == GenerationStatus.FAILED) {
            return 0;
        }

        int completed = GenerationProgressModel.sumPhaseWeightsBefore(status);
        int phaseWeight = GenerationProgressModel.phaseWeight(status);
        // Integer division truncates; for example, a weight of 30 with 2 of 3 steps done adds 20.
        // A total of zero or less adds nothing instead of dividing by zero.
        int withinPhase = prog.total() > 0 ? phaseWeight * prog.current() / prog.total() : 0;
        // The result is capped at 100 in case the phase weights or current exceeding total
        // overshoot.
        return Math.min(100, completed + withinPhase);
    }

    // ==================== RUN TRAMPOLINE + COLLABORATOR HOOKS ======================================

    /**
     * Publishes a {@link GenerationStatus} transition together with the given
     * error (which may be {@code null}), fires the corresponding
     * {@link PropertyChangeEvent}, and then publishes a progress snapshot
     * for the new status.
     */
    void reportStatus(GenerationStatus status, @Nullable Exception error) {
        GenerationStatus old = generationStatus;
        generationStatus = status;
        // The error is replaced on every transition, so a non-failure status clears any earlier
        // error.
        generationError = error;
        owner.firePropertyChangeEvent("generationStatus", old, status);
        // The progress snapshot carries the same status, so reportProgress sees no status change
        // and fires no second status event.
        reportProgress(new GenerationProgress(status));
    }

    /**
     * Test seam: publishes a progress snapshot directly, bypassing the pipeline phases.
     */
    void simulateProgressForTest(GenerationProgress progress) {
        reportProgress(progress);
    }

    /**
     * Test seam: runs one complete generation inline on the calling thread, bypassing the debounce scheduler.
     */
    void runOnceSyncForTest() {
        long gen = generationCounter.incrementAndGet();
        new ToolpathGenerationRun(this, owner).execute(gen);
    }

    /**
     * Publishes a progress snapshot and fires a {@link #generationProgress}
     * event, also updating the status if the snapshot's status differs.
     * Used by {@link ToolpathGenerationRun} for phase updates and by
     * {@link #reportStatus}.
     */
    void reportProgress(GenerationProgress progress) {
        // A snapshot whose phase differs from the published status moves the status along first,
        // so listeners never see progress for a phase that the status does not show.
        if (progress.status() != generationStatus) {
            GenerationStatus oldStatus = generationStatus;
            generationStatus = progress.status();
            owner.firePropertyChangeEvent("generationStatus", oldStatus, progress.status());
        }
        GenerationProgress old = generationProgress;
        generationProgress = progress;
        owner.firePropertyChangeEvent("generationProgress", old, progress);
    }

    /**
     * Cooperative cancellation poll. Throws {@link CancelledException} if the
     * current generation has been superseded — either by a newer
     * generation having bumped {@link #generationCounter}, or by
     * {@link #generationCancelled} being set.
     */
    void checkCancelled(long gen) {
        // Both checks are needed because claimRun of a newer run resets the flag; the counter
        // comparison still stops the older run.
        if (generationCancelled || generationCounter.get() != gen) {
            throw new CancelledException();
        }
    }

    /**
     * Publishes a {@link Toolpath} (or {@code null}) and fires the
     * {@code "toolpath"} property change.
     */
    void updateToolpath(@Nullable Toolpath toolpath) {
        Toolpath old = currentToolpath;
        currentToolpath = toolpath;
        owner.firePropertyChangeEvent("toolpath", old, toolpath);
    }

    /**
     * Sibling of {@link #updateToolpath(Toolpath)} for the {@link ToolpathStats};
     * clearing the stats also clears the simulated stock.
     */
    void updateStats(@Nullable ToolpathStats stats) {
        ToolpathStats old = toolpathStats;
        toolpathStats = stats;
        // Stock is cleared only on null; it is set separately through publishSimulatedStock, which
        // runs before non-null stats are published.
        if (stats == null) {
            simulatedStock = null;
        }
        owner.firePropertyChangeEvent("toolpathStats", old, stats);
    }

    /**
     * Called by
     * {@link ToolpathGenerationRun#execute} at the start of each
     * generation — guards against a
     * stale scheduled call running after a newer generation was requested
     * and overwriting newer state — and
     * clears the cooperative cancellation flag so the new run can make
     * progress without inheriting a stale "stop" signal from an earlier
     * cancellation request.
     *
     * @return {@code true} if {@code gen} still matches the current
     *     {@link #generationCounter} and the run should proceed, {@code false}
     *     if a newer generation has superseded it
     */
    boolean claimRun(long gen) {
        if (generationCounter.get() != gen) {
            return false;
        }
        // The flag is cleared only after the token matches, so a superseded run cannot wipe the
        // stop signal meant for the current one.
        generationCancelled = false;
        return true;
    }

    /**
     * Stores the carved stock produced by a completed run, without firing an event.
     */
    void publishSimulatedStock(StockVolume stockVolume) {
        simulatedStock = stockVolume;
    }

    // ==================== INTERNAL =================================================================

    /**
     * Task body for the {@link java.util.concurrent.ScheduledExecutorService}.
     * Delegates to {@link ToolpathGenerationRun#execute}; if an {@link Error}
     * escapes, it logs it, clears the results, publishes {@code FAILED}, and
     * rethrows the original error.
     */
    private void runGenerationSafe(long gen) {
        try {
            new ToolpathGenerationRun(this, owner).execute(gen);
        } catch (Error e) {
            LOG.error("Toolpath generation hit a fatal JVM error", e);
            // Cleanup failures are attached to the original error, which is always rethrown.
            try {
                updateToolpath(null);
                updateStats(null);
                reportStatus(GenerationStatus.FAILED,
                        new RuntimeException(e.toString(), e));
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            // The rethrow ends the task on the scheduler; the pool thread itself is replaced for
            // later tasks.
            throw e;
        }
    }
}
