/*
 * Folds group events into a new project state, keeping the group records and the operation tree in
 * step. handle picks a handler by event type, and the handler reads its fields from the JSON
 * payload through ReducerJson. Each handler copies the group and operation lists before changing
 * them and returns the result through StateOps. A group shares its id with its node in the
 * operation list, so the rename and delete handlers find that node by the group id.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Folds group.* operation events into a ProjectStateDto. */
final class GroupReducer {

  /**
   * Mapper used to turn nested payload objects into DTOs: the created node and group, and an entry
   * strategy.
   */
  private final ReducerJson json;

  GroupReducer(ReducerJson json) {
    this.json = json;
  }

  /**
   * Returns null for any type not listed here; otherwise the state built by the matching handler.
   */
  @Nullable ProjectStateDto handle(ProjectStateDto s, String type, JsonNode d) {
    return switch (type) {
      // A created event carries two objects: the node for the operation tree and the group record.
      // Both are converted before groupCreated runs.
      case "group.created" ->
          groupCreated(s, json.convert(d.get("node"), OperationDto.class),
              json.convert(d.get("group"), GroupDto.class));
      case "group.renamed" -> groupRenamed(s, d);
      case "group.properties.changed" -> groupPropertiesChanged(s, d);
      case "group.deleted" -> groupDeleted(s, d);
      default -> null;
    };
  }

  /**
   * Appends g to the end of a copy of the groups list. Nothing here checks for an existing id, so
   * a repeated event leaves two entries with that id in the groups list.
   */
  private ProjectStateDto groupCreated(ProjectStateDto s, OperationDto node, GroupDto g) {
    final var groups = new ArrayList<>(s.groups());
    groups.add(g);
    final var ops = StateOps.insertInTree(s.operations(), node);
    return StateOps.withGroups(StateOps.withOperations(s, ops), groups);
  }

  private ProjectStateDto groupRenamed(ProjectStateDto s, JsonNode d) {
    final var gid = ReducerJson.text(d, "group_id");
    final var name = ReducerJson.text(d, "name");
    // The group's display name lives on its operation node, so the rename maps the operation whose
    // id equals group_id.
    return StateOps.mapOperation(s, gid, o -> StateBuilders.op(o).name(name).build());
  }

  private ProjectStateDto groupPropertiesChanged(ProjectStateDto s, JsonNode d) {
    final var gid = ReducerJson.text(d, "group_id");
    final var props = d.get("properties");
    // Only the group whose id matches is rebuilt from the properties object; the others are kept
    // as they are.
    return StateOps.withGroups(
        s,
        StateOps.replace(
            new ArrayList<>(s.groups()),
            g -> g.id().equals(gid),
            g -> applyGroupProps(g, props)));
  }

  /**
   * Removes the group and its same-id node, then clears parentGroupId on every operation listed in
   * detached_operation_ids. Example: with operations [g, a, b, c] and detached [a, b], the result
   * is [a', b', c], and c keeps its parent id unchanged.
   */
  private ProjectStateDto groupDeleted(ProjectStateDto s, JsonNode d) {
    final var gid = ReducerJson.text(d, "group_id");
    final var detached = ReducerJson.names(d.get("detached_operation_ids"));
    final var groups = new ArrayList<>(s.groups());
    groups.removeIf(g -> g.id().equals(gid));
    var ops = new ArrayList<>(s.operations());
    // Removes by id from the s.operations() list as returned; the group id doubles as its node id.
    ops.removeIf(o -> o.id().equals(gid));
    ops =
        ops.stream()
            .map(
                o ->
                    detached.contains(o.id())
                        ? StateBuilders.op(o).parentGroupId(null).build()
                        : o)
            .collect(Collectors.toCollection(ArrayList::new));
    return StateOps.withGroups(StateOps.withOperations(s, ops), groups);
  }

  /**
   * Each property goes through ReducerJson.applyIf keyed by its JSON name. Nullable fields map an
   * explicit JSON null to null.
   */
  private GroupDto applyGroupProps(GroupDto g, JsonNode p) {
    final var b = StateBuilders.group(g);
    ReducerJson.applyIf(p, "tool_preset_id", n -> b.toolPresetId(ReducerJson.nodeTextOrNull(n)));
    ReducerJson.applyIf(p, "h_feed_rate", n -> b.hFeedRate(ReducerJson.nodeDblOrNull(n)));
    ReducerJson.applyIf(p, "v_feed_rate", n -> b.vFeedRate(ReducerJson.nodeDblOrNull(n)));
    ReducerJson.applyIf(p, "depth_of_cut", n -> b.depthOfCut(ReducerJson.nodeDblOrNull(n)));
    ReducerJson.applyIf(p, "stepover", n -> b.stepover(ReducerJson.nodeDblOrNull(n)));
    // A non-null value goes through Jackson's asInt, so a value that cannot be read as a number
    // becomes 0.
    ReducerJson.applyIf(p, "rpm", n -> b.rpm(n.isNull() ? null : n.asInt()));
    ReducerJson.applyIf(p, "direction", n -> b.direction(ReducerJson.nodeTextOrNull(n)));
    ReducerJson.applyIf(p, "coolant", n -> b.coolant(ReducerJson.nodeTextOrNull(n)));
    ReducerJson.applyIf(p, "finish_pass", n -> b.finishPass(ReducerJson.nodeDblOrNull(n)));
    ReducerJson.applyIf(p, "spring_pass", n -> b.springPass(n.isNull() ? null : n.asBoolean()));
    ReducerJson.applyIf(
        p, "clear_shoulders", n -> b.clearShoulders(n.isNull() ? null : n.asBoolean()));
    // These two have no null branch. A JSON null goes through asBoolean and sets false.
    ReducerJson.applyIf(p, "expanded", n -> b.expanded(n.asBoolean()));
    ReducerJson.applyIf(p, "auto_optimize", n -> b.autoOptimize(n.asBoolean()));
    ReducerJson.applyIf(
        p,
        "entry_strategy",
        n -> b.entryStrategy(n.isNull() ? null : json.convert(n, EntryStrategyDto.class)));
    return b.build();
  }
}
