/*
 * Id lookups that walk a project's operation tree and its parts on every call, with nothing
 * cached, so results always match the current data.
 */
package ca.lanrazo.cam.project;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pure lookup walks over a project aggregate.
 */
final class ProjectQueries {

    private ProjectQueries() {
    }

    static Optional<Operation> operation(Project project, @Nullable UUID operationId) {
        // A null id returns empty without walking the tree.
        if (operationId == null) {
            return Optional.empty();
        }
        return findOperation(project.getOperations(), operationId);
    }

    /**
     * Pre-order: a group's own id is tested before its children, and the first match in list order
     * wins; recursion depth equals the group nesting depth.
     */
    private static Optional<Operation> findOperation(List<Operation> operations, UUID operationId) {
        for (Operation op : operations) {
            if (op.getId().equals(operationId)) {
                return Optional.of(op);
            }
            if (op instanceof OperationGroup group) {
                Optional<Operation> found = findOperation(group.getChildren(), operationId);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    @Nullable
    static Path path(Project project, @Nullable UUID pathId) {
        if (pathId == null) {
            return null;
        }
        // Parts are scanned in insertion order, and the first part whose getPath finds the id
        // supplies the result.
        for (Part part : project.getParts()) {
            Optional<Path> path = part.getPath(pathId);
            if (path.isPresent()) {
                return path.get();
            }
        }
        return null;
    }
}
