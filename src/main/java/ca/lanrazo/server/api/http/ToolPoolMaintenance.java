package ca.lanrazo.server.api.http;

import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ReferenceScanner;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Keeps project-local tool / preset pools aligned with the presets a
 * project references.
 */
public final class ToolPoolMaintenance {

    private ToolPoolMaintenance() {
    }

    /** Idempotently copy one preset and its tool from the library into a project-local pool. */
    public static void ensurePresetInProject(Project project,
                                             @Nullable LibraryService library,
                                             @Nullable UUID presetId) {
        // Already present in the project means nothing is copied, which makes repeat calls no-ops.
        if (library == null || presetId == null || project.presets().get(presetId) != null) return;
        BaseToolPreset preset = library.getPreset(presetId);
        if (preset == null) return;
        UUID toolId = preset.getToolId();
        // The tool is copied only if absent; a library tool lookup returning null still adds the
        // preset, leaving it pointing to a missing tool.
        if (toolId != null && project.tools().get(toolId) == null) {
            Tool tool = library.getTool(toolId);
            if (tool != null) project.tools().add(tool);
        }
        // The preset is added after its tool so it is never present without it when the tool
        // exists.
        project.presets().add(preset);
    }

    /**
     * A removed project-local binding, returned by {@link #pruneOrphan} so the
     * caller can restore exactly what was deleted. A field is non-null iff that
     * record was actually removed.
     */
    public record PrunedBinding(@Nullable ToolPreset preset, @Nullable Tool tool) {
        public static final PrunedBinding NONE = new PrunedBinding(null, null);

        /** True iff this binding removed the preset. */
        public boolean prunedPreset() {
            return preset != null;
        }
    }

    /**
     * Remove {@code presetId}'s project-local preset if nothing in the project
     * still references it, and likewise its tool if nothing still references
     * that. A no-op when {@code presetId} is null, still referenced, or not in
     * the project.
     *
     * <p>The returned {@link PrunedBinding} is the undo handle: pass it to
     * {@link #restorePruned} to put the removed records back.
     */
    public static PrunedBinding pruneOrphan(Project project, @Nullable UUID presetId) {
        if (presetId == null) return PrunedBinding.NONE;
        // Checked before removal, so a still-referenced preset and its tool are always kept.
        if (ReferenceScanner.isPresetReferenced(project, presetId)) return PrunedBinding.NONE;
        ToolPreset removedPreset = project.presets().get(presetId);
        if (removedPreset == null) return PrunedBinding.NONE;
        // Read before the preset is removed, since the tool id comes from that record.
        UUID toolId = removedPreset.getToolId();
        project.presets().remove(presetId);
        Tool removedTool = null;
        // The tool is pruned only when no remaining reference exists after the preset's removal.
        if (toolId != null && !ReferenceScanner.isToolReferenced(project, toolId)) {
            removedTool = project.tools().get(toolId);
            // Removed by the fetched tool's id; a tool id with no project record leaves the tool
            // field null.
            if (removedTool != null) project.tools().remove(removedTool.getId());
        }
        return new PrunedBinding(removedPreset, removedTool);
    }

    /**
     * Re-add the records {@link #pruneOrphan} removed, tool first, then preset.
     * The original objects are re-added by reference, not as copies.
     */
    public static void restorePruned(Project project, PrunedBinding pruned) {
        // Tool is re-added before the preset, mirroring how ensurePresetInProject adds them.
        if (pruned.tool() != null) project.tools().add(pruned.tool());
        if (pruned.preset() != null) project.presets().add(pruned.preset());
    }
}
