package ca.lanrazo.cam.project;

import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Per-project {@link ToolPreset} bookkeeping, keyed by preset id.
 */
public final class ProjectPresetRegistry {

    private final Project owner;
    private final Map<UUID, ToolPreset> presets = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Package-private: constructed once by {@link Project}. */
    ProjectPresetRegistry(Project owner) {
        this.owner = owner;
    }

    /** Returns an unmodifiable view of the preset map. */
    public Map<UUID, ToolPreset> asMap() {
        return Collections.unmodifiableMap(this.presets);
    }

    /** Returns an unmodifiable view of all presets. */
    public Collection<ToolPreset> all() {
        return Collections.unmodifiableCollection(this.presets.values());
    }

    /** Looks up a preset by id, or {@code null} if not found. */
    @Nullable
    public ToolPreset get(UUID presetId) {
        return this.presets.get(presetId);
    }

    /**
     * Adds a preset to the project, first registering its tool (if any) with
     * the project's tool registry and tying the preset to the tool the registry
     * keeps. If a preset with the same id already exists,
     * the existing preset is returned and the incoming one is dropped.
     *
     * @return the preset that actually lives in the project — the one passed in,
     *         or the existing one.
     */
    public ToolPreset add(ToolPreset preset) {
        if (preset == null) {
            throw new IllegalArgumentException("Preset cannot be null");
        }
        // The tool is registered before the duplicate check, so it stays registered even when this
        // preset is dropped as a duplicate. The registry may keep another tool in its place (a
        // match or a copy under a fresh id); the preset is tied to that tool when its tool id does
        // not already resolve to it.
        preset.getTool().ifPresent(tool -> {
            Tool registered = this.owner.tools().add(tool);
            if (this.owner.tools().get(preset.getToolId()) != registered) {
                preset.setTool(registered);
            }
        });
        // The check and the put share one lock so two concurrent adds with the same id cannot both
        // insert.
        synchronized (this.presets) {
            ToolPreset existing = this.presets.get(preset.getId());
            if (existing != null) {
                // A duplicate does not invalidate toolpaths.
                return existing;
            }
            this.presets.put(preset.getId(), preset);
        }
        this.owner.invalidateToolpaths();
        return preset;
    }

    /** Removes a preset by id. Returns {@code true} if a preset was actually removed. */
    public boolean remove(UUID presetId) {
        // Removing a preset leaves its tool registered.
        boolean removed = this.presets.remove(presetId) != null;
        if (removed) {
            this.owner.invalidateToolpaths();
        }
        return removed;
    }
}
