package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PartModifier;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.PartModifiers;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.part.PartModifiersChangedEvent;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Part-modifier HTTP handler. A part's modifiers form an ordered decorator stack over its base
 * part; these routes push, edit (by index), and remove ONE layer of that stack through optimistic
 * locking + an undoable mutation. Each layer is applied in push order (first pushed = innermost).
 *
 * <p>It replaces the part's engine {@link Part} in the project pool — preserving the id — by
 * removing the current wrapped part and re-adding the rebuilt chain. Undo/redo reuse the
 * mutation's captured old/new parts. Bodies are flat {@link PartModifierDto} shapes (a
 * {@code type} discriminator plus only that layer's own fields — see {@link PartRequests}). Every
 * edit answers with the new revision ({@code {revision}} + {@code X-Project-Revision}).
 */
public final class PartModifierHandler {

    private final ProjectRegistry registry;

    public PartModifierHandler(final ProjectRegistry registry) {
        this.registry = registry;
    }

    /** Registers the part-modifier routes onto the supplied Javalin config. */
    public void register(final JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /** The part-modifier {@link Route} table. */
    public java.util.List<Route> routes() {
        return java.util.List.of(
                Route.post("/projects/{id}/parts/{partId}/modifiers", "pushPartModifier", this::pushModifier),
                Route.patch("/projects/{id}/parts/{partId}/modifiers/{index}", "updatePartModifier", this::updateModifier),
                Route.delete("/projects/{id}/parts/{partId}/modifiers/{index}", "removePartModifier", this::removeModifier));
    }

    /** {@code POST} — append a new modifier layer on top of the stack. */
    void pushModifier(final Context ctx) {
        withPart(ctx, (session, part) -> {
            final PartModifierDto spec = parseModifier(ctx);
            if (spec == null) {
                return;
            }
            // layersOf returns a fresh list, so adding to it does not touch the part. The new spec
            // goes last, which makes it the outermost layer.
            final List<PartModifierDto> layers = PartRequests.layersOf(part);
            layers.add(spec);
            session.execute(new SetModifiersMutation(part.getId(), layers));
            revisionAck(ctx, session);
        });
    }

    /** {@code PATCH} — replace the modifier layer at {@code {index}} (0 = bottom/innermost). */
    void updateModifier(final Context ctx) {
        withPart(ctx, (session, part) -> {
            final List<PartModifierDto> layers = PartRequests.layersOf(part);
            // The index is validated before the body is parsed, so an out-of-range index answers
            // 404 even when the body is also bad.
            final int index = layerIndex(ctx, layers.size());
            if (index < 0) {
                return;
            }
            final PartModifierDto spec = parseModifier(ctx);
            if (spec == null) {
                return;
            }
            layers.set(index, spec);
            session.execute(new SetModifiersMutation(part.getId(), layers));
            revisionAck(ctx, session);
        });
    }

    /** {@code DELETE} — remove the modifier layer at {@code {index}}. */
    void removeModifier(final Context ctx) {
        withPart(ctx, (session, part) -> {
            final List<PartModifierDto> layers = PartRequests.layersOf(part);
            final int index = layerIndex(ctx, layers.size());
            if (index < 0) {
                return;
            }
            // Removing the last layer leaves an empty spec list, and the rebuild then restores the
            // bare base part.
            layers.remove(index);
            session.execute(new SetModifiersMutation(part.getId(), layers));
            revisionAck(ctx, session);
        });
    }

    // ---- validation (project / part / revision / request body) ----

    @FunctionalInterface
    private interface PartAction {
        void run(ProjectSession session, Part part);
    }

    /** Resolves project + part, applies optimistic locking, and invokes {@code action}. */
    private void withPart(final Context ctx, final PartAction action) {
        final String projectId = ctx.pathParam("id");
        final ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        final String partIdStr = ctx.pathParam("partId");
        final UUID partId;
        try {
            // A malformed part id answers 404, the same as an unknown id, not 400.
            partId = UUID.fromString(partIdStr);
        } catch (final IllegalArgumentException e) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        final Optional<Part> match = session.libcamProject().getParts().stream()
                .filter(p -> p.getId().equals(partId))
                .findFirst();
        if (match.isEmpty()) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        // The revision is checked before any body parsing. A stale If-Match therefore answers 409
        // even when the body is invalid.
        final RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (!guard.ok()) {
            final Map<String, Object> err = errorMap("revision_conflict",
                    "If-Match precondition failed; rebase and retry");
            err.put("current_revision", guard.currentRevision().value());
            ctx.status(409).json(err);
            return;
        }
        // The action runs only after the project, part and revision checks have all passed.
        action.run(session, match.get());
    }

    private static void error(final Context ctx, final int status, final String code, final String message) {
        ctx.status(status).json(errorMap(code, message));
    }

    /** Responds with the post-mutation envelope ({@code {revision}}) + {@code X-Project-Revision}. */
    private static void revisionAck(final Context ctx, final ProjectSession session) {
        // Read after execute, so this is the revision produced by the mutation.
        final long revision = session.currentRevision().value();
        ctx.header("X-Project-Revision", Long.toString(revision));
        ctx.status(200).json(new RevisionAck(revision));
    }

    /** The parsed layer index or, on failure, -1 with an error already written to the context. */
    private static int layerIndex(final Context ctx, final int size) {
        final PartRequests.LayerIndex resolved = PartRequests.resolveLayerIndex(ctx.pathParam("index"), size);
        if (resolved.error() != null) {
            error(ctx, 404, "not_found", resolved.error());
            // -1 is a sentinel meaning the 404 is already written. Callers must return without
            // mutating.
            return -1;
        }
        return resolved.index();
    }

    /** The parsed-and-validated body layer, or null with an error already written to the context. */
    @Nullable
    private static PartModifierDto parseModifier(final Context ctx) {
        final Map<String, Object> body = parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return null;
        }
        final PartRequests.ParsedModifier parsed = PartRequests.parseModifier(body);
        if (parsed.error() != null) {
            error(ctx, 422, "validation_failed", parsed.error());
            return null;
        }
        return parsed.spec();
    }

    private static Map<String, Object> errorMap(final String code, final String message) {
        final Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        return err;
    }

    @Nullable
    private static Map<String, Object> parseBody(final Context ctx) {
        final String raw = ctx.body();
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Object-rooted JSON only.
        final String trimmed = raw.trim();
        // Only object-rooted JSON is accepted. Arrays, scalars and other non-object bodies return
        // null and answer 400.
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            return ctx.bodyAsClass(Map.class);
        } catch (final Exception e) {
            return null;
        }
    }

    // ---- the one undoable mutation ----

    /**
     * Sets a part's modifier stack to {@code specs} (bottom layer first), capturing the old and new
     * composed parts on the first apply so a redo re-applies the same new part. The edit rebuilds
     * the composite from the {@linkplain PartModifiers#baseOf base} so it works uniformly whether
     * the stack already has modifiers or is being created on a bare part for the first time.
     */
    private static final class SetModifiersMutation implements UndoableMutation {

        private final UUID partId;
        private final List<PartModifierDto> specs;
        @Nullable
        private Part oldPart;
        @Nullable
        private Part newPart;
        private boolean captured;

        SetModifiersMutation(final UUID partId, final List<PartModifierDto> specs) {
            this.partId = partId;
            // Copying detaches the mutation from the handler's list, so later edits to that list
            // cannot change what undo or redo applies.
            this.specs = List.copyOf(specs);
        }

        @Override
        public String description() {
            return "Set part modifiers";
        }

        @Override
        public Event applyForward(final Project libcamProject) {
            // The chain is built once. Redo reinstates the same Part object instead of composing a
            // new chain with new listeners.
            if (!captured) {
                oldPart = findPart(libcamProject, partId);
                // Rebuilding from the base works the same whether the old part is bare or already
                // wrapped.
                Part rebuilt = PartModifiers.baseOf(oldPart);
                for (final PartModifierDto spec : specs) {
                    rebuilt = spec.applyTo(rebuilt);
                }
                newPart = rebuilt;
                captured = true;
            }
            // The remove comes before the add, so the pool never holds the old and new chains at
            // once.
            libcamProject.removePart(oldPart);
            libcamProject.addPart(newPart);
            // Runs on every apply and undo because each rebuild re-registered the base's listener
            // with the newest chain.
            rewire(newPart);
            return modifiersEvent(newPart);
        }

        @Override
        public Event applyInverse(final Project libcamProject) {
            libcamProject.removePart(newPart);
            libcamProject.addPart(oldPart);
            rewire(oldPart);
            return modifiersEvent(oldPart);
        }

        /**
         * Points the shared base part's change listener back at the bottom modifier of {@code top}.
         * Every rebuild registers the base with its own new chain, so a chain put back by undo or
         * redo would otherwise keep serving stale paths after a path of the base is changed.
         */
        private static void rewire(final Part top) {
            Part p = top;
            // Stops at the modifier whose base is not itself a modifier, which is the bottom
            // layer. A bare part has no modifier, so its listener is left as it is.
            while (p instanceof PartModifier pm && pm.getBase() instanceof PartModifier inner) {
                p = inner;
            }
            if (p instanceof PartModifier bottom) {
                // Re-setting the same enabled flag only drops the cached paths and notifies upward.
                bottom.getBase().setChangeListener(() -> bottom.setEnabled(bottom.isEnabled()));
            }
        }

        private static Part findPart(final Project project, final UUID id) {
            return project.getParts().stream()
                    .filter(p -> p.getId().equals(id))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("part vanished mid-mutation: " + id));
        }

        private static Event modifiersEvent(final Part part) {
            return new PartModifiersChangedEvent(part.getId().toString(), PartDto.from(part, null), PartRequests.pathsOf(part));
        }
    }
}
