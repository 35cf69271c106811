package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.PartModifiers;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.path.PathModifierChangedEvent;
import ca.lanrazo.server.core.events.path.PathRenamedEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * HTTP handlers for reading a part's paths and their geometry, renaming a path and setting or
 * clearing its dogbone modifiers. Every mutating route checks If-Match against the session
 * revision and runs an undoable mutation through the session.
 */
public final class PathsHandler {

    /**
     * One shared mapper for the whole class, used only to build the empty object that a bodiless
     * query request is treated as.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private final ProjectRegistry registry;

    public PathsHandler(ProjectRegistry registry) {
        this.registry = registry;
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        return List.of(
                Route.get(
                        "/projects/{id}/parts/{partId}/paths",
                        "listPaths",
                        this::listPaths),
                Route.post(
                        "/projects/{id}/parts/{partId}/paths:query",
                        "queryPaths",
                        this::queryPaths),
                Route.get(
                        "/projects/{id}/parts/{partId}/paths/{pathId}",
                        "getPath",
                        this::getPath),
                Route.get(
                        "/projects/{id}/parts/{partId}/paths/{pathId}/geometry",
                        "getPathGeometry",
                        this::getGeometry),
                Route.get(
                        "/projects/{id}/parts/{partId}/geometry",
                        "getPartGeometry",
                        this::getPartGeometry),
                Route.get(
                        "/projects/{id}/geometry",
                        "getProjectGeometry",
                        this::getProjectGeometry),
                Route.post(
                        "/projects/{id}/parts/{partId}/paths/{pathId}/rename",
                        "renamePath",
                        this::renamePath),
                Route.put(
                        "/projects/{id}/parts/{partId}/paths/{pathId}/modifier",
                        "setPathModifier",
                        this::setModifier),
                Route.delete(
                        "/projects/{id}/parts/{partId}/paths/{pathId}/modifier",
                        "clearPathModifier",
                        this::clearModifier),
                Route.put(
                        "/projects/{id}/parts/{partId}/paths/{pathId}/modifiers",
                        "setPathModifiers",
                        this::setModifiers));
    }

    /**
     * Lists the part's paths as stored, in the order the part returns them. A part with no paths
     * gives an empty JSON array.
     */
    void listPaths(Context ctx) {
        withPart(ctx, (session, part) -> {
            List<PathDto> out = new ArrayList<>();
            for (Path p : part.getPaths()) {
                out.add(PathDto.from(p));
            }
            ctx.json(out);
        });
    }

    void getPath(Context ctx) {
        withPath(ctx, (session, part, path) ->
                ctx.json(PathDto.from(path)));
    }

    // Flat geometry of one path as it is currently stored, modifiers included.
    void getGeometry(Context ctx) {
        withPath(ctx, (session, part, path) ->
                ctx.json(PathGeometryDto.from(path)));
    }

    // Geometry of every path of a part, keyed by path id, read under session.read(...).
    void getPartGeometry(Context ctx) {
        withPart(ctx, (session, part) -> {
            // The read runs under session.read so the map is built from one consistent state. Ids
            // keep the part's path order because geometryOf uses a LinkedHashMap.
            Map<String, PathGeometryDto> out =
                    session.read(() -> geometryOf(part.getPaths()));
            ctx.json(out);
        });
    }

    // Geometry of every path in the project, keyed by path id, in one response.
    void getProjectGeometry(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        // Parts are walked inside one read, so every part comes from the same state. A path id
        // that shows up in two parts keeps only the later part's geometry, because putAll
        // overwrites.
        Map<String, PathGeometryDto> out = session.read(() -> {
            Map<String, PathGeometryDto> m = new LinkedHashMap<>();
            for (Part part : session.libcamProject().getParts()) {
                m.putAll(geometryOf(part.getPaths()));
            }
            return m;
        });
        ctx.json(out);
    }

    /**
     * Keys are path ids as strings, in iteration order. A repeated id keeps the last path's
     * geometry.
     */
    private static Map<String, PathGeometryDto> geometryOf(Iterable<Path> paths) {
        Map<String, PathGeometryDto> out = new LinkedHashMap<>();
        for (Path p : paths) {
            out.put(p.getId().toString(), PathGeometryDto.from(p));
        }
        return out;
    }

    // ─────────────────────────────────────────────────────────────────
    //  Rename a path
    // ─────────────────────────────────────────────────────────────────

    void renamePath(Context ctx) {
        withPath(ctx, (session, part, path) -> {
            Map<String, Object> body = parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            Object nameObj = body.get("name");
            // A missing, non-string, empty or whitespace-only name is rejected before the revision
            // is checked.
            if (!(nameObj instanceof String name) || name.isBlank()) {
                error(ctx, 422, "validation_failed", "name must be a non-blank string");
                return;
            }

            // The guard runs after validation, so a malformed body gets 400 or 422 even when the
            // revision is stale.
            RevisionGuard.Result guard = RevisionGuard.check(
                    ctx.header("If-Match"), session.currentRevision());
            if (!guard.ok()) {
                conflict(ctx, guard);
                return;
            }

            // Rename the instance held by the part's base, looked up by the path's id.
            Path target = PartModifiers.baseOf(part)
                    .getPath(path.getId()).orElseThrow();
            // The execute call comes before the revision is read, so the ack carries the revision
            // produced by this rename.
            session.execute(new RenamePathMutation(part.getId(), target, name));

            long revision = session.currentRevision().value();
            ctx.header("X-Project-Revision", Long.toString(revision));
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("revision", revision);
            ctx.status(200).json(ack);
        });
    }

    /**
     * Renames one path instance in place. The old name is captured once, so a redo after an undo
     * keeps the name from before the first apply and not an intermediate value.
     */
    private static final class RenamePathMutation implements UndoableMutation {

        private final UUID partId;
        private final Path path;
        private final String newName;

        /**
         * Stays null until the first applyForward runs. applyInverse relies on forward having run
         * first.
         */
        private String oldName;
        private boolean captured;

        RenamePathMutation(UUID partId, Path path, String newName) {
            this.partId = partId;
            this.path = path;
            this.newName = newName;
        }

        @Override
        public String description() {
            return "Rename path";
        }

        @Override
        public Event applyForward(Project libcamProject) {
            // Capturing only on the first call keeps undo pointing at the true original across
            // undo and redo cycles.
            if (!captured) {
                oldName = path.getName();
                captured = true;
            }
            path.setName(newName);
            return new PathRenamedEvent(
                    partId.toString(), path.getId().toString(), newName);
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            path.setName(oldName);
            return new PathRenamedEvent(
                    partId.toString(), path.getId().toString(), oldName);
        }
    }

    // ─────────────────────────────────────────────────────────────────
    //  Set / clear a per-path modifier
    // ─────────────────────────────────────────────────────────────────

    void setModifier(Context ctx) {
        withPath(ctx, (session, part, path) -> {
            Map<String, Object> body = parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            PathModifierRequests.ParsedModifier parsed =
                    PathModifierRequests.parseModifierSpec(body);
            if (parsed.error() != null) {
                error(ctx, 422, "validation_failed", parsed.error());
                return;
            }
            // parseModifierSpec returns either an error or a spec, so after the error check this
            // spec is expected to be non-null.
            PathModifierDto spec = java.util.Objects.requireNonNull(parsed.spec());
            // Dry-run the apply() the mutation will run, so a spec that fails against this path
            // gets a 422 here instead of throwing inside applyForward(); .getSegments() forces
            // the built geometry so a failure while building it also surfaces here.
            try {
                // The dry run is built from original(), the same single-layer unwrap applyForward
                // uses. A replaced modifier is validated against the path it will really wrap.
                spec.apply(original(part, path.getId())).getSegments();
            } catch (RuntimeException e) {
                HttpCaptures.capture(ctx, e);
                error(ctx, 422, "validation_failed", e.getMessage());
                return;
            }

            RevisionGuard.Result guard = RevisionGuard.check(
                    ctx.header("If-Match"), session.currentRevision());
            if (!guard.ok()) {
                conflict(ctx, guard);
                return;
            }

            // Only ids are passed to the mutation. It looks the part and path up again in the
            // project each time it runs.
            session.execute(new PathModifierMutation(part.getId(), path.getId(), spec));

            long revision = session.currentRevision().value();
            ctx.header("X-Project-Revision", Long.toString(revision));
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("revision", revision);
            ctx.status(200).json(ack);
        });
    }

    // Whole-stack variant: the body's `modifiers` list replaces the path's entire modifier stack.
    // The specs are applied in list order on top of the bare base, the first one innermost.
    // An invalid list or a spec that fails to build gives 422 (validation_failed), as in the
    // single-modifier route.
    void setModifiers(Context ctx) {
        withPath(ctx, (session, part, path) -> {
            Map<String, Object> body = parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            PathModifierRequests.ModifierList parsedList =
                    PathModifierRequests.parseModifierList(body.get("modifiers"));
            if (parsedList.error() != null) {
                error(ctx, 422, "validation_failed", parsedList.error());
                return;
            }
            // The list is replaced whole, and an empty list passes validation. Presumably an empty
            // list then leaves the bare base with every modifier removed, as the fold does
            // nothing.
            List<PathModifierDto> specs = java.util.Objects.requireNonNull(parsedList.specs());
            // Dry-run the whole list against the bare base before taking the revision guard, built
            // the same way applyForward() will, so a failing entry gets a 422 here;
            // .getSegments() forces the built geometry so a failure while building it surfaces too.
            try {
                // Every dogbone layer is peeled off, unlike the single-modifier route, which peels
                // only one.
                Path built = bareBaseOf(part, path.getId());
                for (PathModifierDto spec : specs) {
                    built = spec.apply(built);
                }
                built.getSegments();
            } catch (RuntimeException e) {
                HttpCaptures.capture(ctx, e);
                error(ctx, 422, "validation_failed", e.getMessage());
                return;
            }

            RevisionGuard.Result guard = RevisionGuard.check(
                    ctx.header("If-Match"), session.currentRevision());
            if (!guard.ok()) {
                conflict(ctx, guard);
                return;
            }

            session.execute(new PathModifierStackMutation(part.getId(), path.getId(), specs));

            long revision = session.currentRevision().value();
            ctx.header("X-Project-Revision", Long.toString(revision));
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("revision", revision);
            ctx.status(200).json(ack);
        });
    }

    /**
     * The path a single modifier is applied to: the stored path's
     * {@link AbstractDogboneModifier#getBase() base} if it is already a modifier
     * (so a replace never stacks—last write wins), otherwise the path as-is.
     * Resolved from the part's current shape at call time.
     */
    private static Path original(Part part, UUID pathId) {
        // Only one layer is unwrapped. If the stored path is a stack of two modifiers, the inner
        // one stays, and the new modifier wraps it.
        Path base = PartModifiers.baseOf(part)
                .getPath(pathId).orElseThrow();
        // Example: a stored modifier M over bare path P gives P, and a bare P gives P itself.
        return base instanceof AbstractDogboneModifier d ? d.getBase() : base;
    }

    /**
     * The bare base of {@code pathId} on {@code part}, with every
     * {@link AbstractDogboneModifier} layer peeled: the path a stack is rebuilt on.
     * Resolved from the part's current shape at call time.
     */
    private static Path bareBaseOf(Part part, UUID pathId) {
        return strip(PartModifiers.baseOf(part)
                .getPath(pathId).orElseThrow());
    }

    /** Strips every {@link AbstractDogboneModifier} layer to the innermost bare path. */
    private static Path strip(Path path) {
        // Example: for A wrapping B wrapping P the loop returns P. A path with no layers comes
        // back unchanged.
        Path bare = path;
        while (bare instanceof AbstractDogboneModifier d) {
            bare = d.getBase();
        }
        return bare;
    }

    /**
     * Throws if the part is missing when a mutation runs, for example after it was removed between
     * apply and undo.
     */
    private static Part findPart(Project project, UUID id) {
        return project.getParts().stream()
                .filter(p -> p.getId().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "part vanished mid-mutation: " + id));
    }

    /**
     * The event carries the path as it is stored after the change, read back from the project and
     * not taken from the value just written.
     */
    private static Event pathModifierEvent(Project project, UUID partId, UUID pathId) {
        Path current = findPart(project, partId).getPath(pathId).orElseThrow();
        return new PathModifierChangedEvent(partId.toString(), PathDto.from(current));
    }

    /**
     * Sets or clears a single modifier on one path. Forward always rebuilds from the captured
     * original, so every redo gives the same result.
     */
    private static final class PathModifierMutation implements UndoableMutation {

        private final UUID partId;
        private final UUID pathId;
        // null clears the modifier; non-null sets it.
        private final @Nullable PathModifierDto spec;

        // Captured on the first applyForward, restored verbatim on applyInverse.
        private @Nullable Path oldPath;
        /**
         * Guards the capture, so a redo does not overwrite oldPath with this mutation's own
         * output.
         */
        private boolean captured;

        PathModifierMutation(UUID partId, UUID pathId, @Nullable PathModifierDto spec) {
            this.partId = partId;
            this.pathId = pathId;
            this.spec = spec;
        }

        @Override
        public String description() {
            return spec == null ? "Clear path modifier" : "Set path modifier";
        }

        @Override
        public Event applyForward(Project libcamProject) {
            // The path is looked up and replaced on the part's base, not on the part view the
            // request resolved.
            BasePart base = PartModifiers.baseOf(findPart(libcamProject, partId));
            if (!captured) {
                oldPath = base.getPath(pathId).orElseThrow();
                captured = true;
            }
            // Apply to the unwrapped base so the requested modifier replaces an existing one
            // instead of stacking on it.
            Path bare = (oldPath instanceof AbstractDogboneModifier d) ? d.getBase() : oldPath;
            // Clearing a bare path writes the same path back. It still changes the revision and
            // emits an event.
            base.replacePath(pathId, spec == null ? bare : spec.apply(bare));
            return pathModifierEvent(libcamProject, partId, pathId);
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            // Undo restores the exact prior path.
            PartModifiers.baseOf(findPart(libcamProject, partId))
                    .replacePath(pathId, oldPath);
            return pathModifierEvent(libcamProject, partId, pathId);
        }
    }

    // Whole-stack set: rebuilds the stack on the bare base from an ordered spec list, the first
    // spec innermost and each later one outside. The exact prior path is restored on undo.
    private static final class PathModifierStackMutation implements UndoableMutation {

        private final UUID partId;
        private final UUID pathId;
        private final List<PathModifierDto> specs;

        private @Nullable Path oldPath;
        private boolean captured;

        /**
         * The specs are copied so the list a later redo replays cannot be changed by the caller.
         */
        PathModifierStackMutation(UUID partId, UUID pathId, List<PathModifierDto> specs) {
            this.partId = partId;
            this.pathId = pathId;
            this.specs = List.copyOf(specs);
        }

        @Override
        public String description() {
            return "Set path modifier stack";
        }

        @Override
        public Event applyForward(Project libcamProject) {
            BasePart base = PartModifiers.baseOf(findPart(libcamProject, partId));
            if (!captured) {
                oldPath = base.getPath(pathId).orElseThrow();
                captured = true;
            }
            // Fold from the bare base: the first spec nests innermost, so the outermost
            // modifier of the result is the last list entry.
            Path built = strip(java.util.Objects.requireNonNull(oldPath));
            for (PathModifierDto spec : specs) {
                built = spec.apply(built);
            }
            base.replacePath(pathId, built);
            return pathModifierEvent(libcamProject, partId, pathId);
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            PartModifiers.baseOf(findPart(libcamProject, partId))
                    .replacePath(pathId, oldPath);
            return pathModifierEvent(libcamProject, partId, pathId);
        }
    }

    @FunctionalInterface
    private interface PartAction {
        void run(ProjectSession session, Part part);
    }

    @FunctionalInterface
    private interface PathAction {
        void run(ProjectSession session, Part part, Path path);
    }

    // ─────────────────────────────────────────────────────────────────
    //  Query paths by selector — read-only POST.
    // ─────────────────────────────────────────────────────────────────

    /**
     * {@code POST /projects/{id}/parts/{partId}/paths:query} — evaluate a path selector against
     * the paths of one part and return the matching path ids. A bodiless request is treated as
     * an empty JSON object. The ids are returned in the order of the candidate set.
     */
    void queryPaths(Context ctx) {
        // The order of checks is geometry form, then candidates, then selector. The first failure
        // decides which 422 message is returned.
        withPart(ctx, (session, part) -> {
            JsonNode body = parseJsonNodeBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // Check the geometric selector's form before any candidates are selected.
            String geomError = PathQueryRequests.geomFormError(body);
            if (geomError != null) {
                error(ctx, 422, "validation_failed", geomError);
                return;
            }
            PathQueryRequests.Candidates candidates = PathQueryRequests.selectCandidates(part, body);
            if (candidates.error() != null) {
                error(ctx, 422, "validation_failed", candidates.error());
                return;
            }

            PathQueryRequests.SelectorResult sel = PathQueryRequests.parseSelector(body);
            if (sel.error() != null) {
                error(ctx, 422, "validation_failed", sel.error());
                return;
            }

            // A null selector means "all".
            List<String> outIds = new ArrayList<>();
            // Candidates are non-null once their error is null. The output keeps candidate order,
            // and an empty candidate set gives an empty path_ids list.
            for (Path candidate : java.util.Objects.requireNonNull(candidates.paths())) {
                if (sel.selector() == null || sel.selector().matches(candidate)) {
                    outIds.add(candidate.getId().toString());
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("path_ids", outIds);
            ctx.status(200).json(result);
        });
    }

    /** Parses a JSON object body into a {@link JsonNode} for selector extraction;
     *  a bodiless request yields an empty object. Null for a
     *  malformed/non-object body. */
    private static @Nullable JsonNode parseJsonNodeBody(Context ctx) {
        // Unlike parseBody, a missing or blank body is accepted here as an empty object.
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) {
            try {
                return JSON.readTree("{}");
            } catch (Exception ex) {
                return null;
            }
        }
        String trimmed = raw.trim();
        // Arrays, scalars and other non-object bodies are rejected with 400 before Jackson parses
        // anything.
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            return ctx.bodyAsClass(JsonNode.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Removes a path's modifier, restoring its base. Clearing an already-bare path
     * still runs the mutation and emits an event.
     */
    void clearModifier(Context ctx) {
        // No body is read. Only the revision guard can reject a request whose path exists.
        withPath(ctx, (session, part, path) -> {
            RevisionGuard.Result guard = RevisionGuard.check(
                    ctx.header("If-Match"), session.currentRevision());
            if (!guard.ok()) {
                conflict(ctx, guard);
                return;
            }

            session.execute(new PathModifierMutation(part.getId(), path.getId(), null));

            long revision = session.currentRevision().value();
            ctx.header("X-Project-Revision", Long.toString(revision));
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("revision", revision);
            ctx.status(200).json(ack);
        });
    }

    /**
     * 409 includes the current revision so the client can refetch and retry with a fresh If-Match.
     */
    private static void conflict(Context ctx, RevisionGuard.Result guard) {
        Map<String, Object> err = errorMap("revision_conflict",
                "If-Match precondition failed; rebase and retry");
        err.put("current_revision", guard.currentRevision().value());
        ctx.status(409).json(err);
    }

    // ─────────────────────────────────────────────────────────────────
    //  Resolution helpers
    // ─────────────────────────────────────────────────────────────────

    private void withPart(Context ctx, PartAction action) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        String partIdStr = ctx.pathParam("partId");
        UUID partId;
        try {
            // A malformed id gets the same 404 as an id that is not found, so the two cases cannot
            // be told apart.
            partId = UUID.fromString(partIdStr);
        } catch (IllegalArgumentException e) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        Optional<Part> match = session.libcamProject().getParts().stream()
                .filter(p -> p.getId().equals(partId))
                .findFirst();
        if (match.isEmpty()) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        action.run(session, match.get());
    }

    private void withPath(Context ctx, PathAction action) {
        // Runs inside withPart, so a project or part 404 is sent before the path id is looked at.
        withPart(ctx, (session, part) -> {
            String pathIdStr = ctx.pathParam("pathId");
            UUID pathId;
            try {
                pathId = UUID.fromString(pathIdStr);
            } catch (IllegalArgumentException e) {
                error(ctx, 404, "not_found", "no such path: " + pathIdStr);
                return;
            }
            // The path is looked up in the part's visible paths, while the mutations change the
            // part's base.
            Optional<Path> match = part.getPaths().stream()
                    .filter(p -> p.getId().equals(pathId))
                    .findFirst();
            if (match.isEmpty()) {
                error(ctx, 404, "not_found", "no such path: " + pathIdStr);
                return;
            }
            action.run(session, part, match.get());
        });
    }

    /** Body parsed strictly as a JSON object; null when missing, blank or not an object. */
    private static @Nullable Map<String, Object> parseBody(Context ctx) {
        String raw = ctx.body();
        // Mutating routes need a body. A blank one yields null, which callers turn into a 400.
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        if (!trimmed.startsWith("{")) return null;
        try {
            return ctx.bodyAsClass(Map.class);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void error(Context ctx, int status, String code, String message) {
        ctx.status(status).json(errorMap(code, message));
    }

    private static Map<String, Object> errorMap(String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        return err;
    }
}
