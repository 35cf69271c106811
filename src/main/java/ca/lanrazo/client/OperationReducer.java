package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Reduces the {@code operation.*} feed events onto a project state snapshot:
 * create/delete/duplicate, rename, field patches, group moves, and reorders,
 * all without a re-GET.
 */
final class OperationReducer {

    private final ReducerJson json;

    OperationReducer(ReducerJson json) {
        this.json = json;
    }

    /** The reduced snapshot, or {@code null} when {@code type} is not an
     * operation event. */
    @Nullable
    ProjectStateDto handle(ProjectStateDto s, String type, JsonNode d) {
        // Null means the event is not an operation event, not that the state is unchanged; the
        // caller can then try another reducer.
        return switch (type) {
            case "operation.created", "operation.duplicated" ->
                    addOperation(s, json.convert(d.get("operation"), OperationDto.class));
            case "operation.deleted" -> removeOperation(s, ReducerJson.text(d, "operation_id"));
            case "operation.renamed", "operation.enabled.changed",
                    "operation.properties.changed", "operation.entry_point.changed",
                    "operation.entry_strategy.changed", "operation.target.changed",
                    "operation.tool_preset.changed", "operation.tabs.changed",
                    "operation.selector.changed", "operation.surface.changed" ->
                    updateOperation(s, type, d);
            case "operation.group.changed" -> moveOperation(s, d);
            case "operation_order.changed" ->
                    reorder(s, ReducerJson.textOrNull(d, "group_id"), ReducerJson.names(d.get("order")));
            // An unhandled type falls through here, so the snapshot is never touched for it.
            default -> null; // not an operation event
        };
    }

    private ProjectStateDto addOperation(ProjectStateDto s, OperationDto op) {
        // Place it by parentGroupId so a child lands under its group.
        return StateOps.withOperations(s, StateOps.insertInTree(s.operations(), op));
    }

    private ProjectStateDto removeOperation(ProjectStateDto s, String opId) {
        List<OperationDto> ops = new ArrayList<>(s.operations());
        // Only the entry with this id is removed; entries whose parentGroupId points at it stay in
        // the list.
        ops.removeIf(o -> o.id().equals(opId));
        return StateOps.withOperations(s, ops);
    }

    private ProjectStateDto updateOperation(ProjectStateDto s, String type, JsonNode d) {
        String opId = ReducerJson.text(d, "operation_id");
        // The update goes only to the operation with this id.
        return StateOps.mapOperation(s, opId, o -> applyOpField(o, type, d));
    }

    /** Applies one field change from the event onto an operation. */
    private OperationDto applyOpField(OperationDto o, String type, JsonNode d) {
        return switch (type) {
            case "operation.renamed" -> StateBuilders.op(o).name(ReducerJson.text(d, "name")).build();
            case "operation.enabled.changed" ->
                    StateBuilders.op(o).enabled(d.path("enabled").asBoolean()).build();
            case "operation.properties.changed" -> applyPropertiesChange(o, d);
            case "operation.entry_point.changed" ->
                    StateBuilders.op(o).entryPoint(json.nullable(d, "entry_point", Vec3.class)).build();
            case "operation.entry_strategy.changed" ->
                    StateBuilders.op(o).opEntryStrategy(json.nullable(d, "op_entry_strategy", EntryStrategyDto.class)).build();
            case "operation.tool_preset.changed" ->
                    StateBuilders.op(o).toolPresetId(ReducerJson.textOrNull(d, "tool_preset_id")).build();
            case "operation.surface.changed" ->
                    StateBuilders.op(o).surfaceAttached(d.path("surface_attached").asBoolean()).build();
            case "operation.tabs.changed" ->
                    StateBuilders.op(o).tabs(json.nullable(d, "tabs", TabsSpecDto.class)).build();
            case "operation.selector.changed" ->
                    StateBuilders.op(o).selector(json.convert(d.get("selector"), PathSelectorDto.class)).build();
            case "operation.target.changed" -> StateBuilders.op(o)
                    .edge(json.nullable(d, "edge", PathRefDto.class))
                    .islands(d.has("islands")
                            ? json.convertList(d.get("islands"), PathRefDto.class) : o.islands())
                    .build();
            // Reached only if handle's list of field types and this switch fall out of step.
            default -> throw new IllegalArgumentException("unhandled op field: " + type);
        };
    }

    /** Merges the changed {@code properties} over the existing ones, and the
     * {@code resolved} values too when the event carries them; untouched keys
     * are kept. */
    private OperationDto applyPropertiesChange(OperationDto o, JsonNode d) {
        Map<String, Object> merged = new LinkedHashMap<>(o.properties());
        // A key whose new value is JSON null is stored as null, not removed.
        merged.putAll(json.convert(d.get("properties"), new TypeReference<Map<String, Object>>() {}));
        Map<String, Object> mergedResolved = new LinkedHashMap<>(o.resolved());
        JsonNode resolved = d.get("resolved");
        // Without resolved, the earlier resolved values stay unchanged, even those tied to
        // properties that just changed.
        if (resolved != null && !resolved.isNull()) {
            mergedResolved.putAll(json.convert(resolved, new TypeReference<Map<String, Object>>() {}));
        }
        return StateBuilders.op(o).properties(merged).resolved(mergedResolved).build();
    }

    private ProjectStateDto moveOperation(ProjectStateDto s, JsonNode d) {
        String opId = ReducerJson.text(d, "operation_id");
        String parent = ReducerJson.textOrNull(d, "parent_group_id"); // null ⇒ top level
        OperationDto moved = StateOps.find(s.operations(), opId);
        // A move for an unknown id returns the same instance, with no change.
        if (moved == null) {
            return s;
        }
        List<OperationDto> ops = new ArrayList<>(s.operations());
        ops.removeIf(o -> o.id().equals(opId));
        OperationDto reparented = StateBuilders.op(moved).parentGroupId(parent).build();
        // Only the moved entry is reinserted; entries under it keep their flat positions.
        ops = StateOps.insertInTree(ops, reparented);
        return StateOps.withOperations(s, ops);
    }

    /**
     * Applies {@code operation_order.changed}. With {@code groupId == null}
     * the order lists top-level entries, and each one's whole subtree moves
     * with it. Otherwise the order lists the group's direct children, which
     * are reordered in place, each carrying its subtree along.
     */
    private ProjectStateDto reorder(ProjectStateDto s, @Nullable String groupId, List<String> order) {
        return groupId == null ? reorderTopLevel(s, order) : reorderInGroup(s, groupId, order);
    }

    /** Top-level reorder: the flat array is the concatenation of each
     * top-level root's whole subtree, so reorder by those blocks. */
    private ProjectStateDto reorderTopLevel(ProjectStateDto s, List<String> order) {
        List<OperationDto> ops = s.operations();
        Map<String, OperationDto> byId = StateOps.byId(ops);
        Map<String, List<OperationDto>> subtrees = new LinkedHashMap<>();
        for (OperationDto o : ops) {
            // Grouping by top ancestor keeps each root's subtree together in its current relative
            // order.
            String top = StateOps.topAncestor(o, byId);
            subtrees.computeIfAbsent(top, k -> new ArrayList<>()).add(o);
        }
        List<OperationDto> out = new ArrayList<>();
        for (String topId : order) {
            // Each id is removed as it is used, so a duplicate in the order emits its block once.
            List<OperationDto> sub = subtrees.remove(topId);
            if (sub != null) {
                out.addAll(sub);
            }
        }
        subtrees.values().forEach(out::addAll); // any unlisted top-level subtree keeps its tail position
        return StateOps.withOperations(s, out);
    }

    /**
     * Per-group reorder. Collects each listed direct child's subtree (in
     * current relative order), then walks the flat array, keeping every other
     * entry in place and emitting, at the first position of the listed
     * children's region, all their subtrees in {@code childOrder}.
     */
    private ProjectStateDto reorderInGroup(ProjectStateDto s, String groupId, List<String> childOrder) {
        List<OperationDto> ops = s.operations();
        Map<String, OperationDto> byId = StateOps.byId(ops);
        // A set, so repeated child ids count once in lookups; childOrder itself is still walked
        // with any repeats.
        Set<String> childIds = new LinkedHashSet<>(childOrder);
        // Each listed child's entire subtree (the entry plus everything under it).
        Map<String, List<OperationDto>> subtreeByChild = new LinkedHashMap<>();
        for (String cid : childOrder) {
            subtreeByChild.put(cid, new ArrayList<>());
        }
        boolean[] inRegion = new boolean[ops.size()];
        for (int i = 0; i < ops.size(); i++) {
            String owning = directChildUnderGroup(ops.get(i), groupId, byId, childIds);
            if (owning != null) {
                // Entries are added in flat order, so each subtree keeps its internal order.
                subtreeByChild.get(owning).add(ops.get(i));
                inRegion[i] = true;
            }
        }
        List<OperationDto> out = new ArrayList<>();
        boolean emitted = false;
        for (int i = 0; i < ops.size(); i++) {
            if (!inRegion[i]) {
                out.add(ops.get(i));
            } else if (!emitted) {
                // A repeated id in childOrder emits its subtree twice.
                childOrder.forEach(cid -> out.addAll(subtreeByChild.get(cid)));
                emitted = true;
            }
            // later region positions are dropped — their subtrees were just emitted in childOrder
        }
        return StateOps.withOperations(s, out);
    }

    /**
     * Walks up from {@code o} via {@code parentGroupId} to the ancestor (or
     * {@code o} itself) that is a direct child of {@code groupId}, and returns
     * its id if it is listed in {@code childOpIds}; otherwise {@code null}.
     */
    @Nullable
    private static String directChildUnderGroup(
            OperationDto o, String groupId,
            Map<String, OperationDto> byId, Set<String> childOpIds) {
        OperationDto cur = o;
        while (cur != null) {
            if (groupId.equals(cur.parentGroupId())) {
                // This stops at the first ancestor directly under groupId, so something under an
                // unlisted sibling is never credited to a listed one.
                return childOpIds.contains(cur.id()) ? cur.id() : null; // unlisted direct child
            }
            String parent = cur.parentGroupId();
            // A parent id missing from byId ends the walk with null, which leaves the entry in
            // place.
            cur = parent == null ? null : byId.get(parent);
        }
        return null;
    }
}
