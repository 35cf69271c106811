package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.ws.EventSocket;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.ReferenceScanner;
import ca.lanrazo.server.core.events.operation.OperationToolPresetChangedEvent;
import ca.lanrazo.server.core.events.project.ProjectSetupChangedEvent;

import io.javalin.http.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Cross-cutting referential-integrity collaborator for the library handlers —
 * holds the {@link ReferenceScanner} plus the cascade-break helpers the four
 * per-entity handlers call when an entity is deleted. Wraps the open-project
 * registry, the /ws event socket, and the library for the scanner's material
 * resolver.
 *
 * <p>Package-private — only {@link LibraryHandler} and the four per-entity
 * handlers reach in.
 */
final class LibraryRefs {

    @Nullable private final ProjectRegistry registry;
    @Nullable private final EventSocket events;
    @Nullable private final ReferenceScanner scanner;

    LibraryRefs(@Nullable ProjectRegistry registry, @Nullable EventSocket events,
                 LibraryService library) {
        this.registry = registry;
        this.events = events;
        // With no registry there is no scanner, so scan() finds no references and deletes are
        // never blocked.
        this.scanner = registry == null
                ? null
                : new ReferenceScanner(registry)
                        .withMaterialResolver(id ->
                                java.util.Optional.ofNullable(library.getMaterial(id)));
    }

    List<ReferenceScanner.Reference> scan(ReferenceScanner.LibraryKind kind, UUID id) {
        return scanner == null ? List.of() : scanner.scan(kind, id);
    }

    /** Emit a 409 {@code referential_conflict} envelope listing every reference. */
    static void conflict(Context ctx, List<ReferenceScanner.Reference> refs) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "referential_conflict");
        err.put("message",
                "library entity is referenced by one or more open projects");
        err.put("references", referencesWire(refs));
        ctx.status(409).json(err);
    }

    static List<Object> referencesWire(List<ReferenceScanner.Reference> refs) {
        List<Object> wire = new ArrayList<>();
        for (ReferenceScanner.Reference r : refs) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("project_id", r.projectId());
            w.put("kind", r.kind());
            w.put("id", r.objectId());
            wire.add(w);
        }
        return wire;
    }

    /**
     * Clear the tool preset id of every operation referenced by the scanner.
     * Emits {@code operation.tool_preset_changed} for each affected operation
     * so /ws subscribers see the cascade. Skips projects that are not
     * currently open and operations that can no longer be found.
     */
    void breakPresetReferences(List<ReferenceScanner.Reference> refs) {
        // Both the registry and the socket are needed; if either is absent, no cascade runs and
        // the references are left in place.
        if (registry == null || events == null) return;
        for (ReferenceScanner.Reference ref : refs) {
            // Only operation preset references are cleared; any other reference kind in the list
            // is ignored.
            if (!"operation_tool_preset".equals(ref.kind())) continue;
            ProjectSession session = registry.get(ref.projectId());
            if (session == null) continue;
            UUID opId;
            try {
                opId = UUID.fromString(ref.objectId());
            } catch (IllegalArgumentException e) {
                continue;
            }
            Operation op = findOperation(session.libcamProject().getRootGroup(), opId);
            if (op == null) continue;
            // The old id is read before the project is changed, so the event can report what was
            // removed.
            String oldPresetId = op.getToolPresetId() == null
                    ? null
                    : op.getToolPresetId().toString();
            // The change runs inside session.run, which receives the returned event.
            session.run(project -> {
                // Reflectively clear toolPresetId on the matching op.
                applyNullToolPreset(op);
                return new OperationToolPresetChangedEvent(
                        opId.toString(), oldPresetId,
                        /* validationError */ true);
            });
        }
    }

    /**
     * Clear {@code material} on every project carrying the deleted library
     * Material. Emits {@code project.setup_changed} with {@code {material:null}}
     * for each affected project.
     */
    void breakMaterialReferences(List<ReferenceScanner.Reference> refs) {
        breakProjectFieldReferences(refs, "material");
    }

    /** Clear the machine or material field on every referenced open project and emit {@code project.setup_changed}. */
    void breakProjectFieldReferences(List<ReferenceScanner.Reference> refs,
                                      String fieldName) {
        if (registry == null || events == null) return;
        // Machine is sent under machine_id; every other field name is sent under material.
        String wireKey = "machine".equals(fieldName) ? "machine_id" : "material";
        for (ReferenceScanner.Reference ref : refs) {
            ProjectSession session = registry.get(ref.projectId());
            if (session == null) continue;
            session.run(project -> {
                // A field name other than machine or material changes nothing, but an event is
                // still sent.
                if ("machine".equals(fieldName)) applyNullMachine(project);
                else if ("material".equals(fieldName)) project.setMaterial(null);
                Map<String, Object> changed = new LinkedHashMap<>();
                changed.put(wireKey, null);
                return new ProjectSetupChangedEvent(changed);
            });
        }
    }

    @Nullable
    private static Operation findOperation(ca.lanrazo.cam.operation.OperationGroup walk, UUID id) {
        // Depth-first search through nested groups; the first match by id wins.
        for (Operation child : walk.getChildren()) {
            if (child.getId().equals(id)) return child;
            if (child instanceof ca.lanrazo.cam.operation.OperationGroup g) {
                Operation nested = findOperation(g, id);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private static void applyNullToolPreset(Operation op) {
        try {
            java.lang.reflect.Method setter =
                    op.getClass().getMethod("setToolPresetId", UUID.class);
            setter.invoke(op, (UUID) null);
        } catch (ReflectiveOperationException ignored) {
            // Setter unavailable — silently skip.
        }
    }

    /** Clear the project's machine reflectively; skipped when the setter is unavailable. */
    private static void applyNullMachine(Project project) {
        try {
            java.lang.reflect.Method setter =
                    project.getClass().getMethod("setMachine", Machine.class);
            setter.invoke(project, (Machine) null);
        } catch (ReflectiveOperationException ignored) {
            // Setter unavailable — silently skip.
        }
    }

}
