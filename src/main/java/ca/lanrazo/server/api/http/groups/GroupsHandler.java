/*
 * Serves the HTTP endpoints that list, create, rename, re-configure and delete operation groups,
 * and that move an operation between groups. Each mutating handler first looks up the project
 * session in the registry. It then validates the path and body and checks the revision. Only after
 * that does it wrap the change in a mutation object and hand it to the session. Each mutation
 * keeps whatever it needs to reverse itself in its own fields, so undo and redo replay the same
 * object. The optional library service is shared with the properties mutation so that tool-pool
 * bookkeeping can pull presets into the project.
 */
package ca.lanrazo.server.api.http.groups;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.http.ToolPoolMaintenance;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.group.GroupCreatedEvent;
import ca.lanrazo.server.core.events.group.GroupDeletedEvent;
import ca.lanrazo.server.core.events.group.GroupPropertiesChangedEvent;
import ca.lanrazo.server.core.events.group.GroupRenamedEvent;
import ca.lanrazo.server.core.events.operation.OperationGroupChangedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Operation-group CRUD. Owns the six group/move routes (see {@link #routes()}).
 * Every mutation is a named, undoable {@link UndoableMutation} committed
 * via {@link ProjectSession#execute}. Optimistic concurrency is
 * {@link RevisionGuard} (409 {@code code:"revision_conflict"} +
 * {@code current_revision}); a successful mutation answers with a
 * {@code 200 {revision}} ack and an {@code X-Project-Revision} header.
 * Deleting a group moves its children to the parent first, in the same
 * revision, so one undo step restores the whole thing.
 */
public final class GroupsHandler {
    /**
     * Source of the per-project sessions; a lookup miss on any route becomes a 404 before the body
     * is read.
     */
    private final ProjectRegistry registry;
    /**
     * May be null; it is passed unchanged to ToolPoolMaintenance whenever a preset has to be made
     * available.
     */
    @Nullable
    private final LibraryService library;

    /** Creates a handler without a library service. */
    public GroupsHandler(ProjectRegistry registry) {
        // Delegates with a null library, so preset ensuring runs without a library service.
        this(registry, null);
    }

    public GroupsHandler(ProjectRegistry registry, @Nullable LibraryService library) {
        this.registry = registry;
        this.library = library;
    }

    /** Makes sure {@code presetId} is available in {@code project}'s tool pool
     *  — see {@link ToolPoolMaintenance#ensurePresetInProject}. */
    private void ensurePresetInProject(Project project, @Nullable UUID presetId) {
        // Instance method so the non-static SetGroupPropertiesMutation can reach this handler's
        // library field through GroupsHandler.this.
        ToolPoolMaintenance.ensurePresetInProject(project, library, presetId);
    }

    /** Mount all group/move routes via {@link Route#registerAll}. */
    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /**
     * Every group/move route with its operation id. Mutating group handlers
     * return an explicit {@code 200 {revision}} ack.
     */
    public List<Route> routes() {
        // Path templates use {id}, {groupId} and {opId}, which the handlers read back by exactly
        // these names.
        return List.of(
                Route.get("/projects/{id}/groups", "listGroups", this::listGroups),
                Route.post("/projects/{id}/groups", "createGroup", this::createGroup),
                Route.post("/projects/{id}/groups/{groupId}/rename", "renameGroup", this::renameGroup),
                Route.delete("/projects/{id}/groups/{groupId}", "deleteGroup", this::deleteGroup),
                Route.patch(
                        "/projects/{id}/groups/{groupId}/properties", "updateGroupProperties", this::setProperties),
                Route.put(
                        "/projects/{id}/operations/{opId}/group", "moveOperationToGroup", this::moveOperation));
    }

    // ---- GET /projects/{id}/groups -------------------------------------------

    void listGroups(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        // An unknown project id answers 404 with code not_found and the id echoed in the message.
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        OperationGroup root = session.libcamProject().getRootGroup();
        List<GroupDto> out = new ArrayList<>();
        // The flat list is filled by GroupTree.collectGroups starting at the root, and is returned
        // in whatever order that walk appends.
        GroupTree.collectGroups(root, out);
        ctx.json(out);
    }

    // ---- POST /projects/{id}/groups  {name} -----------------------------------

    private static GroupCreatedEvent groupCreated(OperationGroup group, Project p) {
        // Shared by create and by undo-of-delete, so clients get the same event shape whether a
        // group is new or restored; it carries both an operation view (kind "group", with its
        // parent) and a group view.
        return new GroupCreatedEvent(
                OperationDto.from("group", group, group.getParentGroup(), p), GroupDto.from(group));
    }

    /**
     * Checks run in a fixed order: 404 for the project, 400 for a missing or non-object body, 422
     * for the name, then 409 for the revision. A body of {"name":"  "} therefore gets 422 even
     * when If-Match is stale.
     */
    void createGroup(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        JsonNode body = parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        String name = optString(body, "name");
        // optString yields null for a missing or non-string name, so {"name":5} and {"name":""}
        // both land here with 422.
        if (name == null || name.isBlank()) {
            error(ctx, 422, "validation_failed", "name is required");
            return;
        }
        // The revision is checked only after validation, so a malformed request never reports a
        // conflict.
        if (!checkRevision(ctx, session)) return;
        // The new group is always created under the project's root group.
        OperationGroup group = new OperationGroup(name);
        // The group is built outside the mutation, so redo re-adds the very same instance and its
        // id stays stable across undo and redo.
        session.execute(new CreateGroupMutation(group));
        // The acknowledgement reads the revision after execute, so it reports the revision this
        // mutation produced.
        revisionAck(ctx, session);
    }

    private static final class CreateGroupMutation implements UndoableMutation {
        private final OperationGroup group;

        CreateGroupMutation(OperationGroup group) {
            this.group = group;
        }

        @Override
        public String description() {
            return "Add group";
        }

        @Override
        public Event applyForward(Project p) {
            p.addOperation(group);
            return groupCreated(group, p);
        }

        @Override
        public Event applyInverse(Project p) {
            // The group is removed from the root group directly, matching where creation puts it;
            // the event lists no detached children.
            p.getRootGroup().removeOperation(group);
            return new GroupDeletedEvent(group.getId().toString(), List.of());
        }
    }

    // ---- POST /projects/{id}/groups/{groupId}/rename  {name} ------------------

    void renameGroup(Context ctx) {
        withGroup(ctx, (session, group) -> {
            JsonNode body = parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            String name = optString(body, "name");
            if (name == null || name.isBlank()) {
                error(ctx, 422, "validation_failed", "name must be a non-blank string");
                return;
            }
            if (!checkRevision(ctx, session)) return;
            session.execute(new RenameGroupMutation(group, name));
            revisionAck(ctx, session);
        });
    }

    /**
     * Keeps the pre-rename name so undo can put it back.
     */
    private static final class RenameGroupMutation implements UndoableMutation {
        private final OperationGroup group;
        private final String newName;
        private String oldName;
        private boolean captured;

        RenameGroupMutation(OperationGroup group, String newName) {
            this.group = group;
            this.newName = newName;
        }

        @Override
        public String description() {
            return "Rename group";
        }

        @Override
        public Event applyForward(Project p) {
            // The old name is captured only on the first forward pass. Renaming "A" to "B" stores
            // "A"; undo sets "A"; redo sets "B" again without re-reading the name.
            if (!captured) {
                oldName = group.getName();
                captured = true;
            }
            group.setName(newName);
            return new GroupRenamedEvent(group.getId().toString(), newName);
        }

        @Override
        public Event applyInverse(Project p) {
            group.setName(oldName);
            return new GroupRenamedEvent(group.getId().toString(), oldName);
        }
    }

    // ---- PATCH /projects/{id}/groups/{groupId}/properties  {…overrides} --------

    void setProperties(Context ctx) {
        // The body must be a JSON object; GroupOverrides then turns it into an ordered patch of
        // typed values keyed by field name.
        withGroup(ctx, (session, group) -> {
            JsonNode body = parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            if (!body.isObject()) {
                error(ctx, 422, "validation_failed", "body must be a JSON object of group overrides");
                return;
            }
            Map<String, Object> patch = new LinkedHashMap<>();
            // parse fills patch and returns null on success, or returns a message that becomes the
            // 422 text.
            String err = GroupOverrides.parse(body, patch);
            if (err != null) {
                error(ctx, 422, "validation_failed", err);
                return;
            }
            if (!checkRevision(ctx, session)) return;
            // The LinkedHashMap keeps body order, and that order is carried into the
            // changed-properties event.
            session.execute(new SetGroupPropertiesMutation(group, patch));
            revisionAck(ctx, session);
        });
    }

    /**
     * Applies a set of group overrides. When the patch changes
     * {@code tool_preset_id}, the new preset is ensured in the project's tool
     * pool and the old one is pruned if nothing references it any more; the
     * inverse does the mirror image, restoring whatever the forward step pruned.
     */
    private final class SetGroupPropertiesMutation implements UndoableMutation {
        private final OperationGroup group;
        private final Map<String, Object> newValues;
        /**
         * Computed from key presence, not value, so a patch that sets tool_preset_id to null still
         * triggers pool bookkeeping in both directions.
         */
        private final boolean touchesPreset;
        /**
         * Holds only the keys present in the patch, read from the group before the first forward
         * apply.
         */
        private Map<String, Object> oldValues;
        private boolean captured;
        // What each direction pruned, so the opposite direction can restore it.
        private ToolPoolMaintenance.PrunedBinding fwdPruned = ToolPoolMaintenance.PrunedBinding.NONE;
        /**
         * Starts as NONE, so the first forward pass restores nothing.
         */
        private ToolPoolMaintenance.PrunedBinding invPruned = ToolPoolMaintenance.PrunedBinding.NONE;

        SetGroupPropertiesMutation(OperationGroup group, Map<String, Object> newValues) {
            this.group = group;
            this.newValues = newValues;
            this.touchesPreset = newValues.containsKey("tool_preset_id");
        }

        @Override
        public String description() {
            return "Edit group";
        }

        @Override
        public Event applyForward(Project p) {
            if (!captured) {
                // Read before apply and only once, so redo does not overwrite the pre-edit values
                // with the edited ones.
                oldValues = GroupOverrideModel.read(group, newValues.keySet());
                captured = true;
            }
            GroupOverrideModel.apply(group, newValues);
            if (touchesPreset) {
                // Both ids come from the override maps; a null entry gives a null id, which is
                // passed on to the pool helpers unchanged.
                UUID oldPresetId = (UUID) oldValues.get("tool_preset_id");
                UUID newPresetId = (UUID) newValues.get("tool_preset_id");
                // Undo what the last applyInverse pruned.
                ToolPoolMaintenance.restorePruned(p, invPruned);
                // Cleared at once so a later forward pass cannot restore the same binding twice.
                invPruned = ToolPoolMaintenance.PrunedBinding.NONE;
                // The new preset is ensured before the old one is considered for pruning, so the
                // pool gains the new binding before any removal.
                GroupsHandler.this.ensurePresetInProject(p, newPresetId);
                // Whatever is pruned here is kept for applyInverse to put back.
                fwdPruned = ToolPoolMaintenance.pruneOrphan(p, oldPresetId);
            }
            return new GroupPropertiesChangedEvent(group.getId().toString(), newValues);
        }

        @Override
        public Event applyInverse(Project p) {
            // Restores the captured values for exactly the patched keys; other overrides are left
            // as they are.
            GroupOverrideModel.apply(group, oldValues);
            if (touchesPreset) {
                UUID oldPresetId = (UUID) oldValues.get("tool_preset_id");
                UUID newPresetId = (UUID) newValues.get("tool_preset_id");
                // Bring the old preset back (restore it if the forward step
                // pruned it, otherwise just ensure it), then prune the new
                // preset if it is now orphaned.
                if (fwdPruned.prunedPreset()) {
                    // Reinstates the binding the forward pass removed and clears it, so a second
                    // undo does not restore it again.
                    ToolPoolMaintenance.restorePruned(p, fwdPruned);
                    fwdPruned = ToolPoolMaintenance.PrunedBinding.NONE;
                } else {
                    // Nothing was pruned going forward, so the old preset only needs ensuring.
                    GroupsHandler.this.ensurePresetInProject(p, oldPresetId);
                }
                // Recorded so the next forward pass can restore whatever this pruning removed.
                invPruned = ToolPoolMaintenance.pruneOrphan(p, newPresetId);
            }
            return new GroupPropertiesChangedEvent(group.getId().toString(), oldValues);
        }
    }

    // ---- DELETE /projects/{id}/groups/{groupId} -------------------------------

    void deleteGroup(Context ctx) {
        // Here the revision is checked before the root test, so a stale request to delete the root
        // gets 409 rather than 422.
        withGroup(ctx, (session, group) -> {
            if (!checkRevision(ctx, session)) return;
            OperationGroup root = session.libcamProject().getRootGroup();
            // A null parent means the group hangs directly off nothing; the code treats that as
            // the root and refuses with 422.
            OperationGroup parent = GroupTree.findParentGroup(root, group.getId());
            if (parent == null) {
                error(ctx, 422, "validation_failed", "cannot delete the root group");
                return;
            }
            // Move children out first, ALL in this one revision.
            List<Operation> children = new ArrayList<>(group.getChildren());
            // The children were copied above before any change, so the mutation sees the
            // membership as it was at request time; these ids follow the same order.
            List<String> detachedIds = new ArrayList<>(children.size());
            for (Operation child : children) detachedIds.add(child.getId().toString());
            // Children, parent and ids are fixed now, so undo and redo act on this snapshot rather
            // than re-reading the tree.
            session.execute(new DeleteGroupMutation(group, parent, children, detachedIds));
            revisionAck(ctx, session);
        });
    }

    /**
     * Moves the group's children to its parent, removes the group and prunes
     * the group's tool preset if it became orphaned. Undo restores the pruned
     * preset, re-adds the group and moves the children back into it.
     */
    private static final class DeleteGroupMutation implements UndoableMutation {
        private final OperationGroup group;
        private final OperationGroup parent;
        private final List<Operation> children;
        private final List<String> detachedIds;
        private ToolPoolMaintenance.PrunedBinding pruned = ToolPoolMaintenance.PrunedBinding.NONE;

        DeleteGroupMutation(
                OperationGroup group, OperationGroup parent, List<Operation> children, List<String> detachedIds) {
            this.group = group;
            this.parent = parent;
            // List.copyOf gives unmodifiable lists, so later edits to the caller's lists cannot
            // reach the mutation.
            this.children = List.copyOf(children);
            this.detachedIds = List.copyOf(detachedIds);
        }

        @Override
        public String description() {
            return "Delete group";
        }

        @Override
        public Event applyForward(Project p) {
            // Children move to the parent before the group is removed, keeping their snapshot
            // order.
            for (Operation child : children) parent.addOperation(child);
            parent.removeOperation(group);
            // Pruning runs after the group has left the tree, and its result is stored for undo.
            pruned = ToolPoolMaintenance.pruneOrphan(p, group.getToolPresetId());
            return new GroupDeletedEvent(group.getId().toString(), detachedIds);
        }

        @Override
        public Event applyInverse(Project p) {
            // The preset binding is restored before the group returns to the tree.
            ToolPoolMaintenance.restorePruned(p, pruned);
            // Re-create the group and re-parent the children into it.
            parent.addOperation(group);
            // Each child is added back to the group in snapshot order.
            for (Operation child : children) group.addOperation(child);
            // Undo reports the group as created again, with the same event shape as createGroup.
            return groupCreated(group, p);
        }
    }

    // ---- PUT /projects/{id}/operations/{opId}/group  {group_id} ---------------

    void moveOperation(Context ctx) {
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        String opIdStr = ctx.pathParam("opId");
        UUID opId;
        try {
            // A malformed operation id is reported as 404, like an unknown one, not as 400.
            opId = UUID.fromString(opIdStr);
        } catch (IllegalArgumentException e) {
            error(ctx, 404, "not_found", "no such operation: " + opIdStr);
            return;
        }
        OperationGroup root = session.libcamProject().getRootGroup();
        Operation op = GroupTree.findOperation(root, opId);
        if (op == null) {
            error(ctx, 404, "not_found", "no such operation: " + opIdStr);
            return;
        }
        JsonNode body = parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
        }
        // The raw group_id node is passed as-is and may be null when the field is absent; the
        // result carries either an error message or a target group plus the parent id to send to
        // clients.
        GroupTree.MoveTarget resolved = GroupTree.resolveMoveTarget(root, body.get("group_id"));
        if (resolved.error() != null) {
            error(ctx, 422, "validation_failed", resolved.error());
            return;
        }
        if (!checkRevision(ctx, session)) return;
        // Looked up before the move is executed, so undo knows where the operation came from; if
        // no parent is found, the root stands in.
        OperationGroup previousParent = GroupTree.findParentGroup(root, op.getId());
        if (previousParent == null) previousParent = root;
        session.execute(new MoveOperationMutation(op, resolved.target(), previousParent, resolved.parentWire()));
        revisionAck(ctx, session);
    }

    private static final class MoveOperationMutation implements UndoableMutation {
        private final Operation op;
        private final OperationGroup target;
        private final OperationGroup previousParent;
        /**
         * Null when the target is the root, matching the wire form that applyInverse computes.
         */
        @Nullable
        private final String forwardParentIdWire; // null = root

        MoveOperationMutation(
                Operation op,
                OperationGroup target,
                OperationGroup previousParent,
                @Nullable String forwardParentIdWire) {
            this.op = op;
            this.target = target;
            this.previousParent = previousParent;
            this.forwardParentIdWire = forwardParentIdWire;
        }

        @Override
        public String description() {
            return "Move to group";
        }

        @Override
        public Event applyForward(Project p) {
            // The target comes from resolveMoveTarget and was fixed at request time.
            target.addOperation(op);
            return new OperationGroupChangedEvent(op.getId().toString(), forwardParentIdWire);
        }

        @Override
        public Event applyInverse(Project p) {
            previousParent.addOperation(op);
            // The root maps to a null parent id and any other group maps to its UUID string, the
            // same convention the forward event uses.
            String wire = previousParent.getId().equals(p.getRootGroup().getId())
                    ? null
                    : previousParent.getId().toString();
            return new OperationGroupChangedEvent(op.getId().toString(), wire);
        }
    }

    // ---- shared route helpers -------------------------------------------------

    @FunctionalInterface
    private interface GroupAction {
        /**
         * Receives the already-resolved session and group, so route bodies skip the lookups.
         */
        void run(ProjectSession session, OperationGroup group);
    }

    /** Resolves the project + the target group by path param, sending 404 and
     *  short-circuiting when either is missing. */
    private void withGroup(Context ctx, GroupAction action) {
        // The action runs only when both the project and the group resolve; otherwise a 404 has
        // already been sent.
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        String groupIdStr = ctx.pathParam("groupId");
        UUID groupId;
        try {
            groupId = UUID.fromString(groupIdStr);
        } catch (IllegalArgumentException e) {
            // A group id that is not a UUID gets the same 404 as a well-formed id that matches no
            // group.
            error(ctx, 404, "not_found", "no such group: " + groupIdStr);
            return;
        }
        OperationGroup group = GroupTree.findGroup(session.libcamProject().getRootGroup(), groupId);
        if (group == null) {
            error(ctx, 404, "not_found", "no such group: " + groupIdStr);
            return;
        }
        // Body parsing, validation and the revision check are left to the action.
        action.run(session, group);
    }

    /** Validates {@code If-Match} against the live revision. On mismatch sends
     *  {@code 409 {code:"revision_conflict", message, current_revision}} and
     *  returns {@code false}. */
    private boolean checkRevision(Context ctx, ProjectSession session) {
        // RevisionGuard.check receives the raw If-Match value, which is null when the header is
        // absent.
        RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (guard.ok()) return true;
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "revision_conflict");
        err.put("message", "If-Match precondition failed; rebase and retry");
        // The live revision goes back to the client so it can retry against it.
        err.put("current_revision", guard.currentRevision().value());
        ctx.status(409).json(err);
        return false;
    }

    /** Success ack: {@code X-Project-Revision} header + a {@code 200 {revision}} body. */
    private static void revisionAck(Context ctx, ProjectSession session) {
        // Called after execute, so this is the revision after the change.
        long revision = session.currentRevision().value();
        // The same number is sent as a header and in the body.
        ctx.header("X-Project-Revision", Long.toString(revision));
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("revision", revision);
        ctx.status(200).json(ack);
    }

    /**
     * Error bodies keep code before message because the map is a LinkedHashMap.
     */
    private static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }

    /**
     * Parses the request body as JSON, or returns {@code null} for a
     * missing/blank/malformed body or one that does not start with {@code {}.
     */
    @Nullable
    private static JsonNode parseBody(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        // Arrays and scalars are rejected before Jackson sees them; a body of [1] or "x" returns
        // null and the caller answers 400.
        if (!trimmed.startsWith("{")) return null;
        try {
            // Any exception from Jackson, such as {"name": with no closing brace, is turned into
            // null, giving the same 400 as a missing body.
            return ctx.bodyAsClass(JsonNode.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static String optString(JsonNode body, String field) {
        JsonNode node = body.get(field);
        // Only JSON strings count; a number, object or null node yields null.
        return node != null && node.isTextual() ? node.asText() : null;
    }
}
