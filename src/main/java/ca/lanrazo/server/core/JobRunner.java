package ca.lanrazo.server.core;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.cam.project.GenerationProgress;
import ca.lanrazo.cam.project.GenerationStatus;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCancelledEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCompletedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobFailedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobProgressEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobStartedEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the project's generation status, progress and overall progress percent
 * into a single agent-facing {@link JobDto}, emitting toolpath job events
 * (started / progress / completed / failed / cancelled) as generation advances.
 *
 * <p>The runner listens to the project's {@code generationStatus},
 * {@code generationProgress} and {@code toolpath} property changes and
 * rebuilds the job snapshot from the current generation state on each.
 * Failures are reported as a {@link JobDto.JobError} whose {@code kind} is
 * {@code "fatal"} for out-of-memory / stack-overflow causes and
 * {@code "planner"} otherwise.
 */
public final class JobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(JobRunner.class);

    private final String projectId;
    private final ProjectSession session;
    private final BiConsumer<String, Event> emit;
    private final Clock clock;
    /**
     * Guards only the creation of a new job in start; listener updates write currentJob without
     * it.
     */
    private final Object lock = new Object();

    /** State-of-record. Volatile so any thread can read. */
    @Nullable
    private volatile JobDto currentJob;

    public JobRunner(String projectId, ProjectSession session, BiConsumer<String, Event> emit, Clock clock) {
        this.projectId = projectId;
        this.session = session;
        this.emit = emit;
        this.clock = clock;

        // Subscribe to the generation lifecycle (status), per-step progress
        // (generationProgress), and the post-completion toolpath swap
        // (toolpath). The event value is unused — the handler re-reads the
        // current state.
        final Project project = session.libcamProject();
        // One listener instance is registered for all three properties; it is never removed, so
        // the runner stays subscribed for the project's life.
        final PropertyChangeListener listener = this::onPropertyChange;
        project.addPropertyChangeListener("generationStatus", listener);
        project.addPropertyChangeListener("generationProgress", listener);
        project.addPropertyChangeListener("toolpath", listener);
    }

    /**
     * Begin a toolpath job: records a fresh job, emits the started event and
     * kicks off generation.
     */
    public JobDto start() {
        final JobDto job;
        synchronized (lock) {
            final String jobId = UUID.randomUUID().toString();
            job = new JobDto(
                    jobId,
                    projectId,
                    "idle",
                    null,
                    null,
                    Instant.now(clock),
                    null,
                    session.currentRevision().value());
            // Published before the started event and generation, so a property change fired by
            // generateToolpaths already sees this job.
            currentJob = job;
        }
        // toolpath.started goes out before generation kicks off.
        emit.accept(projectId, new ToolpathJobStartedEvent(job));
        // Called outside the lock so listener callbacks fired synchronously from generation cannot
        // block on it.
        session.libcamProject().generation().generateToolpaths();
        return job;
    }

    /**
     * Cancel the current job. Returns {@code false} without doing anything if
     * there is no job or the job id doesn't match the current one.
     */
    public boolean cancel(String jobId) {
        final JobDto job = currentJob;
        // A stale or unknown job id is rejected so a late cancel cannot stop a newer job.
        if (job == null || !job.id().equals(jobId)) {
            return false;
        }
        session.libcamProject().generation().cancelGeneration();
        // The job reference stays; the status listener below produces the
        // final toolpath.cancelled event once generation reports CANCELLED.
        return true;
    }

    /** Returns the active job (or the most recent terminal one until overwritten). */
    @Nullable
    public JobDto current() {
        return currentJob;
    }

    /** Rebuilds the job snapshot from the project's generation state and emits the matching event. */
    private void onPropertyChange(PropertyChangeEvent change) {
        final JobDto job = currentJob;
        // Changes that arrive before the first start are ignored.
        if (job == null) {
            return;
        }
        final Project project = session.libcamProject();
        final GenerationStatus status = project.generation().getGenerationStatus();
        final GenerationProgress prog = project.generation().getGenerationProgress();
        final int overall = project.generation().getOverallProgressPercent();
        final JobDto.Progress progress =
                prog == null ? null : JobDto.Progress.from(prog, overall);
        // The error is rebuilt on every change while FAILED, using the stored job to decide
        // whether to capture it.
        final JobDto.JobError error = (status == GenerationStatus.FAILED)
                ? buildFailureError(project, job)
                : null;

        final boolean terminal = status == GenerationStatus.COMPLETE
                || status == GenerationStatus.CANCELLED
                || status == GenerationStatus.FAILED;
        Instant completedAt = job.completedAt();
        // completedAt is set only on the first terminal update, so later change events keep the
        // original time.
        if (completedAt == null && terminal) {
            completedAt = Instant.now(clock);
        }

        final JobDto updated = new JobDto(
                job.id(),
                job.projectId(),
                JobDto.stateOf(status),
                progress,
                error,
                job.createdAt(),
                completedAt,
                job.revisionAtStart());
        currentJob = updated;

        // Every change emits an event, so repeated changes in a terminal state emit the terminal
        // event again.
        try {
            emit.accept(projectId, terminalEventFor(status, updated));
        } catch (RuntimeException e) {
            // Never let an emit failure bleed into the property-change dispatcher.
            LOG.debug("emit toolpath.job event failed: {}", e.getMessage());
        }
    }

    /**
     * Builds the {@link JobDto.JobError} for a failed generation. The kind is
     * {@code "fatal"} when the cause wraps an {@link OutOfMemoryError} or
     * {@link StackOverflowError}, {@code "planner"} otherwise.
     */
    private JobDto.JobError buildFailureError(Project project, JobDto job) {
        final var cause = project.generation().getGenerationError();
        final String message = cause == null ? "generation failed" : cause.getMessage();
        // Only the direct cause is inspected; an OutOfMemoryError nested deeper is reported as
        // planner.
        final boolean fatal = cause != null
                && (cause.getCause() instanceof OutOfMemoryError
                || cause.getCause() instanceof StackOverflowError);
        // Capture only on the first terminal update for this job, so repeated
        // property changes don't report the same failure twice.
        if (cause != null && job.completedAt() == null) {
            ExceptionCapture.capture("toolpath-job", job.projectId(), cause, Map.of("job_id", job.id()));
        }
        // A cause with a null message falls back to its string form.
        return new JobDto.JobError(fatal ? "fatal" : "planner", message == null ? String.valueOf(cause) : message);
    }

    private static Event terminalEventFor(GenerationStatus status, JobDto job) {
        return switch (status) {
            case COMPLETE -> new ToolpathJobCompletedEvent(job);
            case CANCELLED -> new ToolpathJobCancelledEvent(job);
            case FAILED -> new ToolpathJobFailedEvent(job);
            default -> new ToolpathJobProgressEvent(job);
        };
    }

}
