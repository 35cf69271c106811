package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.NamedEntityComparator;

import java.util.Optional;
import java.util.UUID;

/**
 * Presets sort by name and then id, the same ordering tools use.
 */
public interface ToolPreset extends Comparable<ToolPreset> {
    UUID getId();

    String getName();

    UUID getToolId();

    /**
     * Empty by default, so a preset can only be tied to its tool through getToolId unless an
     * implementation resolves it.
     */
    default Optional<Tool> getTool() {
        return Optional.empty();
    }

    /** Ties this preset to {@code tool}: its tool reference and its tool id both become that tool's. */
    void setTool(Tool tool);

    String getMaterial();

    ToolPreset copy();

    @Override
    default int compareTo(ToolPreset o) {
        return NamedEntityComparator.compare(getName(), getId(), o.getName(), o.getId());
    }
}
