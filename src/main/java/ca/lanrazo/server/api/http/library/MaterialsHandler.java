/*
 * Serves the material library over HTTP: six routes dispatch to private handlers that read and
 * write materials through LibraryService and emit a change or delete event after each successful
 * write. Unlike machines, a material is built inline from a required name and an optional
 * category. Create and update both build a whole new Material, so a PUT without a category stores
 * a null category. Error paths render through LibraryHttp and return at once.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.material.MaterialCategory;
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
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Material library endpoints: list, create, get, update, delete and reset to the shipped default.
 */
final class MaterialsHandler {

    private final LibraryService library;
    private final LibraryRefs refs;
    private final Consumer<Event> emit;
    private final LibraryJson.MetaLookup meta;

    MaterialsHandler(LibraryService library, LibraryRefs refs, Consumer<Event> emit) {
        this.library = library;
        this.refs = refs;
        this.emit = emit;
        // Built once from the same LibraryService and shared by every materialJson call in this
        // class.
        this.meta = LibraryMeta.of(library);
    }

    List<Route> routes() {
        return List.of(
            Route.get("/materials", "listMaterials", this::list),
            Route.post("/materials", "createMaterial", this::create),
            Route.get("/materials/{id}", "getMaterial", this::get),
            Route.put("/materials/{id}", "updateMaterial", this::update),
            Route.delete("/materials/{id}", "deleteMaterial", this::delete),
            Route.post("/materials/{id}:reset", "resetMaterial", this::reset));
    }

    private void list(Context ctx) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Rendered in the order listMaterials returns them; an empty library yields an empty JSON
        // array.
        for (Material m : library.listMaterials()) out.add(LibraryJson.materialJson(m, meta));
        ctx.json(out);
    }

    private void create(Context ctx) {
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            // 400 covers only a body that could not be parsed; a parsed body with bad fields gets
            // 422 below.
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        String name = LibraryHttp.optString(body, "name");
        // A missing, non-text or whitespace-only name is rejected before any id is generated or
        // anything is saved.
        if (name == null || name.isBlank()) {
            LibraryHttp.error(ctx, 422, "validation_failed", "name is required");
            return;
        }
        // The category goes through the lenient parseCategory, so an unrecognized category still
        // creates the material, just with a null category.
        Material material = new Material(UUID.randomUUID(), name,
                parseCategory(LibraryHttp.optString(body, "category")));
        library.saveMaterial(material);
        emit.accept(new LibraryItemChangedEvent("material", "created", LibraryJson.materialJson(material, meta)));
        // As with machines, the 204 carries no body; the Location header is how the caller learns
        // the new id.
        ctx.header("Location", "/materials/" + material.id());
        ctx.status(204);
    }

    private void get(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        // A missing or unparsable id and an unknown id both end in the same 404; the id is shown
        // only when one was parsed.
        Material material = id == null ? null : library.getMaterial(id);
        if (material == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such material" + (id == null ? "" : ": " + id));
            return;
        }
        ctx.json(LibraryJson.materialJson(material, meta));
    }

    private void update(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such material");
            return;
        }
        // Existence is checked first, so PUT cannot create a material under an id the client
        // picks.
        if (library.getMaterial(id) == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such material: " + id);
            return;
        }
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        String name = LibraryHttp.optString(body, "name");
        if (name == null || name.isBlank()) {
            LibraryHttp.error(ctx, 422, "validation_failed", "name is required");
            return;
        }
        // The record is replaced whole: name and category both come from the body, and an absent
        // or unknown category becomes null.
        Material updated = new Material(id, name, parseCategory(LibraryHttp.optString(body, "category")));
        library.saveMaterial(updated);
        emit.accept(new LibraryItemChangedEvent("material", "updated", LibraryJson.materialJson(updated, meta)));
        ctx.status(204);
    }

    private void delete(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such material");
            return;
        }
        // Only the text "true", in any case, enables force.
        boolean force = "true".equalsIgnoreCase(ctx.queryParam("force"));
        // The scan runs before the delete; any references without force produce a conflict and
        // nothing is removed.
        List<ReferenceScanner.Reference> references = refs.scan(ReferenceScanner.LibraryKind.MATERIAL, id);
        if (!references.isEmpty() && !force) {
            LibraryRefs.conflict(ctx, references);
            return;
        }
        library.deleteMaterial(id);
        // Material references are handled by breakMaterialReferences, not the project-field
        // variant the machine handler uses.
        if (!references.isEmpty()) refs.breakMaterialReferences(references);
        emit.accept(new LibraryItemDeletedEvent("material", id.toString(), LibraryRefs.referencesWire(references)));
        ctx.status(204);
    }

    private void reset(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such material");
            return;
        }
        // An id that isDefault rejects gets 422 not_a_default rather than 404.
        if (!library.isDefault("material", id)) {
            LibraryHttp.error(ctx, 422, "not_a_default", "material is not a shipped default");
            return;
        }
        library.resetToDefault("material", id);
        // The material is read again after the reset so the event carries the restored values.
        emit.accept(new LibraryItemChangedEvent("material", "updated",
                LibraryJson.materialJson(library.getMaterial(id), meta)));
        ctx.status(204);
    }

    /**
     * Lenient category parse — an unknown value silently maps to {@code null} rather than a 422.
     * Null/blank also yields null.
     */
    private static @Nullable MaterialCategory parseCategory(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // The input is upper-cased with Locale.ROOT before valueOf, so mixed or lower case
            // matches only constants whose names are upper-case.
            return MaterialCategory.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
