/*
 * Serves HTTP routes that create, delete and rename path groups on a part, and that add or remove
 * one path id in a group. Each handler runs through withPart, or withGroup for routes naming a
 * group, which resolve the session, part and group from path parameters and check the If-Match
 * revision before the action runs; a failed step writes a JSON error and stops. Valid changes are
 * wrapped in an UndoableMutation and passed to session.execute, whose applyForward and
 * applyInverse edit the shared Part or PathGroup and return the matching event. Each successful
 * call ends with revisionAck, including add or remove calls that change nothing.
 */
package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.geometry.PathGroupDto;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.RevisionGuard;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.ProjectRegistry;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.path.PathGroupChangedEvent;
import ca.lanrazo.server.core.events.path.PathGroupCreatedEvent;
import ca.lanrazo.server.core.events.path.PathGroupDeletedEvent;
import ca.lanrazo.server.core.events.path.PathGroupRenamedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Path-group CRUD.
 */
public final class PathGroupsHandler {

    /**
     * Looked up by the {id} path parameter in withPart; a null session there becomes a 404.
     */
    private final ProjectRegistry registry;

    public PathGroupsHandler(ProjectRegistry registry) {
        this.registry = registry;
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /**
     * createGroup resolves only the project and part; the four routes with {groupId} also resolve
     * the group through withGroup.
     */
    public List<Route> routes() {
        return List.of(
                Route.post("/projects/{id}/parts/{partId}/path-groups", "createPathGroup", this::createGroup),
                Route.delete("/projects/{id}/parts/{partId}/path-groups/{groupId}", "deletePathGroup", this::deleteGroup),
                Route.post("/projects/{id}/parts/{partId}/path-groups/{groupId}/rename", "renamePathGroup", this::renameGroup),
                Route.post("/projects/{id}/parts/{partId}/path-groups/{groupId}/add-path",
                        "addPathToPathGroup", this::addPath),
                Route.post("/projects/{id}/parts/{partId}/path-groups/{groupId}/remove-path",
                        "removePathFromPathGroup", this::removePath));
    }

    // ---- POST .../path-groups ----

    void createGroup(Context ctx) {
        // The body is read only after withPart has passed the revision check, so a stale If-Match
        // gets a 409 before a bad body can get a 400 or 422.
        withPart(ctx, (session, part) -> {
            JsonNode body = PathGroupRequests.parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            String name = PathGroupRequests.optString(body, "name");
            if (name == null || name.isBlank()) {
                error(ctx, 422, "validation_failed", "name must be a non-blank string");
                return;
            }
            // Member ids are checked against this part here, and any problem comes back as a
            // message rather than an exception, so no group is built from bad input.
            PathGroupRequests.InitialMembers members =
                    PathGroupRequests.parseInitialMembers(part, body.get("path_ids"));
            if (members.error() != null) {
                error(ctx, 422, "validation_failed", members.error());
                return;
            }
            // The group gets its members before the mutation runs, so the created event's DTO
            // already lists them; the part only sees the group once execute calls applyForward.
            PathGroup group = new PathGroup(name);
            for (UUID id : members.ids()) {
                group.addPath(id);
            }
            session.execute(new AddPathGroupMutation(part, group));
            revisionAck(ctx, session);
        });
    }

    /**
     * Keeps the one group instance for both directions: undo removes it by id and redo adds that
     * same object back, so its id and members stay the same across redo.
     */
    private static final class AddPathGroupMutation implements UndoableMutation {
        private final Part part;
        private final PathGroup group;

        AddPathGroupMutation(Part part, PathGroup group) {
            this.part = part;
            this.group = group;
        }

        @Override
        public String description() {
            return "Add path group";
        }

        @Override
        public Event applyForward(Project project) {
            part.addPathGroup(group);
            return new PathGroupCreatedEvent(part.getId().toString(), PathGroupDto.from(group));
        }

        @Override
        public Event applyInverse(Project project) {
            part.removePathGroup(group.getId());
            return new PathGroupDeletedEvent(part.getId().toString(), group.getId().toString());
        }
    }

    // ---- DELETE .../path-groups/{groupId} ----

    void deleteGroup(Context ctx) {
        withGroup(ctx, (session, part, group) -> {
            session.execute(new DeletePathGroupMutation(part, group));
            revisionAck(ctx, session);
        });
    }

    /**
     * Undo re-adds the group that forward removed, so it relies on that same group instance not
     * being changed while it is detached.
     */
    private static final class DeletePathGroupMutation implements UndoableMutation {
        private final Part part;
        private final PathGroup group;

        DeletePathGroupMutation(Part part, PathGroup group) {
            this.part = part;
            this.group = group;
        }

        @Override
        public String description() {
            return "Delete path group";
        }

        @Override
        public Event applyForward(Project project) {
            part.removePathGroup(group.getId());
            return new PathGroupDeletedEvent(part.getId().toString(), group.getId().toString());
        }

        @Override
        public Event applyInverse(Project project) {
            // Re-adds the same group instance, so its id and members are kept.
            part.addPathGroup(group);
            return new PathGroupCreatedEvent(part.getId().toString(), PathGroupDto.from(group));
        }
    }

    // ---- POST .../path-groups/{groupId}/rename ----

    void renameGroup(Context ctx) {
        // The group was already resolved and the revision checked before the body is parsed, so
        // 404 and 409 take priority over body errors.
        withGroup(ctx, (session, part, group) -> {
            JsonNode body = PathGroupRequests.parseBody(ctx);
            if (body == null) {
                error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            String name = PathGroupRequests.optString(body, "name");
            if (name == null || name.isBlank()) {
                error(ctx, 422, "validation_failed", "name must be a non-blank string");
                return;
            }
            session.execute(new RenamePathGroupMutation(part, group, name));
            revisionAck(ctx, session);
        });
    }

    /**
     * oldName is captured only on the first applyForward, so redo after undo does not overwrite
     * it; for example, renaming "A" to "B" stores "A", undo sets "A", and redo sets "B" again
     * while oldName stays "A".
     */
    private static final class RenamePathGroupMutation implements UndoableMutation {
        private final Part part;
        private final PathGroup group;
        private final String newName;
        private String oldName;
        /**
         * Marks that oldName holds the pre-rename name; without it, a second forward with no undo
         * between would record newName and make undo change nothing.
         */
        private boolean captured;

        RenamePathGroupMutation(Part part, PathGroup group, String newName) {
            this.part = part;
            this.group = group;
            this.newName = newName;
        }

        @Override
        public String description() {
            return "Rename path group";
        }

        @Override
        public Event applyForward(Project project) {
            if (!captured) {
                oldName = group.getName();
                captured = true;
            }
            group.setName(newName);
            return new PathGroupRenamedEvent(part.getId().toString(), group.getId().toString(), newName);
        }

        @Override
        public Event applyInverse(Project project) {
            // Expects applyForward to have run first, because oldName is null until then.
            group.setName(oldName);
            return new PathGroupRenamedEvent(part.getId().toString(), group.getId().toString(), oldName);
        }
    }

    // ---- POST .../path-groups/{groupId}/add-path ----

    void addPath(Context ctx) {
        withGroup(ctx, (session, part, group) -> {
            // readPathId has already written the 400 or 422 response when it returns null.
            UUID pathId = readPathId(ctx);
            if (pathId == null) {
                return;
            }
            // Only paths of this part may join the group, so an id from another part is rejected
            // before any mutation.
            if (!PathGroupRequests.partContainsPath(part, pathId)) {
                error(ctx, 422, "validation_failed", "path_id does not belong to this part: " + pathId);
                return;
            }
            if (group.contains(pathId)) {
                // Already a member: no change, no event, but the revision is
                // still acknowledged.
                revisionAck(ctx, session);
                return;
            }
            session.execute(new AddPathToGroupMutation(part, group, pathId));
            revisionAck(ctx, session);
        });
    }

    /**
     * Undo removes pathId, which returns the group to its prior member set because addPath only
     * builds this mutation for an id that was not yet a member. Both events carry the group's full
     * id list after the change.
     */
    private static final class AddPathToGroupMutation implements UndoableMutation {
        private final Part part;
        private final PathGroup group;
        private final UUID pathId;

        AddPathToGroupMutation(Part part, PathGroup group, UUID pathId) {
            this.part = part;
            this.group = group;
            this.pathId = pathId;
        }

        @Override
        public String description() {
            return "Add path to group";
        }

        @Override
        public Event applyForward(Project project) {
            group.addPath(pathId);
            return new PathGroupChangedEvent(part.getId().toString(), group.getId().toString(),
                    PathGroupRequests.pathIdsAsStrings(group));
        }

        @Override
        public Event applyInverse(Project project) {
            group.removePath(pathId);
            return new PathGroupChangedEvent(part.getId().toString(), group.getId().toString(),
                    PathGroupRequests.pathIdsAsStrings(group));
        }
    }

    // ---- POST .../path-groups/{groupId}/remove-path ----

    void removePath(Context ctx) {
        // Unlike addPath, this does not check that the path belongs to the part; group membership
        // alone decides whether anything changes.
        withGroup(ctx, (session, part, group) -> {
            UUID pathId = readPathId(ctx);
            if (pathId == null) {
                return;
            }
            if (!group.contains(pathId)) {
                // Removing an absent member is a no-op: no state change, no event,
                // but the revision is still acknowledged.
                revisionAck(ctx, session);
                return;
            }
            session.execute(new RemovePathFromGroupMutation(part, group, pathId));
            revisionAck(ctx, session);
        });
    }

    /**
     * Built only when pathId is a current member, so undo's addPath restores a member that really
     * existed before.
     */
    private static final class RemovePathFromGroupMutation implements UndoableMutation {
        private final Part part;
        private final PathGroup group;
        private final UUID pathId;

        RemovePathFromGroupMutation(Part part, PathGroup group, UUID pathId) {
            this.part = part;
            this.group = group;
            this.pathId = pathId;
        }

        @Override
        public String description() {
            return "Remove path from group";
        }

        @Override
        public Event applyForward(Project project) {
            group.removePath(pathId);
            return new PathGroupChangedEvent(part.getId().toString(), group.getId().toString(),
                    PathGroupRequests.pathIdsAsStrings(group));
        }

        @Override
        public Event applyInverse(Project project) {
            group.addPath(pathId);
            return new PathGroupChangedEvent(part.getId().toString(), group.getId().toString(),
                    PathGroupRequests.pathIdsAsStrings(group));
        }
    }

    // ---- Shared resolution + revision-ack helpers ----

    @FunctionalInterface
    private interface PartAction {
        /**
         * Receives the resolved session and part after the revision check has passed.
         */
        void run(ProjectSession session, Part part);
    }

    @FunctionalInterface
    private interface GroupAction {
        /**
         * Receives the session, part and group after withPart and the group lookup have both
         * succeeded.
         */
        void run(ProjectSession session, Part part, PathGroup group);
    }

    /**
     * Resolves project + part, then runs {@code action} under a revision guard.
     */
    private void withPart(Context ctx, PartAction action) {
        // Checks run in a fixed order: unknown project, malformed part id, unknown part (all 404),
        // then a stale revision (409), and only then the action.
        String projectId = ctx.pathParam("id");
        ProjectSession session = registry.get(projectId);
        if (session == null) {
            error(ctx, 404, "not_found", "no such project: " + projectId);
            return;
        }
        String partIdStr = ctx.pathParam("partId");
        UUID partId;
        try {
            // A part id that is not a UUID is reported as 404 like an unknown part, not as 400.
            partId = UUID.fromString(partIdStr);
        } catch (IllegalArgumentException e) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        // Scans the project's parts in order and takes the first whose id matches.
        Optional<Part> match = session.libcamProject().getParts().stream()
                .filter(p -> p.getId().equals(partId))
                .findFirst();
        if (match.isEmpty()) {
            error(ctx, 404, "not_found", "no such part: " + partIdStr);
            return;
        }
        // Runs after the lookups, so a missing resource yields 404 even when If-Match is also
        // stale.
        if (!checkRevision(ctx, session)) {
            return;
        }
        action.run(session, match.get());
    }

    /**
     * Resolves project + part + group, then runs {@code action}.
     */
    private void withGroup(Context ctx, GroupAction action) {
        // Built on withPart, so the revision has been checked before the group id is parsed; a
        // malformed group id is also a 404.
        withPart(ctx, (session, part) -> {
            String groupIdStr = ctx.pathParam("groupId");
            UUID groupId;
            try {
                groupId = UUID.fromString(groupIdStr);
            } catch (IllegalArgumentException e) {
                error(ctx, 404, "not_found", "no such path group: " + groupIdStr);
                return;
            }
            PathGroup group = PathGroupRequests.findPathGroup(part, groupId);
            if (group == null) {
                error(ctx, 404, "not_found", "no such path group: " + groupIdStr);
                return;
            }
            action.run(session, part, group);
        });
    }

    /**
     * Parses {@code {"path_id": <uuid>}} from the body, writing the 400/422
     * error response on failure.
     */
    private @Nullable UUID readPathId(Context ctx) {
        JsonNode body = PathGroupRequests.parseBody(ctx);
        if (body == null) {
            error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return null;
        }
        // parseUuid returns null for a missing or non-UUID path_id, which becomes a 422.
        UUID id = PathGroupRequests.parseUuid(body.get("path_id"));
        if (id == null) {
            error(ctx, 422, "validation_failed", "path_id must be a UUID string");
            return null;
        }
        return id;
    }

    private boolean checkRevision(Context ctx, ProjectSession session) {
        // Compares the If-Match header with the session's current revision; on failure the 409
        // body includes current_revision so the client can rebase and retry.
        RevisionGuard.Result guard = RevisionGuard.check(ctx.header("If-Match"), session.currentRevision());
        if (guard.ok()) {
            return true;
        }
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", "revision_conflict");
        err.put("message", "If-Match precondition failed; rebase and retry");
        err.put("current_revision", guard.currentRevision().value());
        ctx.status(409).json(err);
        return false;
    }

    /**
     * Writes the post-call revision as an {@code X-Project-Revision} header
     * plus a {@code {"revision": <n>}} body with status 200.
     */
    private static void revisionAck(Context ctx, ProjectSession session) {
        // Read after execute, so it is the revision after the mutation; on no-op paths it is the
        // unchanged revision.
        long revision = session.currentRevision().value();
        ctx.header("X-Project-Revision", Long.toString(revision));
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("revision", revision);
        ctx.status(200).json(ack);
    }

    /**
     * Error bodies share the {code, message} shape; LinkedHashMap keeps that key order in the JSON
     * output.
     */
    private static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }
}
