/*
 * Resolves an operation's stored ids against its owning project. Without a project, edge and
 * islands come back empty. An id the project doesn't know is dropped. Preset lookup first tries
 * the operation's own id, then defers to the parent group. The group repeats the same step up the
 * chain.
 */
package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Resolution of an {@link Operation}'s by-id references against its owning
 * {@code Project}: edge/island paths, the effective tool preset (with
 * group-membership fallback), and the effective preset id. The interface
 * declares <em>which</em> references those are; this resolves them.
 */
final class OperationReferences {

    private OperationReferences() {
    }

    static Optional<Path> edge(AbstractOperation op) {
        UUID edgeId = op.getEdgeId();
        if (edgeId != null && op.getProject() != null) {
            // An edge id absent from the project gives an empty Optional.
            return Optional.ofNullable(op.getProject().getPath(edgeId));
        }
        return Optional.empty();
    }

    static List<Path> islands(AbstractOperation op) {
        if (op.getProject() == null) {
            return List.of();
        }
        List<Path> resolved = new ArrayList<>();
        // Unresolved island ids are skipped; resolved ones keep the id list's order.
        for (UUID islandId : op.getIslandIds()) {
            Path path = op.getProject().getPath(islandId);
            if (path != null) {
                resolved.add(path);
            }
        }
        return Collections.unmodifiableList(resolved);
    }

    static Optional<ToolPreset> toolPreset(AbstractOperation op) {
        if (op.getProject() != null && op.getToolPresetId() != null) {
            ToolPreset preset = op.getProject().presets().get(op.getToolPresetId());
            if (preset != null) {
                return Optional.of(preset);
            }
        }

        // Reached also when the own id is set but not found among the project's presets.
        OperationGroup group = op.getParentGroup();
        return group != null ? group.getToolPreset() : Optional.empty();
    }

    @Nullable
    static UUID effectiveToolPresetId(AbstractOperation op) {
        // Unlike toolPreset, this needs no project and returns the own id without checking that it
        // resolves.
        if (op.getToolPresetId() != null) {
            return op.getToolPresetId();
        }
        OperationGroup group = op.getParentGroup();
        return group != null ? group.getEffectiveToolPresetId() : null;
    }
}
