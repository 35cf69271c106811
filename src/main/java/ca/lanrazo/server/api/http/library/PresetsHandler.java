/*
 * Serves the library's tool-preset endpoints over HTTP: listing, reading, creating, replacing,
 * deleting and resetting presets held by LibraryService. Create and update share one path.
 * parsePreset turns the JSON body into a fresh BaseToolPreset, save stores it, and only after a
 * successful save is a LibraryItemChangedEvent passed to the emit consumer. Each failure writes
 * its response through LibraryHttp.error and returns early, so a rejected request emits no event.
 * Delete consults LibraryRefs first and refuses while references exist unless force=true is given.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ReferenceScanner;
import ca.lanrazo.server.core.events.library.LibraryItemChangedEvent;
import ca.lanrazo.server.core.events.library.LibraryItemDeletedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

final class PresetsHandler {

    private final LibraryService library;
    private final LibraryRefs refs;
    private final Consumer<Event> emit;
    /**
     * Built once from the library in the constructor and handed to every presetJson call, so all
     * responses and events from this handler render presets with the same lookup.
     */
    private final LibraryJson.MetaLookup meta;

    PresetsHandler(LibraryService library, LibraryRefs refs, Consumer<Event> emit) {
        this.library = library;
        this.refs = refs;
        this.emit = emit;
        this.meta = LibraryMeta.of(library);
    }

    /**
     * Six routes over one collection; reset is addressed by the literal ':reset' suffix on the
     * item path rather than by its own collection.
     */
    List<Route> routes() {
        return List.of(
                Route.get("/tool_presets", "listToolPresets", this::list),
                Route.post("/tool_presets", "createToolPreset", this::create),
                Route.get("/tool_presets/{id}", "getToolPreset", this::get),
                Route.put("/tool_presets/{id}", "updateToolPreset", this::update),
                Route.delete("/tool_presets/{id}", "deleteToolPreset", this::delete),
                Route.post("/tool_presets/{id}:reset", "resetToolPreset", this::reset));
    }

    /**
     * Without tool_id, walks every tool in listTools order and gathers that tool's presets, so the
     * output is grouped by tool. With tool_id, only that tool's presets are returned. A
     * well-formed UUID naming no tool is not turned into a 404; the reply is whatever
     * listPresetsForTool gives for it.
     */
    private void list(Context ctx) {
        String toolIdStr = ctx.queryParam("tool_id");
        List<Map<String, Object>> out = new ArrayList<>();
        if (toolIdStr == null) {
            for (Tool t : library.listTools()) {
                for (BaseToolPreset p : library.listPresetsForTool(t.getId())) {
                    out.add(LibraryJson.presetJson(p, meta));
                }
            }
        } else {
            UUID toolId;
            try {
                toolId = UUID.fromString(toolIdStr);
            } catch (IllegalArgumentException e) {
                // A malformed filter gets 422, the same status used for bad body fields, not 400.
                LibraryHttp.error(ctx, 422, "validation_failed", "tool_id must be a valid UUID");
                return;
            }
            for (BaseToolPreset p : library.listPresetsForTool(toolId)) {
                out.add(LibraryJson.presetJson(p, meta));
            }
        }
        ctx.json(out);
    }

    /**
     * The id comes from UUID.randomUUID() here and reaches the client only through the Location
     * header, since the reply is 204 with no body.
     */
    private void create(Context ctx) {
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        BaseToolPreset p = parsePreset(ctx, body, UUID.randomUUID());
        if (p == null) return;
        // The event is emitted only after savePreset succeeds, so listeners never see a preset
        // that was rejected.
        if (!save(ctx, p)) return;
        emit.accept(new LibraryItemChangedEvent("tool_preset", "created", LibraryJson.presetJson(p, meta)));
        ctx.header("Location", "/tool_presets/" + p.getId());
        ctx.status(204);
    }

    private void get(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        BaseToolPreset p = id == null ? null : library.getPreset(id);
        if (p == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such preset" + (id == null ? "" : ": " + id));
            return;
        }
        ctx.json(LibraryJson.presetJson(p, meta));
    }

    /**
     * Existence is checked before the body is parsed, so an unknown id gives 404 even when the
     * body is also invalid. The stored preset is replaced by one built from the body alone under
     * the same id; the stored copy is read only to confirm it exists.
     */
    private void update(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such preset");
            return;
        }
        if (library.getPreset(id) == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such preset: " + id);
            return;
        }
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        BaseToolPreset p = parsePreset(ctx, body, id);
        if (p == null) return;
        if (!save(ctx, p)) return;
        emit.accept(new LibraryItemChangedEvent("tool_preset", "updated", LibraryJson.presetJson(p, meta)));
        ctx.status(204);
    }

    /**
     * Without force=true, any reference to the preset sends the request to LibraryRefs.conflict
     * and nothing is deleted. With force, the preset is deleted first and the found references are
     * then passed to breakPresetReferences. The deleted event carries those references in wire
     * form.
     */
    private void delete(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such preset");
            return;
        }
        // Compared case-insensitively; any other value, including a missing parameter, means no
        // force.
        boolean force = "true".equalsIgnoreCase(ctx.queryParam("force"));
        List<ReferenceScanner.Reference> references = refs.scan(ReferenceScanner.LibraryKind.TOOL_PRESET, id);
        if (!references.isEmpty() && !force) {
            LibraryRefs.conflict(ctx, references);
            return;
        }
        // A well-formed id is not checked for existence before this call; it goes straight to
        // deletePreset.
        library.deletePreset(id);
        if (!references.isEmpty()) {
            refs.breakPresetReferences(references);
        }
        emit.accept(new LibraryItemDeletedEvent("tool_preset", id.toString(),
                LibraryRefs.referencesWire(references)));
        ctx.status(204);
    }

    /**
     * Only ids that isDefault reports as shipped defaults can be reset; all others get 422
     * not_a_default.
     */
    private void reset(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such preset");
            return;
        }
        if (!library.isDefault("preset", id)) {
            LibraryHttp.error(ctx, 422, "not_a_default", "preset is not a shipped default");
            return;
        }
        library.resetToDefault("preset", id);
        // The payload is read back with getPreset after resetToDefault, so the event shows the
        // restored values.
        emit.accept(new LibraryItemChangedEvent("tool_preset", "updated",
                LibraryJson.presetJson(library.getPreset(id), meta)));
        ctx.status(204);
    }

    /**
     * Returns null after the error response has been written, so callers need only return. The
     * name and tool_id fields are both required, and material is passed through as read. tool_id
     * is checked only for UUID syntax here; whether it names an existing tool is not checked in
     * this method.
     */
    private @Nullable BaseToolPreset parsePreset(Context ctx, JsonNode body, UUID id) {
        String name = LibraryHttp.optString(body, "name");
        String toolIdStr = LibraryHttp.optString(body, "tool_id");
        if (name == null || toolIdStr == null) {
            LibraryHttp.error(ctx, 422, "validation_failed", "name and tool_id are required");
            return null;
        }
        UUID toolId;
        try {
            toolId = UUID.fromString(toolIdStr);
        } catch (IllegalArgumentException e) {
            LibraryHttp.error(ctx, 422, "validation_failed", "tool_id must be a valid UUID");
            return null;
        }
        BaseToolPreset p = new BaseToolPreset(id, name, toolId, LibraryHttp.optString(body, "material"));
        String err = PresetWriteMapper.applyWritableFields(p, body);
        // A non-null result from applyWritableFields is a validation message and turns the whole
        // request into a 422.
        if (err != null) {
            LibraryHttp.error(ctx, 422, "validation_failed", err);
            return null;
        }
        return p;
    }

    /**
     * Only an IllegalArgumentException from savePreset becomes a 422 carrying its message; other
     * exceptions propagate. A false result means the response is already written, so callers stop
     * before emitting an event.
     */
    private boolean save(Context ctx, BaseToolPreset p) {
        try {
            library.savePreset(p);
            return true;
        } catch (IllegalArgumentException e) {
            LibraryHttp.error(ctx, 422, "validation_failed", e.getMessage());
            return false;
        }
    }
}
