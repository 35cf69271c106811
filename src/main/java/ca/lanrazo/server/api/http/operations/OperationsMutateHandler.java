package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.http.ToolPoolMaintenance;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectSession;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.operation.OperationDeletedEvent;
import ca.lanrazo.server.core.events.operation.OperationDuplicatedEvent;
import ca.lanrazo.server.core.events.operation.OperationEnabledChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationOrderChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationRenamedEvent;
import ca.lanrazo.server.core.events.operation.OperationToolPresetChangedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Mutation endpoints under {@code /projects/{id}/operations}: rename, enable/disable, tool preset,
 * reorder and duplicate. Writes go through {@link ProjectSession#execute} as undoable mutations;
 * revision handling goes through {@link OperationSupport#checkRevision}.
 *
 * <p>All validation responses are written via {@link OperationHttp}.
 */
final class OperationsMutateHandler {

  private final OperationSupport support;
  private final OperationCatalog catalog;
  @Nullable private final LibraryService library;

  OperationsMutateHandler(
      OperationSupport support, OperationCatalog catalog, @Nullable LibraryService library) {
    this.support = support;
    this.catalog = catalog;
    this.library = library;
  }

  List<Route> routes() {
    return List.of(
        Route.post("/projects/{id}/operations/{opId}/rename", "renameOperation", this::rename),
        Route.put("/projects/{id}/operations/{opId}/enabled", "setOperationEnabled", this::setEnabled),
        Route.put(
            "/projects/{id}/operations/{opId}/tool_preset",
            "setOperationToolPreset",
            this::setToolPreset),
        Route.post("/projects/{id}/operations:reorder", "reorderOperations", this::reorder),
        Route.post(
            "/projects/{id}/operations/{opId}:duplicate", "duplicateOperation", this::duplicate));
  }

  // --- atomic ops -------------------------------------------------------

  private void rename(Context ctx) {
    support.withOperation(
        ctx,
        (session, parent, op) -> {
          JsonNode body = OperationHttp.parseBody(ctx);
          if (body == null) {
            OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
          }
          String name = OperationHttp.optString(body, "name");
          if (name == null || name.isBlank()) {
            OperationHttp.error(
                ctx, 422, "validation_failed", "name must be a non-blank string");
            return;
          }
          // The revision check comes after body validation and directly before execute, so nothing
          // is applied unless the client's revision is current.
          if (!support.checkRevision(ctx, session)) {
            return;
          }
          session.execute(new RenameOperationMutation(op, name));
          OperationSupport.revisionAck(ctx, session);
        });
  }

  private void setEnabled(Context ctx) {
    support.withOperation(
        ctx,
        (session, parent, op) -> {
          JsonNode body = OperationHttp.parseBody(ctx);
          if (body == null) {
            OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
          }
          JsonNode enabledNode = body.get("enabled");
          if (enabledNode == null || !enabledNode.isBoolean()) {
            OperationHttp.error(ctx, 422, "validation_failed", "enabled must be a boolean");
            return;
          }
          if (!support.checkRevision(ctx, session)) {
            return;
          }
          session.execute(new SetEnabledMutation(op, enabledNode.asBoolean()));
          OperationSupport.revisionAck(ctx, session);
        });
  }

  private void setToolPreset(Context ctx) {
    support.withOperation(
        ctx,
        (session, parent, op) -> {
          JsonNode body = OperationHttp.parseBody(ctx);
          if (body == null) {
            OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
            return;
          }
          // tool_preset_id: absent or null means no preset; a value must be a UUID string.
          JsonNode presetNode = body.get("tool_preset_id");
          UUID presetUuid = null;
          // Explicit JSON null and an absent field are both treated as clearing the preset; any
          // other non-text value is rejected with 422.
          if (presetNode != null && !presetNode.isNull()) {
            if (!presetNode.isTextual()) {
              OperationHttp.error(
                  ctx, 422, "validation_failed", "tool_preset_id must be a string or null");
              return;
            }
            try {
              presetUuid = UUID.fromString(presetNode.asText());
            } catch (IllegalArgumentException e) {
              OperationHttp.error(
                  ctx, 422, "validation_failed", "tool_preset_id is not a valid UUID");
              return;
            }
          }
          if (!support.checkRevision(ctx, session)) {
            return;
          }
          session.execute(new SetToolPresetMutation(op, presetUuid));
          OperationSupport.revisionAck(ctx, session);
        });
  }

  // --- structural -------------------------------------------------------

  private void duplicate(Context ctx) {
    support.withOperation(
        ctx,
        (session, parent, op) -> {
          JsonNode body = OperationHttp.parseBodyOptional(ctx);
          // The body is optional for duplicate: when no body is sent, the copy gets the default
          // suffixed name.
          String overrideName = body == null ? null : OperationHttp.optString(body, "name");
          if (!support.checkRevision(ctx, session)) {
            return;
          }
          // The source id is captured before copying; the event reports it so clients can place
          // the duplicate next to its source.
          String sourceId = op.getId().toString();
          // The copy gets the override name, or the source name with a " (copy)" suffix.
          Operation copy = op.copy();
          // A blank override name is not rejected here, unlike rename; only a null override falls
          // back to the suffix.
          OperationReflect.applyName(copy, overrideName != null ? overrideName : op.getName() + " (copy)");
          session.execute(new DuplicateOperationMutation(copy, parent, sourceId, catalog));
          OperationSupport.revisionAck(ctx, session);
        });
  }

  private void reorder(Context ctx) {
    ProjectSession session = support.requireProject(ctx);
    if (session == null) {
      return;
    }
    JsonNode body = OperationHttp.parseBody(ctx);
    if (body == null) {
      OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
      return;
    }
    JsonNode orderNode = body.get("order");
    if (orderNode == null || !orderNode.isArray()) {
      OperationHttp.error(
          ctx, 422, "validation_failed", "order must be an array of operation ids");
      return;
    }

    Project project = session.libcamProject();
    OperationGroup targetGroup = resolveTargetGroup(ctx, project, body.get("group_id"));
    if (targetGroup == null) {
      return; // resolveTargetGroup already wrote the error response
    }

    // A copy is taken because the mutation snapshots this list as the order that undo restores,
    // and the group's own child list changes when the reorder is applied.
    List<Operation> current = new ArrayList<>(targetGroup.getChildren());
    OrderResult resolved = resolveOrder(current, orderNode);
    if (resolved.error() != null) {
      OperationHttp.error(ctx, 422, "validation_failed", resolved.error());
      return;
    }

    // The revision is checked only after every validation error, so a malformed request is
    // answered with a 400 or 422 and never with a revision conflict.
    if (!support.checkRevision(ctx, session)) {
      return;
    }
    session.execute(
        new ReorderOperationsMutation(targetGroup.getId(), current, resolved.reordered()));
    OperationSupport.revisionAck(ctx, session);
  }

  /**
   * Resolves the group whose children are reordered. Absent/null {@code group_id} targets the
   * root group; a present id is looked up via {@link OperationTree#findGroup} or yields 422.
   * Writes the error response itself and returns {@code null} on failure.
   */
  @Nullable
  private OperationGroup resolveTargetGroup(
      Context ctx, Project project, @Nullable JsonNode groupNode) {
    // An explicit JSON null and a missing group_id both target the root group.
    if (groupNode == null || groupNode.isNull()) {
      return project.getRootGroup();
    }
    if (!groupNode.isTextual()) {
      OperationHttp.error(ctx, 422, "validation_failed", "group_id must be an id string");
      return null;
    }
    UUID groupId;
    try {
      groupId = UUID.fromString(groupNode.asText());
    } catch (IllegalArgumentException e) {
      OperationHttp.error(
          ctx, 422, "validation_failed", "group_id is not a valid UUID: " + groupNode.asText());
      return null;
    }
    OperationGroup group = OperationTree.findGroup(project.getRootGroup(), groupId);
    if (group == null) {
      OperationHttp.error(ctx, 422, "validation_failed", "unknown group_id: " + groupId);
      return null;
    }
    return group;
  }

  /**
   * Resolves a client-supplied {@code order} (JSON array of operation-id strings) against the
   * target group's {@code current} children into a full permutation:
   * <ul>
   *   <li>{@code order} must have exactly {@code current.size()} entries, and every entry must be
   *       a distinct id of a current child; a partial reorder is rejected; and</li>
   *   <li>the client order is used verbatim.</li>
   * </ul>
   */
  private static OrderResult resolveOrder(List<Operation> current, JsonNode orderNode) {
    // A size check up front rejects partial or padded orders before any parsing. With three
    // children, an order of two ids gets 422 even when both ids are valid.
    if (orderNode.size() != current.size()) {
      return new OrderResult(
          null, "order must be a full permutation of top-level operation ids");
    }
    Map<UUID, Operation> currentById = new LinkedHashMap<>();
    for (Operation op : current) {
      currentById.put(op.getId(), op);
    }
    List<Operation> reordered = new ArrayList<>(orderNode.size());
    for (JsonNode entry : orderNode) {
      if (!entry.isTextual()) {
        return new OrderResult(null, "order entries must be id strings");
      }
      UUID id;
      try {
        id = UUID.fromString(entry.asText());
      } catch (IllegalArgumentException e) {
        return new OrderResult(null, "order entry is not a valid UUID: " + entry.asText());
      }
      // Removing, rather than only looking up, consumes each id, so a repeated id misses on its
      // second use. Because the sizes already match, reaching the end with no miss proves every
      // child was named exactly once. For example, with children A, B and C, the order [B, B, C]
      // fails on the second B.
      Operation match = currentById.remove(id);
      if (match == null) {
        // unknown id OR duplicate (already consumed) — either breaks the permutation.
        return new OrderResult(null, "order contains unknown or duplicate id: " + entry.asText());
      }
      reordered.add(match);
    }
    return new OrderResult(reordered, null);
  }

  /** {@code order} resolution result; exactly one field is non-null. */
  private record OrderResult(@Nullable List<Operation> reordered, @Nullable String error) {}

  // --- mutations --------------------------------------------------------

  /** Renames an operation; the old name is captured on the first apply for undo. */
  private static final class RenameOperationMutation implements UndoableMutation {
    private final Operation op;
    private final String newName;
    private String oldName;
    private boolean captured;

    RenameOperationMutation(Operation op, String newName) {
      this.op = op;
      this.newName = newName;
    }

    @Override
    public String description() {
      return "Rename operation";
    }

    @Override
    public Event applyForward(Project p) {
      // The old name is read only on the first forward apply; on redo the operation already holds
      // the new name, and reading it again would make undo a no-op.
      if (!captured) {
        oldName = op.getName();
        captured = true;
      }
      OperationReflect.applyName(op, newName);
      return new OperationRenamedEvent(op.getId().toString(), newName);
    }

    @Override
    public Event applyInverse(Project p) {
      OperationReflect.applyName(op, oldName);
      return new OperationRenamedEvent(op.getId().toString(), oldName);
    }
  }

  /** Sets the operation's enabled flag; the old value is captured on the first apply for undo. */
  private static final class SetEnabledMutation implements UndoableMutation {
    private final Operation op;
    private final boolean newEnabled;
    private boolean oldEnabled;
    private boolean captured;

    SetEnabledMutation(Operation op, boolean newEnabled) {
      this.op = op;
      this.newEnabled = newEnabled;
    }

    @Override
    public String description() {
      return "Toggle operation";
    }

    @Override
    public Event applyForward(Project p) {
      // Captured once for the same reason as rename: after undo and redo the flag already holds
      // the new value.
      if (!captured) {
        oldEnabled = op.isEnabled();
        captured = true;
      }
      op.setEnabled(newEnabled);
      return new OperationEnabledChangedEvent(op.getId().toString(), newEnabled);
    }

    @Override
    public Event applyInverse(Project p) {
      op.setEnabled(oldEnabled);
      return new OperationEnabledChangedEvent(op.getId().toString(), oldEnabled);
    }
  }

  /**
   * Binds/unbinds a tool preset. The new preset is ensured in the project and the preset no
   * longer referenced is pruned; what each direction pruned is kept so the other direction can
   * restore it.
   */
  private final class SetToolPresetMutation implements UndoableMutation {
    private final Operation op;
    @Nullable private final UUID newPresetId;
    @Nullable private UUID oldPresetId;
    private boolean captured;
    // What the last forward / inverse apply pruned from the project; NONE means nothing.
    private ToolPoolMaintenance.PrunedBinding fwdPruned = ToolPoolMaintenance.PrunedBinding.NONE;
    private ToolPoolMaintenance.PrunedBinding invPruned = ToolPoolMaintenance.PrunedBinding.NONE;

    SetToolPresetMutation(Operation op, @Nullable UUID newPresetId) {
      this.op = op;
      this.newPresetId = newPresetId;
    }

    @Override
    public String description() {
      return "Set tool preset";
    }

    @Override
    public Event applyForward(Project p) {
      // Captured once, because a redo would otherwise record the new preset as the old one.
      if (!captured) {
        oldPresetId = op.getToolPresetId();
        captured = true;
      }
      // First restore whatever the previous inverse pruned.
      ToolPoolMaintenance.restorePruned(p, invPruned);
      invPruned = ToolPoolMaintenance.PrunedBinding.NONE;
      OperationReflect.applyToolPreset(op, newPresetId);
      ToolPoolMaintenance.ensurePresetInProject(p, library, newPresetId);
      // Pruned only after the new preset is ensured, so when old and new ids match the preset is
      // still referenced and is not removed. The result is kept for the inverse to restore.
      fwdPruned = ToolPoolMaintenance.pruneOrphan(p, oldPresetId);
      String wireId = newPresetId == null ? null : newPresetId.toString();
      return new OperationToolPresetChangedEvent(op.getId().toString(), wireId, false);
    }

    @Override
    public Event applyInverse(Project p) {
      OperationReflect.applyToolPreset(op, oldPresetId);
      // If the forward prune removed the old preset, restore it; otherwise make sure it exists.
      if (fwdPruned.prunedPreset()) {
        ToolPoolMaintenance.restorePruned(p, fwdPruned);
        fwdPruned = ToolPoolMaintenance.PrunedBinding.NONE;
      } else {
        ToolPoolMaintenance.ensurePresetInProject(p, library, oldPresetId);
      }
      // Prune the new preset if nothing references it any more.
      invPruned = ToolPoolMaintenance.pruneOrphan(p, newPresetId);
      String wireId = oldPresetId == null ? null : oldPresetId.toString();
      return new OperationToolPresetChangedEvent(op.getId().toString(), wireId, false);
    }
  }

  /**
   * Reorders operations within a group. The captured groupId is re-resolved via {@link
   * OperationTree#findGroup} on each apply, since the target group may be nested. The old order is
   * the snapshot the inverse restores.
   */
  private static final class ReorderOperationsMutation implements UndoableMutation {
    private final UUID groupId;
    private final List<Operation> oldOrder;
    private final List<Operation> newOrder;

    ReorderOperationsMutation(UUID groupId, List<Operation> oldOrder, List<Operation> newOrder) {
      this.groupId = groupId;
      // The lists are copied so later changes to the caller's lists or the group's children cannot
      // change what forward and inverse restore.
      this.oldOrder = List.copyOf(oldOrder);
      this.newOrder = List.copyOf(newOrder);
    }

    @Override
    public String description() {
      return "Reorder operations";
    }

    @Override
    public Event applyForward(Project p) {
      return reorderTo(p, newOrder);
    }

    @Override
    public Event applyInverse(Project p) {
      return reorderTo(p, oldOrder);
    }

    private Event reorderTo(Project p, List<Operation> order) {
      // The group is looked up by id on every apply, so undo and redo act on whatever group
      // currently carries that id in the project's tree.
      OperationGroup group = OperationTree.findGroup(p.getRootGroup(), groupId);
      if (group == null || !group.reorderChildren(order)) {
        // newOrder/oldOrder are permutations of the captured target's children.
        throw new IllegalStateException("lib-cam reorderOperations rejected the permutation");
      }
      // The root group is sent as a null group id; nested groups carry their id.
      boolean root = groupId.equals(p.getRootGroup().getId());
      // The event lists the ids in the applied order so clients can replace the group's order in
      // one step.
      return new OperationOrderChangedEvent(
          root ? null : groupId.toString(),
          order.stream().map(o -> o.getId().toString()).toList());
    }
  }

  /**
   * Appends a pre-built duplicate copy to the parent group (applyForward) and removes it
   * (applyInverse). The copy is built and named by the caller.
   */
  private static final class DuplicateOperationMutation implements UndoableMutation {
    private final Operation copy;
    private final OperationGroup parent;
    private final String sourceId;
    private final OperationCatalog catalog;

    DuplicateOperationMutation(
        Operation copy, OperationGroup parent, String sourceId, OperationCatalog catalog) {
      this.copy = copy;
      this.parent = parent;
      this.sourceId = sourceId;
      this.catalog = catalog;
    }

    @Override
    public String description() {
      return "Duplicate operation";
    }

    @Override
    public Event applyForward(Project p) {
      // The copy is appended to the parent captured at request time, so it goes after the existing
      // children.
      parent.addOperation(copy);
      String discriminator = catalog.discriminatorFor(copy);
      OperationDto dto = OperationDto.from(discriminator, copy, parent, p);
      return new OperationDuplicatedEvent(sourceId, dto);
    }

    @Override
    public Event applyInverse(Project p) {
      parent.removeOperation(copy);
      return new OperationDeletedEvent(copy.getId().toString());
    }
  }
}
