/*
 * Creates, batch-creates, lists, reads and deletes operations in a project's group tree. Each
 * route first obtains the project session through the shared support. Writes go through
 * session.execute with an add or delete mutation whose forward and inverse steps change the tree
 * and return the matching created or deleted event, followed by a revision acknowledgement. Reads
 * serve DTOs from the session's projection cache, keyed by the operation id string, and request
 * bodies are turned into operations by OperationBuilder against the current root group.
 */
package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.http.ToolPoolMaintenance;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.OperationProjectionCache;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.operation.OperationCreatedEvent;
import ca.lanrazo.server.core.events.operation.OperationDeletedEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Operation CRUD handler — create, batch-create, list, read, delete.
 */
final class OperationsCrudHandler {

    /**
     * One mapper shared by all requests, handed to OperationBuilder when it converts JSON bodies.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private final OperationSupport support;
    private final OperationCatalog catalog;
    /**
     * May be null; it is only passed on to ToolPoolMaintenance when an added op's tool preset is
     * ensured in the project.
     */
    @Nullable
    private final LibraryService library;

    OperationsCrudHandler(OperationSupport support, OperationCatalog catalog, @Nullable LibraryService library) {
        this.support = support;
        this.catalog = catalog;
        this.library = library;
    }

    List<Route> routes() {
        return List.of(
                Route.post("/projects/{id}/operations", "createOperation", this::create),
                Route.post("/projects/{id}/operations:batch", "createOperationsBatch", this::createBatch),
                Route.get("/projects/{id}/operations", "listOperations", this::list),
                Route.get("/projects/{id}/operations/{opId}", "getOperation", this::get),
                Route.delete("/projects/{id}/operations/{opId}", "deleteOperation", this::delete)
        );
    }

    private void create(Context ctx) {
        ProjectSession session = support.requireProject(ctx);
        // A null session means requireProject found no usable project for this request, so the
        // handler stops here.
        if (session == null) return;
        JsonNode body = OperationHttp.parseBody(ctx);
        // A body that cannot be read as JSON is a 400, while a parsed body that fails validation
        // later is a 422.
        if (body == null) {
            OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        OperationBuilder.Built built = builtOrError(ctx, session, body);
        if (built == null) return;
        session.execute(new AddOperationMutation(built.op(), built.parent(), built.type()));
        OperationSupport.revisionAck(ctx, session);
    }

    private void createBatch(Context ctx) {
        ProjectSession session = support.requireProject(ctx);
        if (session == null) return;
        JsonNode body = OperationHttp.parseBody(ctx);
        if (body == null) {
            OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        // A missing or non-array operations field is rejected before any entry is built; an empty
        // array passes, executes nothing and still acknowledges the revision.
        JsonNode ops = body.get("operations");
        if (ops == null || !ops.isArray()) {
            OperationHttp.error(ctx, 422, "validation_failed", "operations must be an array");
            return;
        }
        // All-or-nothing: build every op before mutating anything so a single
        // bad entry doesn't leave the project half-updated.
        List<OperationBuilder.Built> builts = new ArrayList<>();
        for (JsonNode item : ops) {
            if (!item.isObject()) {
                OperationHttp.error(ctx, 422, "validation_failed", "each operations[] item must be an object");
                return;
            }
            // The first entry that fails to build ends the request with its error, and entries
            // built before it are discarded because nothing has been executed yet.
            OperationBuilder.Built built = builtOrError(ctx, session, item);
            if (built == null) return;
            builts.add(built);
        }
        // Each entry is executed as its own mutation, in array order.
        for (OperationBuilder.Built built : builts) {
            session.execute(new AddOperationMutation(built.op(), built.parent(), built.type()));
        }
        OperationSupport.revisionAck(ctx, session);
    }

    @Nullable
    private OperationBuilder.Built builtOrError(Context ctx, ProjectSession session, JsonNode body) {
        // Every build resolves against the root group as it stands now; in a batch no mutation has
        // run yet, so all entries see the same tree.
        OperationGroup root = session.libcamProject().getRootGroup();
        OperationBuilder.BuildResult result = OperationBuilder.buildOne(catalog, JSON, root, body);
        // A non-null error means the build failed: any attached capture is recorded on the context
        // before the 422 is written, and null tells the caller to stop.
        if (result.error() != null) {
            if (result.capture() != null) {
                HttpCaptures.capture(ctx, result.capture());
            }
            OperationHttp.error(ctx, 422, "validation_failed", result.error());
            return null;
        }
        return result.built();
    }

    private void list(Context ctx) {
        ProjectSession session = support.requireProject(ctx);
        if (session == null) return;
        List<OperationDto> out = session.read(() -> {
            Project project = session.libcamProject();
            List<OperationDto> acc = new ArrayList<>();
            collect(project.getRootGroup(), project.getRootGroup(), project, session.operationCache(), acc);
            return acc;
        });
        ctx.json(out);
    }

    /**
     * Pre-order walk that emits each group before its children, each paired with the group
     * directly containing it; for root [A, G[B]] the output is A (parent root), G (parent root), B
     * (parent G). At both call sites the two group arguments are the same group.
     */
    private void collect(OperationGroup currentParent, OperationGroup walk, Project project,
                         OperationProjectionCache cache, List<OperationDto> out) {
        for (Operation child : walk.getChildren()) {
            if (child instanceof OperationGroup g) {
                // Groups are labelled with the fixed discriminator group instead of asking the
                // catalog, and a cached DTO for the id is reused when present.
                out.add(cache.computeIfAbsent(
                        g.getId().toString(),
                        () -> OperationDto.from("group", g, currentParent, project)));
                collect(g, g, project, cache, out);
                continue;
            }
            out.add(cache.computeIfAbsent(
                    child.getId().toString(),
                    () -> OperationDto.from(catalog.discriminatorFor(child), child, currentParent, project)));
        }
    }

    private void get(Context ctx) {
        // withOperation supplies the session, the op and its direct parent group; the DTO comes
        // from the same id-keyed cache the list route fills.
        support.withOperation(ctx, (session, parent, op) ->
                ctx.json(session.read(() -> session.operationCache().computeIfAbsent(
                        op.getId().toString(),
                        () -> OperationDto.from(
                                catalog.discriminatorFor(op), op, parent, session.libcamProject())))));
    }

    private void delete(Context ctx) {
        support.withOperation(ctx, (session, parent, op) -> {
            // The discriminator is looked up now and kept in the mutation so its inverse can
            // rebuild the DTO for the created event.
            session.execute(new DeleteOperationMutation(op, parent, catalog.discriminatorFor(op)));
            OperationSupport.revisionAck(ctx, session);
        });
    }

    /** Mutation: append {@link #op} to {@link #parent}. Inverse removes it. */
    private final class AddOperationMutation implements UndoableMutation {
        private final Operation op;
        private final OperationGroup parent;
        /**
         * Discriminator chosen by the builder, used only to label the DTO carried by the created
         * event.
         */
        private final String type;

        AddOperationMutation(Operation op, OperationGroup parent, String type) {
            this.op = op;
            this.parent = parent;
            this.type = type;
        }

        @Override
        public String description() {
            return "Add operation";
        }

        @Override
        public Event applyForward(Project p) {
            // The op is attached before the DTO is built, so the DTO sees it under parent in
            // project p, and its tool preset is made present in the project alongside it.
            parent.addOperation(op);
            ToolPoolMaintenance.ensurePresetInProject(p, library, op.getToolPresetId());
            OperationDto dto = OperationDto.from(type, op, parent, p);
            return new OperationCreatedEvent(op.getId().toString(), dto);
        }

        @Override
        public Event applyInverse(Project p) {
            // Reverses the append and reports the op as deleted under the same id string.
            parent.removeOperation(op);
            return new OperationDeletedEvent(op.getId().toString());
        }
    }

    /**
     * Mutation: remove {@link #op} from {@link #parent}, then prune the
     * op's tool-preset binding if it is left orphaned. The inverse
     * restores the pruned binding before re-adding the op.
     */
    private final class DeleteOperationMutation implements UndoableMutation {
        private final Operation op;
        private final OperationGroup parent;
        private final String type;
        /**
         * Set by applyForward and read by applyInverse, so the inverse restores what the last
         * forward step pruned; it holds NONE until a forward step runs.
         */
        private ToolPoolMaintenance.PrunedBinding pruned = ToolPoolMaintenance.PrunedBinding.NONE;

        DeleteOperationMutation(Operation op, OperationGroup parent, String type) {
            this.op = op;
            this.parent = parent;
            this.type = type;
        }

        @Override
        public String description() {
            return "Delete operation";
        }

        @Override
        public Event applyForward(Project p) {
            parent.removeOperation(op);
            // Pruning runs after the removal, and its result is stored for the inverse.
            pruned = ToolPoolMaintenance.pruneOrphan(p, op.getToolPresetId());
            return new OperationDeletedEvent(op.getId().toString());
        }

        @Override
        public Event applyInverse(Project p) {
            ToolPoolMaintenance.restorePruned(p, pruned);
            parent.addOperation(op);
            OperationDto dto = OperationDto.from(type, op, parent, p);
            return new OperationCreatedEvent(op.getId().toString(), dto);
        }
    }
}
