package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.cam.project.GenerationStatus;

import javax.annotation.Nullable;

/**
 * Aggregate generation status for the current project revision.
 *
 * <p>This is a derived view over {@link GenerationStatus} + the latest job; a completed job
 * whose revision no longer matches the current one is reported as stale.
 */
public record ToolpathStatusDto(
        String state,           // computing | ready | stale | failed | none
        @Nullable String lastJobId,
        @Nullable String error,
        /** The voxel resolution (mm) in effect for the current grid. */
        double effectiveVoxelResolution
) {

    /**
     * Checks run in priority order: running, then failed, then complete with a job, then a
     * fallback on hasStats. A running generation reports computing even when a job has failed.
     */
    public static ToolpathStatusDto derive(GenerationStatus gs, boolean hasStats, @Nullable JobDto job,
            long currentRevision, double effectiveVoxelResolution) {
        @Nullable String lastJobId = job == null ? null : job.id();
        // A job started at this revision whose run has not begun yet (the debounce) is computing too.
        if (gs.isRunning() || job != null && "idle".equals(job.state()) && currentRevision == job.revisionAtStart()) {
            return new ToolpathStatusDto("computing", lastJobId, null, effectiveVoxelResolution);
        }
        if (gs == GenerationStatus.FAILED) {
            // Uses the job's error message when there is one, otherwise a generic text.
            String message = job != null && job.error() != null ? job.error().message() : "generation failed";
            return new ToolpathStatusDto("failed", lastJobId, message, effectiveVoxelResolution);
        }
        if (gs == GenerationStatus.COMPLETE && job != null) {
            // Freshness: did the job start from the current revision?
            boolean fresh = currentRevision == job.revisionAtStart();
            // A complete job whose starting revision differs from the current one, for example 7
            // against 8, is reported as stale.
            return new ToolpathStatusDto(fresh ? "ready" : "stale", lastJobId, null, effectiveVoxelResolution);
        }
        // Without a job, state depends only on whether stats exist.
        return new ToolpathStatusDto(hasStats ? "ready" : "none", lastJobId, null, effectiveVoxelResolution);
    }
}
