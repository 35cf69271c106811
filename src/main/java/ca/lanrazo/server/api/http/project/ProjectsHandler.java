package ca.lanrazo.server.api.http.project;

import ca.lanrazo.api.dto.ProjectSummaryDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.dto.ProjectDtoMapper;
import ca.lanrazo.server.api.dto.ProjectStateMapper;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.ws.EventSocket;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSaver;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.events.project.ProjectClosedEvent;
import ca.lanrazo.server.core.events.project.ProjectOpenedEvent;
import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * HTTP verbs for project lifecycle: {@code list} / {@code get} / {@code create} / {@code open} /
 * {@code save} / {@code close} on {@code /projects}. The actual operations live in {@link
 * ProjectRegistry}, {@link ProjectSession} and {@link ProjectSaver}; this class translates them into
 * the wire shapes and the X-Project-Revision header.
 *
 * <p>Error mapping (every body follows the {@code {code, message, details}} envelope):
 *
 * <ul>
 *   <li>{@code not_found} - 404 (unknown project id)
 *   <li>{@code validation_failed} - 400 (malformed body, missing required field)
 *   <li>{@code revision_conflict} - 409 with {@code current_revision} (If-Match mismatch during
 *       save)
 *   <li>{@code unsaved_changes} - 409 (close on dirty session, save without a target path)
 *   <li>{@code file_exists} - 409 (save-as onto an existing file without {@code overwrite})
 *   <li>{@code conflict} - 409 (close on a reference with no open count)
 *   <li>{@code internal} - 500 (loader / saver failure)
 * </ul>
 *
 * <p>File access is path-based: the server reads/writes whatever path the client hands it, resolved
 * against its own host filesystem. There is no server sandbox; the user is trusted to point at files
 * they own.
 */
public final class ProjectsHandler {

    /**
     * Used when create sends no body, no "name" field, or a JSON null name.
     */
    private static final String DEFAULT_NAME = "Untitled";
    /** Placeholder stock origin used for a freshly created project. */
    private static final Point3D DEFAULT_STOCK = new Point3D(0.0, 0.0, 0.0);

    private final ProjectRegistry registry;
    private final ProjectRegistry.Loader loader;
    private final ProjectSaver saver;
    private final OperationCatalog catalog;

    /**
     * Optional WebSocket registry. When non-null, create/open and save-as emit their global {@code
     * project.created} / {@code project.renamed} notifications here. When null, no notifications are
     * sent.
     */
    @Nullable private final EventSocket events;

    public ProjectsHandler(ProjectRegistry registry, ProjectRegistry.Loader loader, ProjectSaver saver) {
        this(registry, loader, saver, new OperationCatalog());
    }

    public ProjectsHandler(
            ProjectRegistry registry,
            ProjectRegistry.Loader loader,
            ProjectSaver saver,
            OperationCatalog catalog) {
        // With no EventSocket, create, open and save-as send no global notifications.
        this(registry, loader, saver, catalog, null);
    }

    public ProjectsHandler(
            ProjectRegistry registry,
            ProjectRegistry.Loader loader,
            ProjectSaver saver,
            OperationCatalog catalog,
            @Nullable EventSocket events) {
        this.registry = registry;
        this.loader = loader;
        this.saver = saver;
        this.catalog = catalog;
        this.events = events;
    }

    /** Registers all six routes on the supplied Javalin config. */
    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /** The six project-lifecycle routes this handler owns. */
    public List<Route> routes() {
        return List.of(
                Route.get("/projects", "listOpenProjects", this::list),
                Route.get("/projects/{id}", "getProject", this::get),
                Route.post("/projects:new", "newProject", this::create),
                Route.post("/projects:open", "openProject", this::open),
                Route.post("/projects/{id}:save", "saveProject", this::save),
                Route.post("/projects/{id}:close", "closeProject", this::close));
    }

    // ---- GET /projects ---------------------------------------------------------

    void list(Context ctx) {
        Map<String, ProjectSession> entries = registry.openSessions();
        List<ProjectSummaryDto> summaries = new ArrayList<>(entries.size());
        for (var e : entries.entrySet()) {
            summaries.add(ProjectDtoMapper.summary(e.getKey(), e.getValue()));
        }
        ctx.json(summaries);
    }

    // ---- GET /projects/{id} ----------------------------------------------------

    void get(Context ctx) {
        String id = ctx.pathParam("id");
        ProjectSession s = registry.get(id);
        if (s == null) {
            ctx.status(404).json(error("not_found", "no such project: " + id));
            return;
        }
        // GET stamps the current revision - clients use it as the If-Match value.
        ctx.header("X-Project-Revision", Long.toString(s.currentRevision().value()));
        ctx.json(ProjectStateMapper.full(id, s, catalog));
    }

    // ---- POST /projects:new ----------------------------------------------------

    void create(Context ctx) {
        // Body is optional - create accepts either {} or no body at all.
        Map<String, Object> body = ProjectRequests.parseBody(ctx);
        // A null parse with no content is allowed and every field takes its default; a null parse
        // with content means the body was sent but is not a usable JSON object.
        if (body == null && ProjectRequests.hasContent(ctx)) {
            ctx.status(400).json(error("validation_failed", "invalid JSON body"));
            return;
        }
        String name = ProjectRequests.readString(body, "name", DEFAULT_NAME);

        Project libcam =
                new Project(
                        name,
                        "",
                        BaseMachine.createDefault("Unconfigured"),
                        DEFAULT_STOCK);
        // registerNew hands back the already-constructed session, so the create response reuses it.
        var r = registry.registerNew(libcam);
        // Creating a project is an open acquisition - append project.opened now that the session
        // exists.
        r.session().appendEvent(
                new ca.lanrazo.server.core.events.project.ProjectOpenedEvent(
                        r.session().refs().openRefs()));
        // A newly created project emits a global project.created notification.
        emitProjectCreated(r.id(), r.session());
        ctx.status(201).json(ProjectStateMapper.full(r.id(), r.session(), catalog));
    }

    // ---- POST /projects:open (open by path) ------------------------------------

    void open(Context ctx) {
        Map<String, Object> body = ProjectRequests.parseBody(ctx);
        // Unlike create, open requires a body, so "no body" and "malformed body" both get 400
        // here.
        if (body == null) {
            ctx.status(400).json(error("validation_failed", "invalid or missing JSON body"));
            return;
        }
        String rawPath = ProjectRequests.readString(body, "path", "");
        if (rawPath.isBlank()) {
            ctx.status(400).json(error("validation_failed", "missing required field: path"));
            return;
        }

        // Resolve to the absolute, normalized path on the host - that resolved path is the canonical
        // identity, so two different spellings of the same file converge on one project.
        Path canonical = Paths.get(rawPath).toAbsolutePath().normalize();

        ProjectRegistry.RegisterResult r;
        try {
            // Only RuntimeExceptions from the loader are mapped to 500; nothing is appended or
            // emitted for a failed open.
            r = registry.openByPath(canonical, loader);
        } catch (RuntimeException e) {
            HttpCaptures.capture(ctx, e);
            ctx.status(500).json(error("internal", "failed to load project: " + e.getMessage()));
            return;
        }
        // Append project.opened for every open acquisition - both a fresh load and an
        // already-open project join. A global project.created fires only when the project is newly
        // brought into the registry.
        r.session().appendEvent(
                new ca.lanrazo.server.core.events.project.ProjectOpenedEvent(
                        r.session().refs().openRefs()));
        // project.opened is already appended for both a fresh load and a join; only a fresh load
        // also sends project.created.
        if (r.newlyLoaded()) {
            emitProjectCreated(r.id(), r.session());
        }
        // 201 for a freshly loaded project, 200 when joining one that was already open.
        ctx.status(r.newlyLoaded() ? 201 : 200).json(ProjectStateMapper.full(r.id(), r.session(), catalog));
    }

    // ---- POST /projects/{id}:save ----------------------------------------------

    void save(Context ctx) {
        String id = ctx.pathParam("id");
        ProjectSession session = registry.get(id);
        if (session == null) {
            ctx.status(404).json(error("not_found", "no such project: " + id));
            return;
        }

        // If-Match must match the current revision, otherwise the client is clobbering
        // someone else's edits.
        var guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        // The revision is checked before the body is read, so a stale If-Match gets 409 even when
        // the body is also invalid.
        if (!guard.ok()) {
            Map<String, Object> err =
                    error("revision_conflict", "If-Match precondition failed; rebase and retry");
            err.put("current_revision", guard.currentRevision().value());
            ctx.status(409).json(err);
            return;
        }

        // Save never rejects a malformed body: parse failure yields null, so it behaves like no
        // body and saves to the current path.
        Map<String, Object> body = ProjectRequests.parseBody(ctx);
        // save accepts either {} or no body at all.
        String pathArg = ProjectRequests.readString(body, "path", "");
        boolean overwrite = ProjectRequests.readBoolean(body, "overwrite", false);

        Path target;
        // A blank path means "save in place"; overwrite is ignored then because the existence
        // check runs only for an explicit path.
        if (pathArg.isBlank()) {
            Path current = session.savePath();
            if (current == null) {
                Map<String, Object> err =
                        error("unsaved_changes", "project has no save path; supply 'path' for save-as");
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("requires_path", true);
                err.put("details", details);
                ctx.status(409).json(err);
                return;
            }
            target = current;
        } else {
            // Normalized the same way as open, so the later equals() against the previous save
            // path compares like with like.
            target = Paths.get(pathArg).toAbsolutePath().normalize();
            if (Files.exists(target) && !overwrite) {
                Map<String, Object> err =
                        error("file_exists", "target file already exists; set 'overwrite': true to replace");
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("path", target.toString());
                err.put("details", details);
                ctx.status(409).json(err);
                return;
            }
        }

        // Run the save inside the session's operation gate. Save-as (target differs from the
        // current file) additionally emits project.renamed.
        boolean saveAs = false;
        // Captured before run() because the lambda calls setSavePath; read afterwards, it would
        // always equal the target and save-as would never be detected.
        Path before = session.savePath();
        // The lambda needs an effectively final copy of target.
        Path finalTarget = target;
        try {
            session.run(
                    p -> {
                        saver.save(p, finalTarget);
                        session.setSavePath(finalTarget);
                        // A successful save is the new clean baseline.
                        session.clearDirty();
                        return new ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent(
                                false, finalTarget.toString(), null);
                    });
            // Set only after run() returns, so a failed save never emits project.renamed. If the
            // session had no save path yet, equals(null) is false and any first save counts as
            // save-as.
            saveAs = !finalTarget.equals(before);
        } catch (RuntimeException e) {
            HttpCaptures.capture(ctx, e);
            ctx.status(500).json(error("internal", "save failed: " + e.getMessage()));
            return;
        }

        if (saveAs) {
            // Save-as rebinds the file, so the resolved name changes: notify every subscriber.
            emitProjectRenamed(id, session);
        }
        // The revision is read after the save has run, so the header and body show the state that
        // follows the save.
        long revision = session.currentRevision().value();
        ctx.header("X-Project-Revision", Long.toString(revision));
        ctx.status(200).json(new RevisionAck(revision));
    }

    // ---- POST /projects/{id}:close ---------------------------------------------

    void close(Context ctx) {
        String id = ctx.pathParam("id");
        ProjectSession session = registry.get(id);
        if (session == null) {
            ctx.status(404).json(error("not_found", "no such project: " + id));
            return;
        }

        // The close body is optional; a missing or malformed body leaves force false.
        Map<String, Object> body = ProjectRequests.parseBody(ctx);
        boolean force = ProjectRequests.readBoolean(body, "force", false);

        // Close releases an explicit-open reference; a session held only by subscribers has none.
        if (session.refs().openRefs() == 0) {
            ctx.status(409).json(error("conflict", "project has no open reference to close (held by subscribers)"));
            return;
        }
        // Dropping the only remaining reference of a dirty session is refused unless forced.
        if (session.refs().total() == 1 && session.isDirty() && !force) {
            Map<String, Object> err =
                    error("unsaved_changes", "project has unsaved changes; save first or pass force=true");
            ctx.status(409).json(err);
            return;
        }
        // A close that does not drop the last reference appends project.closed before the
        // reference is released. When total() == 1 the session is dropped at once, so no event is
        // appended.
        int openAfterClose = session.refs().openRefs() - 1;
        // Equivalent to total() > 1. For example, total 3 appends the event and the session
        // survives; total 1 appends nothing because the session is dropped.
        if (session.refs().total() - 1 > 0) {
            session.appendEvent(
                    new ca.lanrazo.server.core.events.project.ProjectClosedEvent(openAfterClose));
        }
        // Released only after the event is appended, so the event is written to a session that
        // still exists.
        registry.releaseOpen(id);
        ctx.status(204);
    }

    // ---- helpers ---------------------------------------------------------------

    /**
     * Emits the global {@code project.created} notification after a brand-new open/create. No-op
     * when no WebSocket registry is wired.
     */
    private void emitProjectCreated(String id, ProjectSession session) {
        if (events != null) {
            events.emitProjectCreated(ProjectDtoMapper.summary(id, session));
        }
    }

    /**
     * Emits the global {@code project.renamed} notification after {@code save-as} rebinds the
     * project to a new path. No-op when no WebSocket registry is wired.
     */
    private void emitProjectRenamed(String id, ProjectSession session) {
        if (events != null) {
            events.emitProjectRenamed(ProjectDtoMapper.summary(id, session));
        }
    }

    /**
     * Insertion order keeps "code" before "message" in the JSON, and the map stays mutable so
     * callers can add current_revision or details.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        return err;
    }

}
