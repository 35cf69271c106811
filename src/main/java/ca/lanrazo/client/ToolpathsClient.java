/*
 * Maps toolpath job and derived-geometry calls for one project onto single requests through the
 * shared HttpTransport, each under /projects/{projectId}/toolpaths. Reads use get with the
 * expected DTO type, and commands such as starting, validating and cancelling use post with a null
 * body; action endpoints end in a colon verb such as :validate or :cancel. The class holds no
 * state besides the transport.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** {@code /toolpaths/*} and {@code /toolpaths/jobs/*} resources. */
final class ToolpathsClient {
    private final HttpTransport transport;

    ToolpathsClient(HttpTransport transport) {
        this.transport = transport;
    }

    // ── jobs ─────────────────────────────────────────────────────────────────

    @Operation("listJobs")
    List<JobDto> listJobs(String projectId) {
        // A null array from the transport becomes an empty list; otherwise Arrays.asList wraps the
        // array as a fixed-size list.
        JobDto[] arr = transport.get(jobsBase(projectId), JobDto[].class);
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("startJob")
    RevisionAck startJob(String projectId) {
        // Posts with no body to the jobs collection and returns the acknowledgement as received.
        return transport.post(jobsBase(projectId), null, RevisionAck.class);
    }

    @Operation("validateToolpaths")
    ValidationReportDto validate(String projectId) {
        return transport.post(
                "/projects/" + projectId + "/toolpaths:validate",
                null, ValidationReportDto.class);
    }

    @Operation("getJob")
    JobDto getJob(String projectId, String jobId) {
        return transport.get(jobsBase(projectId) + "/" + jobId, JobDto.class);
    }

    @Operation("cancelJob")
    void cancelJob(String projectId, String jobId) {
        // Void.class means no response body is used; the result of post is discarded.
        transport.post(jobsBase(projectId) + "/" + jobId + ":cancel", null, Void.class);
    }

    // ── derived geometry ─────────────────────────────────────────────────────

    @Operation("getToolpathStatus")
    ToolpathStatusDto getStatus(String projectId) {
        // Status, stats, geometry and overcut regions are plain GETs keyed only by project id.
        return transport.get("/projects/" + projectId + "/toolpaths/status",
                ToolpathStatusDto.class);
    }

    @Operation("getToolpathStats")
    ToolpathStatsDto getStats(String projectId) {
        return transport.get("/projects/" + projectId + "/toolpaths/stats",
                ToolpathStatsDto.class);
    }

    /** The full toolpath geometry. */
    @Operation("getToolpathGeometry")
    ToolpathGeometryDto getGeometry(String projectId) {
        return transport.get("/projects/" + projectId + "/toolpaths/geometry",
                ToolpathGeometryDto.class);
    }

    /** Voxel grid, optionally at {@code resolutionMm} and limited to {@code bbox}. */
    @Operation("getToolpathVoxels")
    VoxelGridDto getVoxels(String projectId, @Nullable Double resolutionMm, @Nullable String bbox) {
        // Each optional parameter is added only when non-null, and its value is URL-encoded as
        // UTF-8. For example resolutionMm 0.5 and bbox "0,0,10,10" give
        // ?resolution_mm=0.5&bbox=0%2C0%2C10%2C10; with both null no query string is appended.
        String path = "/projects/" + projectId + "/toolpaths/voxels";
        List<String> qs = new ArrayList<>();
        if (resolutionMm != null)
            qs.add("resolution_mm=" + URLEncoder.encode(resolutionMm.toString(), StandardCharsets.UTF_8));
        if (bbox != null)
            qs.add("bbox=" + URLEncoder.encode(bbox, StandardCharsets.UTF_8));
        if (!qs.isEmpty()) path += "?" + String.join("&", qs);
        return transport.get(path, VoxelGridDto.class);
    }

    @Operation("getOvercutRegions")
    PolygonSetDto getOvercutRegions(String projectId) {
        return transport.get("/projects/" + projectId + "/toolpaths/overcut-regions",
                PolygonSetDto.class);
    }

    /**
     * Shared prefix for the job endpoints; getJob and cancelJob append /{jobId} to it.
     */
    private static String jobsBase(String projectId) {
        return "/projects/" + projectId + "/toolpaths/jobs";
    }
}
