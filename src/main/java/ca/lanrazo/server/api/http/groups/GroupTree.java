package ca.lanrazo.server.api.http.groups;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Read-only walks over the nested {@link OperationGroup} stack — find a group by id, an
 * operation anywhere in the nest, the parent of a node, or a flat listing — plus the
 * target-group resolver (absent/null = root).
 *
 * <p>Pure and stateless.
 */
final class GroupTree {
    private GroupTree() {}

    /** Appends every {@link OperationGroup} in {@code walk}'s subtree (depth-first) to {@code out}. */
    static void collectGroups(OperationGroup walk, List<GroupDto> out) {
        for (Operation child : walk.getChildren()) {
            if (child instanceof OperationGroup g) {
                // Each group is added before its own subgroups, so parents precede their
                // descendants in the listing. Leaf operations are not listed.
                out.add(GroupDto.from(g));
                collectGroups(g, out);
            }
        }
    }

    /** Depth-first group lookup by id from {@code walk} — or {@code null}. */
    static @Nullable OperationGroup findGroup(OperationGroup walk, UUID id) {
        // The starting node is itself a candidate, so passing the root id returns the root.
        if (walk.getId().equals(id)) return walk;
        for (Operation child : walk.getChildren()) {
            if (child instanceof OperationGroup g) {
                OperationGroup nested = findGroup(g, id);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Locates the group that directly contains the child with id {@code childId} by walking
     * {@code walk}'s children depth-first. Returns {@code null} when {@code childId} isn't
     * found anywhere in the subtree.
     */
    static @Nullable OperationGroup findParentGroup(OperationGroup walk, UUID childId) {
        for (Operation child : walk.getChildren()) {
            // Children are compared before the search descends, so a direct child is matched at
            // the shallowest level. The starting node's own id is never matched.
            if (child.getId().equals(childId)) return walk;
            if (child instanceof OperationGroup g) {
                OperationGroup nested = findParentGroup(g, childId);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /** Depth-first operation lookup by id (groups and leaves both) — or {@code null}. */
    static @Nullable Operation findOperation(OperationGroup walk, UUID id) {
        for (Operation child : walk.getChildren()) {
            // Unlike findGroup, the starting node is not checked, so the root's own id returns
            // null.
            if (child.getId().equals(id)) return child;
            if (child instanceof OperationGroup g) {
                Operation nested = findOperation(g, id);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * The resolved target group (omitted/null = the root operations container). Exactly one of
     * {@link #error} (a client error message) or {@link #target} is non-null, plus
     * {@link #parentWire} (the wire form of the resolved group, {@code null} for root).
     */
    record MoveTarget(@Nullable OperationGroup target, @Nullable String parentWire, @Nullable String error) {}

    /**
     * Resolves a group id body field: {@code null}/absent = the root container; otherwise it must
     * be a textual UUID naming a {@link OperationGroup} in the tree.
     */
    static MoveTarget resolveMoveTarget(OperationGroup root, @Nullable JsonNode groupNode) {
        // A missing field and an explicit null both resolve to the root, with no parentWire.
        if (groupNode == null || groupNode.isNull()) return new MoveTarget(root, null, null);
        if (!groupNode.isTextual()) return new MoveTarget(null, null, "group_id must be a string or null");
        UUID gid;
        try {
            gid = UUID.fromString(groupNode.asText());
        } catch (IllegalArgumentException e) {
            return new MoveTarget(null, null, "group_id is not a valid UUID");
        }
        OperationGroup target = findGroup(root, gid);
        if (target == null) return new MoveTarget(null, null, "unknown group_id: " + groupNode.asText());
        // parentWire is the canonical UUID form, lower-case, which can differ from the text the
        // client sent.
        return new MoveTarget(target, gid.toString(), null);
    }
}
