/*
 * Serves the library's tool endpoints over HTTP with the same shape as the preset endpoints: list,
 * create, get, replace, delete and reset against LibraryService. Bodies for create and update go
 * through ToolCodec.build via buildOrError and then through save. Only a successful save emits a
 * LibraryItemChangedEvent through the emit consumer. Each failure writes its error through
 * LibraryHttp.error and returns early. Delete refuses while ReferenceScanner finds references to
 * the tool unless force=true is given.
 */
package ca.lanrazo.server.api.http.library;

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

final class ToolsHandler {

    private final LibraryService library;
    private final LibraryRefs refs;
    private final Consumer<Event> emit;
    /**
     * Built once in the constructor and shared by every toolJson call, so responses and events
     * render tools the same way.
     */
    private final LibraryJson.MetaLookup meta;

    ToolsHandler(LibraryService library, LibraryRefs refs, Consumer<Event> emit) {
        this.library = library;
        this.refs = refs;
        this.emit = emit;
        this.meta = LibraryMeta.of(library);
    }

    List<Route> routes() {
        return List.of(
                Route.get("/tools", "listTools", this::list),
                Route.post("/tools", "createTool", this::create),
                Route.get("/tools/{id}", "getTool", this::get),
                Route.put("/tools/{id}", "updateTool", this::update),
                Route.delete("/tools/{id}", "deleteTool", this::delete),
                Route.post("/tools/{id}:reset", "resetTool", this::reset));
    }

    /**
     * Returns every library tool, unfiltered, in listTools order.
     */
    private void list(Context ctx) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Tool t : library.listTools()) {
            out.add(LibraryJson.toolJson(t, meta));
        }
        ctx.json(out);
    }

    /**
     * The id is made here with UUID.randomUUID() and reaches the client only in the Location
     * header; the reply is 204 with no body.
     */
    private void create(Context ctx) {
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        Tool tool = buildOrError(ctx, body, UUID.randomUUID());
        if (tool == null) return;
        // The event follows a successful saveTool only, so a tool the library rejects is never
        // announced.
        if (!save(ctx, tool)) return;
        emit.accept(new LibraryItemChangedEvent("tool", "created", LibraryJson.toolJson(tool, meta)));
        ctx.header("Location", "/tools/" + tool.getId());
        ctx.status(204);
    }

    private void get(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        Tool tool = id == null ? null : library.getTool(id);
        if (tool == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such tool" + (id == null ? "" : ": " + id));
            return;
        }
        ctx.json(LibraryJson.toolJson(tool, meta));
    }

    /**
     * Existence is checked before the body is parsed, so an unknown id gives 404 even with an
     * invalid body. The stored tool is replaced by one built from the body alone under the same
     * id.
     */
    private void update(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such tool");
            return;
        }
        if (library.getTool(id) == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such tool: " + id);
            return;
        }
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        Tool tool = buildOrError(ctx, body, id);
        if (tool == null) return;
        if (!save(ctx, tool)) return;
        emit.accept(new LibraryItemChangedEvent("tool", "updated", LibraryJson.toolJson(tool, meta)));
        ctx.status(204);
    }

    /**
     * Without force=true (in any letter case), any reference to the tool leads to a conflict
     * response and nothing is removed. With force, the tool is deleted and breakPresetReferences
     * is then called on the references found for it. The deleted event lists those references in
     * wire form.
     */
    private void delete(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such tool");
            return;
        }
        boolean force = "true".equalsIgnoreCase(ctx.queryParam("force"));
        List<ReferenceScanner.Reference> references = refs.scan(ReferenceScanner.LibraryKind.TOOL, id);
        if (!references.isEmpty() && !force) {
            LibraryRefs.conflict(ctx, references);
            return;
        }
        // A well-formed id is not checked for existence first; it goes straight to deleteTool.
        library.deleteTool(id);
        if (!references.isEmpty()) {
            refs.breakPresetReferences(references);
        }
        emit.accept(new LibraryItemDeletedEvent("tool", id.toString(), LibraryRefs.referencesWire(references)));
        ctx.status(204);
    }

    /**
     * Only tools that isDefault reports as shipped defaults can be reset; others get 422
     * not_a_default.
     */
    private void reset(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such tool");
            return;
        }
        if (!library.isDefault("tool", id)) {
            LibraryHttp.error(ctx, 422, "not_a_default", "tool is not a shipped default");
            return;
        }
        library.resetToDefault("tool", id);
        // The payload is read back with getTool after resetToDefault, so the event shows the
        // restored tool.
        emit.accept(new LibraryItemChangedEvent("tool", "updated", LibraryJson.toolJson(library.getTool(id), meta)));
        ctx.status(204);
    }

    /**
     * Adapts ToolCodec's Built. A non-null error becomes a 422 and null is returned; otherwise the
     * tool is returned, which Built then guarantees is non-null.
     */
    private @Nullable Tool buildOrError(Context ctx, JsonNode body, UUID id) {
        ToolCodec.Built built = ToolCodec.build(body, id);
        if (built.error() != null) {
            LibraryHttp.error(ctx, 422, "validation_failed", built.error());
            return null;
        }
        return built.tool();
    }

    /**
     * Only an IllegalArgumentException from saveTool becomes a 422 carrying its message; other
     * exceptions propagate. A false result means the response is already written.
     */
    private boolean save(Context ctx, Tool tool) {
        try {
            library.saveTool(tool);
            return true;
        } catch (IllegalArgumentException e) {
            LibraryHttp.error(ctx, 422, "validation_failed", e.getMessage());
            return false;
        }
    }
}
