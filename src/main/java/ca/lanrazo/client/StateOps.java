/*
 * Functions that derive a new ProjectStateDto from an old one without mutating it. The with
 * methods swap one of its four components. The map methods rebuild only the part, path or
 * operation whose id matches and keep every other element as the same instance. The tree helpers
 * work on the flat operation list, in which a group node and its members are linked by
 * parentGroupId: insertInTree places a new node after its parent's subtree, and
 * withDerivedChildIds recomputes each group's childIds from those parent links. Lists produced
 * with Stream.toList are unmodifiable, so changes go through these helpers or a copy.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.api.dto.geometry.PathGroupDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Pure, immutable helpers for transforming project state.
 */
final class StateOps {
    private StateOps() {}

    // ── ProjectStateDto copy-with ─────────────────────────────────────────────

    static ProjectStateDto withProject(ProjectStateDto s, ProjectDto env) {
        // Keeps parts, groups and operations by reference; only the project component changes.
        return new ProjectStateDto(env, s.parts(), s.groups(), s.operations());
    }

    static ProjectStateDto withParts(ProjectStateDto s, List<ProjectStateDto.PartStateDto> parts) {
        return new ProjectStateDto(s.project(), parts, s.groups(), s.operations());
    }

    static ProjectStateDto withGroups(ProjectStateDto s, List<GroupDto> groups) {
        return new ProjectStateDto(s.project(), s.parts(), groups, s.operations());
    }

    static ProjectStateDto withOperations(ProjectStateDto s, List<OperationDto> ops) {
        return new ProjectStateDto(s.project(), s.parts(), s.groups(), ops);
    }

    /** Map one path of one part, leaving the rest of the graph untouched. */
    static ProjectStateDto mapPath(ProjectStateDto s, String partId, String pathId,
                                   UnaryOperator<PathDto> fn) {
        // Parts other than partId are returned as is; inside the matching part each path whose id
        // equals pathId is passed through fn.
        List<ProjectStateDto.PartStateDto> parts = s.parts().stream().map(ps -> {
            if (!ps.part().id().equals(partId)) return ps;
            List<PathDto> paths = ps.paths().stream()
                    .map(p -> p.id().equals(pathId) ? fn.apply(p) : p).toList();
            return new ProjectStateDto.PartStateDto(ps.part(), paths);
        }).toList();
        return withParts(s, parts);
    }

    static ProjectStateDto mapPartGroups(ProjectStateDto s, String partId,
                                         UnaryOperator<List<PathGroupDto>> fn) {
        List<ProjectStateDto.PartStateDto> parts = s.parts().stream().map(ps -> {
            if (!ps.part().id().equals(partId)) return ps;
            // fn receives a fresh ArrayList copy of the part's path groups, so it may mutate and
            // return that list without touching the original part.
            List<PathGroupDto> groups = fn.apply(new ArrayList<>(ps.part().pathGroups()));
            var p = ps.part();
            // PartDto is rebuilt with all other components unchanged; its constructor arguments
            // must keep the record's order.
            PartDto updated = new PartDto(p.id(), p.name(), p.source(), p.modifier(), p.base(),
                    p.pathIds(), groups, p.bbox(), p.width(), p.height());
            // The part's paths list is reused as is.
            return new ProjectStateDto.PartStateDto(updated, ps.paths());
        }).toList();
        return withParts(s, parts);
    }

    static ProjectStateDto mapOperation(ProjectStateDto s, String opId,
                                        UnaryOperator<OperationDto> fn) {
        // Every operation with id opId goes through fn; an unknown opId leaves the contents
        // unchanged but still yields a new list.
        List<OperationDto> ops = s.operations().stream()
                .map(o -> o.id().equals(opId) ? fn.apply(o) : o).toList();
        return withOperations(s, ops);
    }

    static <T> List<T> replace(List<T> list, Predicate<T> match,
                               UnaryOperator<T> fn) {
        // Generic form of the map methods: each element that match accepts is replaced by fn's
        // result at the same position.
        return list.stream().map(t -> match.test(t) ? fn.apply(t) : t).toList();
    }

    @Nullable
    static OperationDto find(List<OperationDto> ops, String id) {
        // Returns the first operation with that id, or null when none matches.
        return ops.stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
    }

    static Map<String, OperationDto> byId(List<OperationDto> ops) {
        // LinkedHashMap keeps list order; with duplicate ids the later operation wins while the
        // key stays at its first position.
        Map<String, OperationDto> m = new LinkedHashMap<>();
        for (OperationDto o : ops) m.put(o.id(), o);
        return m;
    }

    // ── tree helpers ─────────────────────────────────────────────────────────

    /**
     * Insert a child node into the flat, depth-first-execution-ordered list,
     * immediately after the last operation that belongs to the target subtree.
     */
    static List<OperationDto> insertInTree(List<OperationDto> current, OperationDto node) {
        // Works on a copy, so current may be unmodifiable and is never changed.
        List<OperationDto> ops = new ArrayList<>(current);
        String parent = node.parentGroupId();
        // A top-level node, or one whose parent id is not in the list, is appended at the end.
        if (parent == null) { ops.add(node); return ops; }
        // byId is built before the insertion, so the new node is not in it; only nodes already in
        // the list are tested against it.
        Map<String, OperationDto> byId = byId(ops);
        int parentIdx = -1;
        for (int i = 0; i < ops.size(); i++) if (ops.get(i).id().equals(parent)) { parentIdx = i; break; }
        if (parentIdx < 0) { ops.add(node); return ops; }
        // Scans forward past every node whose parent chain reaches the parent. Example: for [G1, A
        // under G1, G2 under G1, B under G2, C], inserting D under G1 skips A, G2 and B and puts D
        // at index 4, giving [G1, A, G2, B, D, C].
        int at = parentIdx + 1;
        while (at < ops.size() && isDescendant(ops.get(at), parent, byId)) at++;
        ops.add(at, node);
        return ops;
    }

    static boolean isDescendant(OperationDto node, String ancestorId, Map<String, OperationDto> byId) {
        // Follows parentGroupId links upward; the walk ends with false at a top-level node or at a
        // parent id missing from byId.
        String p = node.parentGroupId();
        while (p != null) {
            if (p.equals(ancestorId)) return true;
            OperationDto parent = byId.get(p);
            p = parent == null ? null : parent.parentGroupId();
        }
        return false;
    }

    /** The node's top-most ancestor id (itself when it is already top-level). */
    static String topAncestor(OperationDto node, Map<String, OperationDto> byId) {
        OperationDto cur = node;
        // Climbs until a node has no parent or its parent id is not in byId; for B under G2 under
        // G1 it returns G1, and for a node whose parent is missing it returns the node's own id.
        while (cur.parentGroupId() != null) {
            OperationDto parent = byId.get(cur.parentGroupId());
            if (parent == null) break;
            cur = parent;
        }
        return cur.id();
    }

    static List<GroupDto> recomputeChildIds(List<GroupDto> groups, List<OperationDto> ops) {
        // Children are collected in the order the operations appear, so each group's childIds
        // follows list order; entries for parent ids that name no group are never read.
        Map<String, List<String>> children = new LinkedHashMap<>();
        for (OperationDto o : ops) {
            if (o.parentGroupId() != null)
                children.computeIfAbsent(o.parentGroupId(), k -> new ArrayList<>()).add(o.id());
        }
        // A group that no operation points at gets an empty list.
        return groups.stream()
                .map(g -> StateBuilders.group(g).childIds(children.getOrDefault(g.id(), List.of())).build())
                .toList();
    }

    /** Recomputes each group's {@code childIds} from the operations' parent group ids;
     *  a state without groups is returned unchanged. */
    static ProjectStateDto withDerivedChildIds(ProjectStateDto s) {
        List<GroupDto> groups = s.groups();
        if (groups == null || groups.isEmpty()) return s;
        // A null operations list is treated as empty, which gives every group an empty childIds.
        return withGroups(s, recomputeChildIds(groups,
                s.operations() == null ? List.of() : s.operations()));
    }
}
