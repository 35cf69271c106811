package ca.lanrazo.server.api.http.export;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.ValidationReportDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.toolpath.ToolpathGeometryDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatsDto;
import ca.lanrazo.api.dto.toolpath.ToolpathStatusDto;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.project.ToolpathStats;
import ca.lanrazo.cam.validation.ProjectValidator;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.ws.EventSocket;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.EventLog;
import ca.lanrazo.server.core.JobRunner;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.Revision;
import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;
import ca.lanrazo.voxel.StockVolume;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Routes + handler for toolpath generation jobs and the derived toolpath reads.
 *
 * <p>The job lifecycle lives on {@link JobRunner}, but the derived-data reads
 * ({@code /toolpaths/status}, {@code /stats}, {@code /geometry}, {@code /voxels},
 * {@code /overcut-regions}) are served from {@link Project#generation()} on the session —
 * not from the runner.
 *
 * <h3>Status derivation</h3>
 *
 * <p>{@link ToolpathStatusDto#derive} owns the pure decision. This handler gathers its inputs
 * from {@link Project#generation()} and from the in-memory runner's current job. When every
 * event since the job started is a {@link ProjectPersistenceChangedEvent}, the job's start
 * revision is reported as the current revision.
 */
public final class ToolpathsHandler {
    private final ProjectRegistry registry;
    /**
     * Keyed by project id and filled lazily by startJob, so a project that never started a job has
     * no runner and every job read treats that as "no job".
     */
    private final Map<String, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Job events go out through the socket's transient emitter, so they are pushed to listeners
     * rather than written into the project's event log.
     */
    private final BiConsumer<String, Event> emitter;
    private final Clock clock = Clock.systemUTC();

    public ToolpathsHandler(ProjectRegistry registry, EventSocket events) {
        this.registry = registry;
        this.emitter = events::emitTransient;
    }

    /** Registers every toolpath route on the Javalin config. */
    public void register(JavalinConfig cfg) { Route.registerAll(cfg, routes()); }

    /** The table form of {@link #register}. */
    public List<Route> routes() {
        return List.of(
                Route.post("/projects/{id}/toolpaths/jobs", "startJob", this::startJob),
                Route.get("/projects/{id}/toolpaths/jobs", "listJobs", this::listJobs),
                Route.get("/projects/{id}/toolpaths/jobs/{jobId}", "getJob", this::getJob),
                Route.post("/projects/{id}/toolpaths/jobs/{jobId}:cancel", "cancelJob", this::cancelJob),
                Route.post("/projects/{id}/toolpaths:validate", "validateToolpaths", this::validate),
                Route.get("/projects/{id}/toolpaths/status", "getToolpathStatus", this::getStatus),
                Route.get("/projects/{id}/toolpaths/stats", "getToolpathStats", this::getStats),
                Route.get("/projects/{id}/toolpaths/geometry", "getToolpathGeometry", this::getGeometry),
                Route.get("/projects/{id}/toolpaths/voxels", "getToolpathVoxels", this::getVoxels),
                Route.get("/projects/{id}/toolpaths/overcut-regions", "getOvercutRegions", this::getOvercutRegions));
    }

    /** {@code GET /toolpaths/overcut-regions} — the overcut footprint of the simulated stock.
     *  409 {@code no_toolpath} when no toolpath has been generated. */
    void getOvercutRegions(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        // Nothing is generated when the simulated stock is null, which maps to 409 instead of an
        // empty footprint.
        StockVolume stock = session.libcamProject().generation().getSimulatedStock();
        if (stock == null) {
            error(ctx, 409, "no_toolpath", "no toolpath has been generated for this project");
            return;
        }
        ctx.json(PolygonSetDto.from(StockVoxels.overcutFootprint(stock, session.libcamProject().getStock())));
    }

    /** {@code GET /toolpaths/voxels} — the <em>simulated stock</em> as a voxel grid, optionally
     *  reframed by {@code ?bbox=}. 409 {@code no_toolpath} when no toolpath has been generated. */
    void getVoxels(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        StockVolume stock = session.libcamProject().generation().getSimulatedStock();
        if (stock == null) {
            error(ctx, 409, "no_toolpath", "no toolpath has been generated for this project");
            return;
        }
        double[] bbox;
        try {
            // bbox is parsed only after the stock check, so a project with no toolpath gets 409
            // even when bbox is malformed.
            bbox = parseBbox(ctx.queryParam("bbox"));
        } catch (IllegalArgumentException e) {
            error(ctx, 400, "validation_failed", e.getMessage());
            return;
        }
        ctx.json(StockVoxels.grid(stock, bbox));
    }

    /** Parses {@code ?bbox=min_x,min_y,min_z,max_x,max_y,max_z} into six doubles, or {@code null}
     *  when absent. Throws {@link IllegalArgumentException} on a malformed value so the caller
     *  maps it to a 400. */
    @Nullable
    private static double[] parseBbox(@Nullable String raw) {
        // Both a missing and an empty bbox mean no reframing; grid then receives null.
        if (raw == null || raw.isEmpty()) return null;
        // Exactly six comma-separated parts are required; a trailing comma drops the final empty
        // part, so that input fails the count check.
        String[] parts = raw.split(",");
        if (parts.length != 6) {
            throw new IllegalArgumentException("bbox must be 'min_x,min_y,min_z,max_x,max_y,max_z'");
        }
        double[] out = new double[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Each part is trimmed, so spaces after commas are accepted. Order and
                // min-below-max are not checked here.
                out[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                // The index is zero-based, so component 0 is min_x.
                throw new IllegalArgumentException("bbox component " + i + " is not a number", e);
            }
        }
        return out;
    }

    /** {@code POST /toolpaths/jobs} — submit a generation job. One runner per project. */
    void startJob(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }

        // computeIfAbsent gives one runner per project even when two starts race; a later start
        // reuses the existing runner instead of creating a second one.
        JobRunner runner = runners.computeIfAbsent(
                projectId, pid -> new JobRunner(pid, session, emitter, clock));
        runner.start();

        // 200 + ack carrying the current revision.
        ctx.status(200).json(new RevisionAck(session.currentRevision().value()));
    }

    /** {@code GET /toolpaths/jobs} — the in-memory runner's job (at most one). */
    void listJobs(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        JobRunner runner = runners.get(projectId);
        // A runner whose job has finished or been dropped returns null here, which lists as an
        // empty array rather than an error.
        JobDto current = runner == null ? null : runner.current();
        ctx.json(current == null ? List.of() : List.of(current));
    }

    /** {@code GET /toolpaths/jobs/{jobId}} — live snapshot; 404 for stale/unknown ids (in-memory
     *  only, no durable job record). */
    void getJob(Context ctx) {
        String projectId = ctx.pathParam("id");
        String jobId = ctx.pathParam("jobId");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        JobRunner runner = runners.get(projectId);
        JobDto current = runner == null ? null : runner.current();
        // Only the runner's current job is addressable, so any older job id falls through to 404
        // even if it once existed.
        if (current == null || !current.id().equals(jobId)) {
            error(ctx, 404, "not_found", "no such job: " + jobId);
            return;
        }
        ctx.json(current);
    }

    /** {@code POST /toolpaths/jobs/{jobId}:cancel} — flag cancellation (202). 404 for
     *  stale/unknown ids. */
    void cancelJob(Context ctx) {
        String projectId = ctx.pathParam("id");
        String jobId = ctx.pathParam("jobId");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        JobRunner runner = runners.get(projectId);
        // cancel returns false for an id that isn't the current job, which is reported the same
        // way as a project with no runner at all.
        if (runner == null || !runner.cancel(jobId)) {
            error(ctx, 404, "not_found", "no such job: " + jobId);
            return;
        }
        // 202 only flags the cancellation; the job may still be running when the client reads this
        // response.
        ctx.status(202);
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("job_id", jobId);
        ack.put("cancelling", true);
        ctx.json(ack);
    }

    /** {@code POST /toolpaths:validate} — a findings report from {@link ProjectValidator}, no
     *  mutation. */
    void validate(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        List<ValidationIssue> issues =
                new ProjectValidator().validate(session.libcamProject());
        ctx.json(ValidationReportDto.from(issues));
    }

    /** {@code GET /toolpaths/status} — status derivation. 200 always (zero-job is a real state). */
    void getStatus(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }

        JobRunner runner = runners.get(projectId);
        JobDto job = runner == null ? null : runner.current();
        Project project = session.libcamProject();

        // current_revision adjustment: events that are only ProjectPersistenceChangedEvent
        // don't invalidate the job's result.
        long currentRevision = session.currentRevision().value();
        // Only a revision strictly past the job's start is rewritten. Example: job started at
        // revision 7, now at 9, and both later events are persistence changes, so status is
        // derived as if the revision were still 7.
        if (job != null && currentRevision > job.revisionAtStart()
                && unchangedExceptPersistence(session.eventLog(), job.revisionAtStart())) {
            currentRevision = job.revisionAtStart();
        }

        // The toolpath stats only count as present here; the figures themselves are served by
        // getStats.
        ToolpathStatusDto status = ToolpathStatusDto.derive(
                project.generation().getGenerationStatus(),
                project.generation().getToolpathStats() != null,
                job,
                currentRevision,
                project.effectiveVoxelResolution());
        ctx.json(status);
    }

    /** {@code GET /toolpaths/stats} — 409 {@code no_toolpath} when no toolpath has been generated. */
    void getStats(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        ToolpathStats stats = session.libcamProject().generation().getToolpathStats();
        if (stats == null) {
            error(ctx, 409, "no_toolpath", "no toolpath has been generated for this project");
            return;
        }
        ctx.json(ToolpathStatsDto.from(stats));
    }

    /** {@code GET /toolpaths/geometry} — the generated toolpath's geometry. */
    void getGeometry(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        Toolpath toolpath = session.libcamProject().generation().getToolpath();
        if (toolpath == null) {
            error(ctx, 409, "no_toolpath", "no toolpath has been generated for this project");
            return;
        }
        ctx.json(ToolpathGeometryDto.from(toolpath));
    }

    /**
     * Returns {@code true} iff every event since {@code revisionAtStart} is a
     * {@link ProjectPersistenceChangedEvent}.
     *
     * <p>When the log can't supply the events since that revision → {@code false} (err toward
     * staleness): with no visibility into intervening events, there is no evidence that they
     * were persistence-only.
     */
    static boolean unchangedExceptPersistence(EventLog log, long revisionAtStart) {
        // An empty event list passes allMatch as true, so having no events since the start counts
        // as unchanged.
        return log.since(new Revision(revisionAtStart))
                .map(events -> events.stream().allMatch(re ->
                        re.event() instanceof ProjectPersistenceChangedEvent))
                .orElse(false);
    }

    private static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        // Every error body has the same two-key shape, with code first and then message, because
        // the map keeps insertion order.
        ctx.status(status).json(err);
    }

    /** Peeks at the runner for a project. */
    @Nullable JobRunner runner(String projectId) { return runners.get(projectId); }
}
