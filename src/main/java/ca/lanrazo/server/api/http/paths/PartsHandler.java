/*
 * Exposes HTTP routes that import CAM part files into a registered project session, list or fetch
 * its parts, and delete one. The five import handlers differ only in the loader lambda they pass
 * to importGeneric. importGeneric resolves the project, checks the If-Match revision, validates
 * the path/content choice, loads the parts and runs one ImportPartMutation per part through the
 * session. Reads and deletes go through withPart, which resolves the project and the part id
 * before running its action. Imports and deletes reply with the new revision in both a header and
 * the body, and both mutations keep the session's partSources map in step with the project's part
 * list.
 */
package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartSource;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.loader.dxf.DXFPartLoader;
import ca.lanrazo.cam.loader.excellon.ExcellonLoader;
import ca.lanrazo.cam.loader.gerber.GerberPartLoader;
import ca.lanrazo.cam.loader.step.STEPPartLoader;
import ca.lanrazo.cam.loader.svg.SVGPartLoader;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.part.PartDeletedEvent;
import ca.lanrazo.server.core.events.part.PartImportedEvent;
import ca.lanrazo.step.iso10303.ContourMode;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * File-import and part CRUD.
 *
 * <ul>
 *   <li>{@code POST /projects/{id}/parts:import-dxf}     body {@code {path, name?, preserve_position?, split_top_level_groups?}}</li>
 *   <li>{@code POST /projects/{id}/parts:import-svg}     same body shape</li>
 *   <li>{@code POST /projects/{id}/parts:import-step}    same body + {@code contour_mode?}</li>
 *   <li>{@code POST /projects/{id}/parts:import-gerber}  body {@code {path, name?, preserve_position?, split_top_level_groups?}}</li>
 *   <li>{@code POST /projects/{id}/parts:import-excellon} same shape as gerber</li>
 *   <li>{@code GET  /projects/{id}/parts}                 list parts</li>
 *   <li>{@code GET  /projects/{id}/parts/{part_id}}       single part</li>
 *   <li>{@code DELETE /projects/{id}/parts/{part_id}}    undoable delete</li>
 * </ul>
 *
 * <p>Imports accept either {@code path} (server-side path) or
 * {@code content} — exactly one MUST be set;
 * when both or neither appear the request fails with 400
 * {@code validation_failed}. Successful imports return 200 with an
 * {@link RevisionAck} body and the {@code X-Project-Revision} response
 * header.
 */
public final class PartsHandler {

    /**
     * Each request looks up its ProjectSession here by the {id} path parameter, and a null result
     * becomes a 404.
     */
    private final ProjectRegistry registry;

    public PartsHandler(ProjectRegistry registry) {
        this.registry = registry;
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        // The placeholder is spelled {partId} in these paths, and withPart reads exactly that
        // name, so renaming it here would break part lookups.
        return List.of(
                Route.post("/projects/{id}/parts:import-dxf",      "importDxf",      this::importDxf),
                Route.post("/projects/{id}/parts:import-svg",      "importSvg",      this::importSvg),
                Route.post("/projects/{id}/parts:import-step",     "importStep",     this::importStep),
                Route.post("/projects/{id}/parts:import-gerber",   "importGerber",   this::importGerber),
                Route.post("/projects/{id}/parts:import-excellon", "importExcellon", this::importExcellon),
                Route.get ("/projects/{id}/parts",                 "listParts",      this::listParts),
                Route.get ("/projects/{id}/parts/{partId}",        "getPart",        this::getPart),
                Route.delete("/projects/{id}/parts/{partId}",      "deletePart",     this::deletePart));
    }

    /* ---------- imports ---------- */

    void importDxf(Context ctx) {
        // The split flag is ignored, so a DXF import always yields exactly one part.
        importGeneric(ctx, "dxf", "dxf",
                (abs, preservePos, split) -> List.of(
                        new DXFPartLoader().load(abs, preservePos)));
    }

    void importSvg(Context ctx) {
        importGeneric(ctx, "svg", "svg",
                (abs, preservePos, split) -> {
                    SVGPartLoader loader = new SVGPartLoader();
                    // SVG is the only loader that honours split_top_level_groups; loadParts may
                    // return several parts, and each becomes its own mutation in importGeneric.
                    return split ? loader.loadParts(abs, preservePos) : List.of(loader.load(abs, preservePos));
                });
    }

    void importStep(Context ctx) {
        // The body is parsed here only to read contour_mode, and importGeneric parses it again; a
        // null body falls through to the default mode and is then rejected with 400 by
        // importGeneric.
        Map<String, Object> body = parseBody(ctx);
        ContourMode mode;
        if (body != null) {
            PartRequests.ParsedContourMode parsed = PartRequests.contourMode(body);
            if (parsed.error() != null) {
                // This 422 is sent before the project lookup and the revision check, so a bad
                // contour_mode is reported even for an unknown project or a stale If-Match.
                error(ctx, 422, "validation_failed", parsed.error());
                return;
            }
            mode = parsed.mode();
        } else {
            mode = ContourMode.HORIZONTAL_FLATS_BY_Z;
        }
        // mode is assigned in two branches, so the lambda needs this effectively final copy to
        // capture.
        final ContourMode selected = mode;
        importGeneric(ctx, "step", "step",
                (abs, preservePos, split) -> {
                    STEPPartLoader loader = new STEPPartLoader(selected);
                    return List.of(loader.load(abs, preservePos));
                });
    }

    void importGerber(Context ctx) {
        // kind ("gerber") is stored in the PartSource and used in error text, while ext ("gbr") is
        // only passed on to PartRequests.loadFrom.
        importGeneric(ctx, "gerber", "gbr",
                (abs, preservePos, split) -> List.of(
                        new GerberPartLoader().load(abs, preservePos)));
    }

    void importExcellon(Context ctx) {
        // As with Gerber, the kind and the extension differ: "excellon" versus "drl".
        importGeneric(ctx, "excellon", "drl",
                (abs, preservePos, split) -> List.of(
                        new ExcellonLoader().load(abs, preservePos)));
    }

    /**
     * Shared body for every {@code parts:import-*} route. Resolves the
     * project, verifies the revision precondition, picks {@code path}
     * or {@code content} out of the body, and hands them to
     * {@link PartRequests#loadFrom} for the part-shaped load. Each
     * loaded part is wrapped in an {@link ImportPartMutation} and
     * pushed through {@link ProjectSession#execute} so the change
     * lands in the undo stack.
     */
    private void importGeneric(
            Context ctx,
            String kind,
            String ext,
            PartRequests.PartLoader loader) {

        String id = ctx.pathParam("id");
        ProjectSession session = registry.get(id);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + id);
            return;
        }
        // The 404 for a missing project comes first, and the revision check runs before the body
        // is parsed, so a stale If-Match yields 409 even when the body is invalid.
        if (!checkRevision(ctx, session)) return;

        Map<String, Object> body = parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        String rawPath = PartRequests.stringField(body, "path");
        String inline  = PartRequests.stringField(body, "content");

        // Exactly one of the two fields must be present; both checks answer 400 before any loader
        // runs.
        if (rawPath != null && inline != null) {
            error(ctx, 400, "validation_failed", "path and content are mutually exclusive");
            return;
        }
        if (rawPath == null && inline == null) {
            error(ctx, 400, "validation_failed", "missing required field: path or content");
            return;
        }

        String  name              = PartRequests.stringField(body, "name");
        boolean preservePosition  = PartRequests.boolField(body, "preserve_position");
        boolean splitTopGroups    = PartRequests.boolField(body, "split_top_level_groups");

        List<Part> loaded;
        PartSource source;
        try {
            PartRequests.Loaded result = PartRequests.loadFrom(rawPath, inline, name, ext,
                    loader, preservePosition, splitTopGroups);
            loaded = result.parts();
            // One PartSource, holding kind and the absolute path reported by loadFrom, is shared
            // by every part from this import.
            source = new PartSource(kind, result.absPath());
        } catch (IOException e) {
            HttpCaptures.capture(ctx, e);
            error(ctx, 500, "internal", kind + " import failed: " + e.getMessage());
            return;
        } catch (RuntimeException e) {
            HttpCaptures.capture(ctx, e);
            error(ctx, 500, "internal", kind + " import failed: " + e.getMessage());
            return;
        }

        // Each part is executed as a separate mutation, so a split SVG that yields three parts
        // produces three PartImportedEvents rather than one combined change.
        for (Part p : loaded) {
            session.execute(new ImportPartMutation(p, source, session.partSources()));
        }
        // The revision is read only after all mutations have run, so the ack reflects the last
        // imported part.
        revisionAck(ctx, session);
    }

    /** Adds an imported part and records its source; inverse removes both. */
    private final class ImportPartMutation implements UndoableMutation {
        private final Part part;
        private final PartSource source;
        /**
         * This is the map obtained from session.partSources(); applyForward and applyInverse write
         * into it directly.
         */
        private final Map<UUID, PartSource> sources;

        ImportPartMutation(Part part, PartSource source, Map<UUID, PartSource> sources) {
            this.part = part;
            this.source = source;
            this.sources = sources;
        }

        @Override public String description() { return "Import part"; }

        @Override
        public Event applyForward(Project libcamProject) {
            libcamProject.addPart(part);
            // The source record is keyed by the part's UUID, the same key listParts and withPart's
            // callers use to look it up.
            sources.put(part.getId(), source);
            return new PartImportedEvent(part.getId().toString(), PartDto.from(part, source), PartRequests.pathsOf(part));
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            libcamProject.removePart(part);
            sources.remove(part.getId());
            return new PartDeletedEvent(part.getId().toString());
        }
    }

    /* ---------- read ---------- */

    void listParts(Context ctx) {
        String id = ctx.pathParam("id");
        ProjectSession session = registry.get(id);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + id);
            return;
        }
        List<PartDto> out = new ArrayList<>();
        for (Part p : session.libcamProject().getParts()) {
            // A part with no source record gets a null source here, because Map.get returns null
            // for an absent key; output order follows getParts().
            out.add(PartDto.from(p, session.partSources().get(p.getId())));
        }
        ctx.json(out);
    }

    void getPart(Context ctx) {
        // withPart also applies the If-Match check, so a GET that carries a stale If-Match is
        // answered with 409 instead of the part.
        withPart(ctx, (session, part) ->
                ctx.json(PartDto.from(part, session.partSources().get(part.getId()))));
    }

    /* ---------- delete ---------- */

    void deletePart(Context ctx) {
        withPart(ctx, (session, part) -> {
            // src may be null when the part has no source record; DeletePartMutation accepts that.
            PartSource src = session.partSources().get(part.getId());
            session.execute(new DeletePartMutation(part, src, session.partSources()));
            revisionAck(ctx, session);
        });
    }

    /** Removes a part and its source record; inverse adds the part back. */
    private final class DeletePartMutation implements UndoableMutation {
        private final Part part;
        /**
         * Null when the deleted part had no source record; the inverse then restores the part
         * without recreating a record.
         */
        @Nullable private final PartSource source;
        private final Map<java.util.UUID, PartSource> sources;

        DeletePartMutation(Part part, @Nullable PartSource source, Map<java.util.UUID, PartSource> sources) {
            this.part = part;
            this.source = source;
            this.sources = sources;
        }

        @Override public String description() { return "Delete part"; }

        @Override
        public Event applyForward(Project libcamProject) {
            libcamProject.removePart(part);
            sources.remove(part.getId());
            return new PartDeletedEvent(part.getId().toString());
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            // Re-insert at the end; the original slot isn't preserved.
            libcamProject.addPart(part);
            // Skipping the put keeps null values out of the sources map, so an absent record stays
            // absent after undo.
            if (source != null) {
                sources.put(part.getId(), source);
            }
            // Undoing a delete emits the same PartImportedEvent type as an import, so listeners
            // treat the restored part as newly added.
            return new PartImportedEvent(part.getId().toString(), PartDto.from(part, source), PartRequests.pathsOf(part));
        }
    }

    /** Action run by {@link #withPart} on a resolved part. */
    @FunctionalInterface
    private interface PartAction {
        void run(ProjectSession session, Part part);
    }

    /** Resolves a part and runs the action; emits typed errors otherwise. */
    private void withPart(Context ctx, PartAction action) {
        String id = ctx.pathParam("id");
        ProjectSession session = registry.get(id);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + id);
            return;
        }
        String partIdStr = ctx.pathParam("partId");
        UUID partId;
        try {
            // A malformed id such as "abc" is answered with the same 404 as a well-formed but
            // unknown id, not with a 400.
            partId = UUID.fromString(partIdStr);
        } catch (IllegalArgumentException e) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        // This is a linear scan over the project's parts, comparing UUIDs.
        Optional<Part> match = session.libcamProject().getParts().stream()
                .filter(p -> p.getId().equals(partId))
                .findFirst();
        if (match.isEmpty()) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        // The revision is checked only after both project and part resolve, so a 404 always takes
        // priority over a 409.
        RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (!guard.ok()) {
            Map<String, Object> err = errorMap("revision_conflict",
                    "If-Match precondition failed; rebase and retry");
            // current_revision is sent so the client can rebase onto it before retrying.
            err.put("current_revision", guard.currentRevision().value());
            ctx.status(409).json(err);
            return;
        }
        action.run(session, match.get());
    }

    /* ---------- response helpers ---------- */

    private boolean checkRevision(Context ctx, ProjectSession session) {
        // The same 409 body as in withPart; on false the response is already written, and the
        // caller must return without doing anything more.
        RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (guard.ok()) return true;
        Map<String, Object> err = errorMap("revision_conflict",
                "If-Match precondition failed; rebase and retry");
        err.put("current_revision", guard.currentRevision().value());
        ctx.status(409).json(err);
        return false;
    }

    private static void error(Context ctx, int status, String code, String message) {
        // Every error body has the shape {code, message}, plus current_revision for 409 conflicts.
        ctx.status(status).json(errorMap(code, message));
    }

    private static void revisionAck(Context ctx, ProjectSession session) {
        long rev = session.currentRevision().value();
        // The header and the RevisionAck body carry the same value, read once into rev.
        ctx.header("X-Project-Revision", Long.toString(rev));
        ctx.status(200).json(new RevisionAck(rev));
    }

    private static Map<String, Object> errorMap(String code, String message) {
        // LinkedHashMap keeps code before message in the JSON, and current_revision added later by
        // callers lands last.
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        return err;
    }

    /**
     * Reads the request body as a Map, returning {@code null} when the
     * body is missing / blank / not JSON-shaped.
     */
    @Nullable
    private static Map<String, Object> parseBody(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        // The prefix test rejects arrays and scalars, such as "[1]" or "42", before Jackson runs,
        // so the cast to Map is only attempted on object-shaped text.
        if (!trimmed.startsWith("{")) return null;
        try {
            return ctx.bodyAsClass(Map.class);
        } catch (Exception e) {
            // Any parse failure becomes null: importGeneric answers it with 400, and importStep
            // falls back to the default contour mode.
            return null;
        }
    }
}
