package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.operation.OperationPropertiesChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTabsChangedEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Operation property-mutation routes:
 *
 * <ul>
 *   <li>{@code PATCH /projects/{id}/operations/{opId}/properties} — edit properties;</li>
 *   <li>{@code PUT /projects/{id}/operations/{opId}/target} — set operation targets;</li>
 *   <li>{@code PUT /projects/{id}/operations/{opId}/tabs} — set tabs.</li>
 * </ul>
 */
final class OperationsPropsHandler {

    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private final OperationSupport support;

    OperationsPropsHandler(OperationSupport support) {
        this.support = support;
    }

    List<Route> routes() {
        return List.of(
                Route.patch("/projects/{id}/operations/{opId}/properties", "updateOperationProperties",
                        this::patchProperties),
                Route.put("/projects/{id}/operations/{opId}/target", "setOperationTarget", this::setTarget),
                Route.put("/projects/{id}/operations/{opId}/tabs", "setOperationTabs", this::setTabs));
    }

    // -------------------------------------------------------------- properties

    /**
     * {@code PATCH /projects/{id}/operations/{opId}/properties}<br>
     * Set one or more properties on an operation. The body is a flat JSON object
     * {@code { "<property_id>": <value>, … }}. A malformed body is 400; a non-object body, a group
     * operation or a rejected property update is 422.
     */
    private void patchProperties(Context ctx) {
        // Validation runs in a fixed order: body parse (400), body shape, group check, then
        // property writes (422). The revision check comes after the writes, so a stale revision
        // has to roll them back.
        support.withOperation(ctx, (session, parent, op) -> {
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            if (!body.isObject()) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "body must be a JSON object of property updates");
                return;
            }
            if (op instanceof OperationGroup) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "groups have no tunable properties");
                return;
            }
            // The BEFORE values are snapshotted first; the AFTER values are re-snapshotted only after
            // the revision check passes, below.
            Map<String, Object> snapshot;
            try {
                // The values are read before any write so the snapshot keeps the pre-patch state.
                // It covers only the keys named in the body, so undo restores exactly the touched
                // properties.
                snapshot = OperationPropsUndo.snapshot(op, body);
            } catch (ReflectiveOperationException e) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "failed to snapshot properties: " + e.getMessage());
                return;
            }
            // A non-null result is an error message. After such an error the previous values are
            // written back here, so no write made before the error stays on the operation.
            String err = OperationProps.applyProperties(op, body);
            if (err != null) {
                OperationPropsUndo.writeAll(op, snapshot);
                OperationHttp.error(ctx, 422, "validation_failed", err);
                return;
            }
            // This path also undoes the writes before answering. The other handlers
            // check the revision before touching the operation, so they have nothing to roll back.
            if (!support.checkRevision(ctx, session)) {
                // the properties were already applied; put the previous values back
                OperationPropsUndo.writeAll(op, snapshot);
                return;
            }
            // Re-snapshot here to issue a mutation that carries both values for undo.
            // The properties are now applied, so this "after" is the new state.
            Map<String, Object> newValues;
            try {
                // A second snapshot of the same keys now holds the applied values. Redo writes
                // these back, so they must be read after applyProperties, not taken from the raw
                // body.
                newValues = OperationPropsUndo.snapshot(op, body);
            } catch (ReflectiveOperationException e) {
                OperationHttp.error(ctx, 422, "validation_failed",
                    "failed to snapshot properties: " + e.getMessage());
                return;
            }
            // The mutation's first applyForward only emits the event, because the values are
            // already applied above. Calling execute again with the same instance would rewrite
            // newValues.
            session.execute(new PatchPropertiesMutation(op, newValues, snapshot));
            OperationSupport.revisionAck(ctx, session);
        });
    }

    // -------------------------------------------------------------- target

    /**
     * {@code PUT /projects/{id}/operations/{opId}/target}<br>
     * Set the target of an operation. Body: {@code {edge, islands}}. {@code edge} is a path reference
     * ({@code {kind:"path",path_id}}), JSON {@code null} to clear it, or absent to keep the current
     * edge. {@code islands}, when present, <em>replaces</em> the whole island set (each entry a path
     * reference). A malformed body is 400; an invalid edge/island reference is 422.
     */
    private void setTarget(Context ctx) {
        support.withOperation(ctx, (session, parent, op) -> {
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // The body is parsed before the revision check, so a bad reference answers 422 and
            // leaves the operation untouched.
            TargetSpec spec = parseTarget(op, body);
            if (spec.error() != null) {
                OperationHttp.error(ctx, 422, "validation_failed", spec.error());
                return;
            }
            if (!support.checkRevision(ctx, session)) {
                return;
            }
            // When edge is absent, edgeId holds the operation's current edge and clearEdge is
            // false. The mutation then writes that same edge back, which changes nothing.
            session.execute(new SetTargetMutation(op, spec.edgeId(), spec.clearEdge(), spec.islandIds()));
            OperationSupport.revisionAck(ctx, session);
        });
    }

    /** Parsed {@code PUT …/target} body. A null {@code edgeId} {@code clearEdge}-flagged means
     * "explicitly cleared"; {@code islandIds == null} means "not provided — leave islands untouched". */
    private record TargetSpec(@Nullable UUID edgeId, boolean clearEdge,
            @Nullable List<UUID> islandIds, @Nullable String error) {
        static TargetSpec error(String message) {
            return new TargetSpec(null, false, null, message);
        }
    }

    /** Parse a {@code {edge, islands}} body into a {@link TargetSpec}. An invalid reference yields an
     * error ≠ null so the handler answers 422 and nothing is applied. */
    private static TargetSpec parseTarget(Operation op, JsonNode body) {
        // edge: absent → keep the current edge; present-and-null → clear; present → resolve.
        boolean clearEdge = false;
        // JsonNode.get returns Java null when the key is absent and a NullNode when it is JSON
        // null. That difference is what separates "keep the edge" from "clear the edge".
        JsonNode edge = body.get("edge");
        UUID edgeId;
        if (edge == null) {
            // When the key is absent, the edge is taken from the operation at parse time rather
            // than left null. A null here would mean "no edge", not "untouched".
            edgeId = op.getEdgeId();
        } else if (edge.isNull()) {
            edgeId = null;
            clearEdge = true;
        } else {
            edgeId = OperationTree.parsePathRefAsPathUuid(edge);
            if (edgeId == null) {
                return TargetSpec.error("edge.path_id is missing or invalid");
            }
        }
        JsonNode islands = body.get("islands");
        List<UUID> islandIds = null;
        // A present but empty array produces an empty list, which clears every island. Only an
        // absent key leaves the islands alone.
        if (islands != null) {
            if (!islands.isArray()) {
                return TargetSpec.error("islands must be an array");
            }
            islandIds = new ArrayList<>();
            for (JsonNode island : islands) {
                UUID pathId = OperationTree.parsePathRefAsPathUuid(island);
                if (pathId == null) {
                    // One bad entry rejects the whole list, so a partial island set is never
                    // applied.
                    return TargetSpec.error("islands[].path_id is missing or invalid");
                }
                islandIds.add(pathId);
            }
        }
        return new TargetSpec(edgeId, clearEdge, islandIds, null);
    }

    private void setTabs(Context ctx) {
        support.withOperation(ctx, (session, parent, op) -> {
            // The capability check comes before body parsing, so an operation that cannot take
            // tabs answers 422 even when the body is malformed.
            if (!op.capabilities().supportsTabs()) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "operation type " + op.getClass().getSimpleName() + " does not support tabs");
                return;
            }
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            TabsSpecDto dto;
            try {
                dto = JSON.treeToValue(body, TabsSpecDto.class);
            } catch (RuntimeException | JsonProcessingException e) {
                HttpCaptures.capture(ctx, e);
                OperationHttp.error(ctx, 422, "validation_failed", "tabs body shape invalid: " + e.getMessage());
                return;
            }
            ca.lanrazo.cam.operation.contour.Tabs tabs;
            try {
                // IllegalArgumentException from the conversion means the body had the right shape
                // but out-of-range values. Unlike the shape error above, it is not captured.
                tabs = dto.toLibCam();
            } catch (IllegalArgumentException e) {
                // invalid tab values are answered as a 422
                OperationHttp.error(ctx, 422, "validation_failed", e.getMessage());
                return;
            }
            if (!support.checkRevision(ctx, session)) {
                return;
            }
            session.execute(new SetTabsMutation(op, tabs));
            OperationSupport.revisionAck(ctx, session);
        });
    }

    // -------------------------------------------------------------------------------------------
    // Typed undoable mutations. Each grabs the operation's current values on the first forward
    // application, then on undo restores them, and returns a change event carrying the op id.

    /** {@code PATCH …/properties}: the forward applies the new values, the undo restores the grabbed
     * previous values of exactly the touched properties via {@link OperationPropsUndo#writeAll} /
     * {@link OperationPropsUndo#resolvedFor}. */
    private static final class PatchPropertiesMutation implements UndoableMutation {
        private final Operation op;
        private final Map<String, Object> newValues;
        private final Map<String, Object> oldValues;
        // The handler already applied the new values before submitting the mutation, so the first
        // applyForward skips the write and only emits the event; redo re-applies.
        private boolean firstForwardSkipped;

        PatchPropertiesMutation(Operation op, Map<String, Object> newValues, Map<String, Object> oldValues) {
            this.op = op;
            this.newValues = newValues;
            this.oldValues = oldValues;
        }

        @Override public String description() { return "Edit operation"; }

        @Override public Event applyForward(Project p) {
            // The first call finds the flag false, sets it, and skips the write. Every later call
            // (redo after an undo) writes newValues.
            if (firstForwardSkipped) {
                OperationPropsUndo.writeAll(op, newValues);
            } else {
                firstForwardSkipped = true;
            }
            return new OperationPropertiesChangedEvent(
                    op.getId().toString(), newValues, OperationPropsUndo.resolvedFor(op, newValues));
        }

        @Override public Event applyInverse(Project p) {
            // Undo always writes oldValues, whether or not any redo has happened.
            OperationPropsUndo.writeAll(op, oldValues);
            return new OperationPropertiesChangedEvent(
                    op.getId().toString(), oldValues, OperationPropsUndo.resolvedFor(op, oldValues));
        }
    }

    /** {@code PUT …/target}: set the edge and replace the island set (when {@code newIslandIds != null}).
     * {@code clearEdge} unsets the edge; a {@code null} {@code newEdgeId} without {@code clearEdge}
     * leaves the edge untouched. The grabbed old edge/islands restore on undo. */
    private static final class SetTargetMutation implements UndoableMutation {
        private final Operation op;
        private final @Nullable UUID newEdgeId;
        private final boolean clearEdge;
        // null = islands unchanged.
        private final @Nullable List<UUID> newIslandIds;
        private @Nullable UUID oldEdgeId;
        private @Nullable List<UUID> oldIslandIds;
        private boolean captured;

        SetTargetMutation(Operation op, @Nullable UUID newEdgeId, boolean clearEdge,
                          @Nullable List<UUID> newIslandIds) {
            this.op = op;
            this.newEdgeId = newEdgeId;
            this.clearEdge = clearEdge;
            // The islands are copied here so later changes to the caller's list cannot alter redo.
            this.newIslandIds = newIslandIds == null ? null : List.copyOf(newIslandIds);
        }

        @Override public String description() { return "Set target"; }

        @Override public Event applyForward(Project p) {
            // The old state is read only on the first forward call. A redo must not overwrite it
            // with the post-undo state, which would match anyway but is not relied on.
            if (!captured) {
                oldEdgeId = op.getEdgeId();
                // This copies the live island collection. Later add/remove calls on the operation
                // would otherwise change what undo restores.
                oldIslandIds = new ArrayList<>(op.getIslandIds());
                captured = true;
            }
            // A null newEdgeId without clearEdge leaves the edge alone. Null together with
            // clearEdge writes null and unsets the edge.
            if (clearEdge || newEdgeId != null) {
                OperationReflect.applyEdgeId(op, newEdgeId); // null = clear the edge
            }
            if (newIslandIds != null) {
                // The loop iterates over a copy because removeIslandId changes the collection
                // being iterated.
                for (UUID existing : new ArrayList<>(op.getIslandIds())) {
                    op.removeIslandId(existing);
                }
                for (UUID id : newIslandIds) {
                    op.addIslandId(id);
                }
            }
            return OperationReflect.targetEvent(op, p);
        }

        @Override public Event applyInverse(Project p) {
            // Undo writes the edge even if the forward call left it alone. That is harmless,
            // because oldEdgeId is the value it had before.
            OperationReflect.applyEdgeId(op, oldEdgeId); // restores null when there was no prior edge
            for (UUID existing : new ArrayList<>(op.getIslandIds())) {
                op.removeIslandId(existing);
            }
            // oldIslandIds is null only if undo runs before any forward call.
            if (oldIslandIds != null) {
                for (UUID id : oldIslandIds) {
                    op.addIslandId(id);
                }
            }
            return OperationReflect.targetEvent(op, p);
        }
    }

    /** {@code PUT …/tabs}: set the op's tabs. Grabs the op's prior {@link Tabs} (may be
     * {@code null}) for undo. */
    private static final class SetTabsMutation implements UndoableMutation {
        private final Operation op;
        private final @Nullable Tabs newTabs;
        private @Nullable Tabs oldTabs;
        private boolean captured;

        SetTabsMutation(Operation op, @Nullable Tabs newTabs) {
            this.op = op;
            this.newTabs = newTabs;
        }

        @Override public String description() { return "Set tabs"; }

        @Override public Event applyForward(Project p) {
            if (!captured) {
                // The prior tabs are read once, so undo restores the value from before the first
                // application, which may be null.
                oldTabs = OperationReflect.readTabs(op);
                captured = true;
            }
            OperationReflect.applyTabs(op, newTabs);
            // The event carries newTabs as submitted, not a re-read of the operation.
            return new OperationTabsChangedEvent(op.getId().toString(), OperationReflect.tabsWire(newTabs));
        }

        @Override public Event applyInverse(Project p) {
            OperationReflect.applyTabs(op, oldTabs);
            return new OperationTabsChangedEvent(op.getId().toString(), OperationReflect.tabsWire(oldTabs));
        }
    }

}
