/*
 * Serves the machine library over HTTP: routes() maps six paths to private handlers that read or
 * change machines through LibraryService, and every successful write then pushes a change or
 * delete event through the emit consumer. Create and update follow one sequence: parse the id,
 * confirm the target exists (update only), parse the body, build the machine through buildOrError,
 * save, then emit the rendered JSON. Each handler ends with either a JSON body, a 204, or an error
 * rendered by LibraryHttp followed by an immediate return. The MetaLookup built once in the
 * constructor is reused by every render in the class.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.gcode.BaseMachine;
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

/**
 * Machine library endpoints: list, create, get, update, delete and reset to the shipped default.
 * Machines are rendered with {@link LibraryJson#machineJson} and built from request bodies by
 * {@link MachineCodec}.
 */
final class MachinesHandler {

    private final LibraryService library;
    private final LibraryRefs refs;
    private final Consumer<Event> emit;
    private final LibraryJson.MetaLookup meta;

    MachinesHandler(LibraryService library, LibraryRefs refs, Consumer<Event> emit) {
        this.library = library;
        this.refs = refs;
        this.emit = emit;
        // Built once from the same LibraryService and passed to every machineJson call in this
        // class.
        this.meta = LibraryMeta.of(library);
    }

    /**
     * Reset is addressed with a ":reset" suffix on the id segment rather than a sub-path, and each
     * route pairs its handler with an operation name.
     */
    List<Route> routes() {
        return List.of(
            Route.get("/machines", "listMachines", this::list),
            Route.post("/machines", "createMachine", this::create),
            Route.get("/machines/{id}", "getMachine", this::get),
            Route.put("/machines/{id}", "updateMachine", this::update),
            Route.delete("/machines/{id}", "deleteMachine", this::delete),
            Route.post("/machines/{id}:reset", "resetMachine", this::reset));
    }

    private void list(Context ctx) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Machines are rendered in the order listMachines returns them; an empty library yields an
        // empty JSON array, not an error.
        for (BaseMachine m : library.listMachines()) out.add(LibraryJson.machineJson(m, meta));
        ctx.json(out);
    }

    private void create(Context ctx) {
        // A null body means it could not be parsed and is reported as 400, while field-level
        // failures from MachineCodec come back as 422.
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        // The server picks a fresh random UUID and hands it to the codec as the new machine's id.
        BaseMachine machine = buildOrError(ctx, body, UUID.randomUUID());
        if (machine == null) return; // error already rendered
        library.saveMachine(machine);
        // Emitted only after saveMachine returns, so the event describes the stored machine.
        emit.accept(new LibraryItemChangedEvent("machine", "created",
                LibraryJson.machineJson(machine, meta)));
        // Success carries no body; clients learn the saved form from the emitted change event,
        // and the Location header names the new machine so a client can tell its own event.
        ctx.header("Location", "/machines/" + machine.getId());
        ctx.status(204);
    }

    private void get(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        // A missing or unparsable id and an unknown id both reach the same 404; the message
        // includes the id only when one was parsed.
        BaseMachine machine = id == null ? null : library.getMachine(id);
        if (machine == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such machine" + (id == null ? "" : ": " + id));
            return;
        }
        ctx.json(LibraryJson.machineJson(machine, meta));
    }

    private void update(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such machine");
            return;
        }
        // Existence is checked before the body is read, so a PUT to an unknown id gets 404 even
        // with a malformed body, and PUT never creates a machine.
        if (library.getMachine(id) == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such machine: " + id);
            return;
        }
        JsonNode body = LibraryHttp.parseBody(ctx);
        if (body == null) {
            LibraryHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        // The path id is handed to the codec so the rebuilt machine is saved under the id being
        // updated.
        BaseMachine machine = buildOrError(ctx, body, id);
        if (machine == null) return;
        library.saveMachine(machine);
        emit.accept(new LibraryItemChangedEvent("machine", "updated",
                LibraryJson.machineJson(machine, meta)));
        ctx.status(204);
    }

    private void delete(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such machine");
            return;
        }
        // Only the text "true", in any case, enables force; values such as "1" or "yes" count as
        // false.
        boolean force = "true".equalsIgnoreCase(ctx.queryParam("force"));
        // References are scanned before anything is deleted; if any are found and force is off,
        // the request stops with a conflict and the machine stays.
        List<ReferenceScanner.Reference> references = refs.scan(ReferenceScanner.LibraryKind.MACHINE, id);
        if (!references.isEmpty() && !force) {
            LibraryRefs.conflict(ctx, references);
            return;
        }
        library.deleteMachine(id);
        // Non-empty references here means force was set; the same scan result goes both to
        // breakProjectFieldReferences and into the delete event.
        if (!references.isEmpty()) refs.breakProjectFieldReferences(references, "machine");
        emit.accept(new LibraryItemDeletedEvent("machine", id.toString(), LibraryRefs.referencesWire(references)));
        ctx.status(204);
    }

    private void reset(Context ctx) {
        UUID id = LibraryHttp.parseUuid(ctx);
        if (id == null) {
            LibraryHttp.error(ctx, 404, "not_found", "no such machine");
            return;
        }
        // An id that isDefault rejects gets 422 not_a_default rather than 404.
        if (!library.isDefault("machine", id)) {
            LibraryHttp.error(ctx, 422, "not_a_default", "machine is not a shipped default");
            return;
        }
        library.resetToDefault("machine", id);
        // The machine is read again after resetToDefault so the event carries the restored values,
        // not those stored before.
        emit.accept(new LibraryItemChangedEvent("machine", "updated",
                LibraryJson.machineJson(library.getMachine(id), meta)));
        ctx.status(204);
    }

    /** Builds a machine via {@link MachineCodec}, rendering a 422 on failure and returning null. */
    private @Nullable BaseMachine buildOrError(Context ctx, JsonNode body, UUID id) {
        // The codec result holds either an error message or a machine; the error is checked first,
        // so a non-null error always wins.
        MachineCodec.Built built = MachineCodec.build(body, id);
        if (built.error() != null) {
            LibraryHttp.error(ctx, 422, "validation_failed", built.error());
            return null;
        }
        return built.machine();
    }
}
