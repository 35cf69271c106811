package ca.lanrazo.api.dto;

import ca.lanrazo.cam.project.GenerationProgress;
import ca.lanrazo.cam.project.GenerationStatus;

import java.time.Instant;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * In-flight or finished toolpath generation job.
 *
 * <p>{@link #state()} is a {@link GenerationStatus} name lower-cased for the wire.
 *
 * @param id             the job id
 * @param projectId      the project this job is producing toolpaths for
 * @param state          lower-cased {@link GenerationStatus} name
 * @param progress       live progress snapshot; may be null
 * @param error          populated on failure
 * @param createdAt      when the job was accepted
 * @param completedAt    when the job reached a terminal state; null before that
 * @param revisionAtStart project revision the job started against
 */
public record JobDto(
        String  id,
        String  projectId,
        String  state,
        @Nullable Progress progress,
        @Nullable JobError error,
        Instant createdAt,
        @Nullable Instant completedAt,
        long    revisionAtStart) {

    /**
     * Snapshot of a running job. current and total come from the progress source, and
     * overallPercent is supplied separately by the caller.
     */
    public record Progress(
            @Nullable String currentOperationName,
            int current,
            int total,
            int overallPercent) {

        /**
         * The caller computes overallPercent; it is not derived from current and total here.
         */
        public static Progress from(GenerationProgress src, int overallPercent) {
            return new Progress(
                    src.operationName(),
                    src.current(),
                    src.total(),
                    overallPercent);
        }
    }

    /**
     * Failure detail made of a kind string plus a message.
     */
    public record JobError(String kind, String message) {}

    /**
     * Uses the enum name lower-cased with the root locale, so the result never depends on the
     * server's default locale. For example, a constant named RUNNING becomes "running".
     */
    public static String stateOf(GenerationStatus status) {
        return status.name().toLowerCase(Locale.ROOT);
    }
}
