package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;

import java.util.List;

/**
 * An immutable snapshot of the library: machines, tools, materials and tool presets, each in server
 * order with later creations appended. A {@link Library} replaces it whole on every applied event.
 */
public record LibraryState(List<MachineDto> machines,
                           List<ToolDto> tools,
                           List<MaterialDto> materials,
                           List<ToolPresetDto> toolPresets) {

    /**
     * Copies each list so the snapshot stays fixed even if the caller's list changes later.
     * List.copyOf also rejects a null list or a null element.
     */
    public LibraryState {
        machines = List.copyOf(machines);
        tools = List.copyOf(tools);
        materials = List.copyOf(materials);
        toolPresets = List.copyOf(toolPresets);
    }
}
