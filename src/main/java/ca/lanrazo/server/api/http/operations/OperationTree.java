package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Read-only tree traversal shared across operation handlers: locate an
 * op or group inside the (possibly nested) group structure, plus parsing
 * of the {@code path_id} ref shape.
 */
final class OperationTree {

    private OperationTree() {}

    /**
     * Result of {@link #findOperation}: the op plus the group that
     * directly contains it.
     */
    record Found(OperationGroup parent, Operation op) {}

    /**
     * Walks {@code walk} (and all descendant groups) for an op whose
     * id matches {@code id}. Returns null if not found.
     */
    @Nullable
    static Found findOperation(OperationGroup walk, UUID id) {
        // Depth-first in child order: an op is checked before any nested group, so if ids repeat
        // the first match in that order wins.
        for (Operation child : walk.getChildren()) {
            if (child.getId().equals(id)) {
                return new Found(walk, child);
            }
            // A group is itself an operation, so a group id matches above, with its enclosing
            // group as parent.
            if (child instanceof OperationGroup g) {
                Found nested = findOperation(g, id);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Walks {@code walk} (and all descendant groups) for a group whose
     * id matches {@code id}. Returns null if not found. The search
     * starts at {@code walk} itself (so a request for the root id
     * returns the root) and descends through nested groups.
     */
    @Nullable
    static OperationGroup findGroup(OperationGroup walk, UUID id) {
        // The root has no enclosing group, which is why this check sits here and not inside the
        // child loop.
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
     * Parses a {@code {"path_id": "<uuid>"}} ref shape. Returns null
     * when the field is missing, not a string, or not a syntactically
     * valid UUID.
     */
    @Nullable
    static UUID parsePathRefAsPathUuid(JsonNode ref) {
        // A missing field and a non-string value both fall through to null; the caller can't tell
        // them from a bad UUID.
        JsonNode pathNode = ref.get("path_id");
        if (pathNode == null || !pathNode.isTextual()) return null;
        try {
            // An IllegalArgumentException from a malformed UUID string is turned into null rather
            // than thrown.
            return UUID.fromString(pathNode.asText());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
