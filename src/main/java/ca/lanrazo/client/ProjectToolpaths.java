package ca.lanrazo.client;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The toolpath/job domain of a {@link Project}: validation, generation, job lifecycle, and
 * read-back of the generated geometry/stats/voxels. Poll {@link #job} / {@link #status} for
 * the state a job changes.
 */
public final class ProjectToolpaths {

    private final LanraZoClient client;
    private final String projectId;

    ProjectToolpaths(LanraZoClient client, String projectId) {
        this.client = client;
        this.projectId = projectId;
    }

    /** Run the validation without generating. */
    public ValidationReportDto validate() {
        return client.toolpaths().validate(projectId);
    }

    /** Start toolpath generation. */
    public void startJob() {
        // Returns nothing and never waits on the replica; track progress with jobs, job or status.
        client.toolpaths().startJob(projectId);
    }

    /** All generation jobs. */
    public List<JobDto> jobs() {
        return client.toolpaths().listJobs(projectId);
    }

    /** Fetch a single job. */
    public JobDto job(String jobId) {
        return client.toolpaths().getJob(projectId, jobId);
    }

    /** Cancel a job. */
    public void cancelJob(String jobId) {
        // Only asks for the cancel; poll job to see when the job has actually stopped.
        client.toolpaths().cancelJob(projectId, jobId);
    }

    /** The toolpath generation status. */
    public ToolpathStatusDto status() {
        return client.toolpaths().getStatus(projectId);
    }

    /** The generated-toolpath statistics. */
    public ToolpathStatsDto stats() {
        return client.toolpaths().getStats(projectId);
    }

    /** The generated toolpath geometry. */
    public ToolpathGeometryDto geometry() {
        return client.toolpaths().getGeometry(projectId);
    }

    /** The voxel grid at the given resolution (mm), optionally clipped to a bbox; either
     *  param may be {@code null}. */
    public VoxelGridDto voxels(@Nullable Double resolutionMm, @Nullable String bbox) {
        // Either argument may be null; both are passed through unchanged.
        return client.toolpaths().getVoxels(projectId, resolutionMm, bbox);
    }

    /** The overcut regions of the generated toolpath. */
    public PolygonSetDto overcutRegions() {
        return client.toolpaths().getOvercutRegions(projectId);
    }
}
