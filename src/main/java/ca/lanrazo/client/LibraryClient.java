package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.MaterialWriteDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The library REST surface: machines, tools, materials and tool presets, each with list, create,
 * update, delete (optionally forced past references) and reset to the shipped default. Writes answer
 * 204 (a create names its new item in the Location header); {@link Library} learns the result from the
 * matching {@code library.*} event.
 */
final class LibraryClient {

    private final HttpTransport transport;

    LibraryClient(HttpTransport transport) {
        this.transport = transport;
    }

    // ---- machines

    @Operation("listMachines")
    List<MachineDto> listMachines() { return list("/machines", MachineDto[].class); }

    @Operation("createMachine")
    @Nullable String createMachine(MachineWriteDto w) { return createdId(transport.postForLocation("/machines", w)); }

    @Operation("updateMachine")
    void updateMachine(String id, MachineWriteDto w) { transport.put("/machines/" + id, w, Void.class, null); }

    @Operation("deleteMachine")
    void deleteMachine(String id, boolean force) { delete("/machines/" + id, force); }

    @Operation("resetMachine")
    void resetMachine(String id) { transport.post("/machines/" + id + ":reset", null, Void.class); }

    // ---- tools

    @Operation("listTools")
    List<ToolDto> listTools() { return list("/tools", ToolDto[].class); }

    @Operation("createTool")
    @Nullable String createTool(ToolWriteDto w) { return createdId(transport.postForLocation("/tools", w)); }

    @Operation("updateTool")
    void updateTool(String id, ToolWriteDto w) { transport.put("/tools/" + id, w, Void.class, null); }

    @Operation("deleteTool")
    void deleteTool(String id, boolean force) { delete("/tools/" + id, force); }

    @Operation("resetTool")
    void resetTool(String id) { transport.post("/tools/" + id + ":reset", null, Void.class); }

    // ---- materials

    @Operation("listMaterials")
    List<MaterialDto> listMaterials() { return list("/materials", MaterialDto[].class); }

    @Operation("createMaterial")
    @Nullable String createMaterial(MaterialWriteDto w) { return createdId(transport.postForLocation("/materials", w)); }

    @Operation("updateMaterial")
    void updateMaterial(String id, MaterialWriteDto w) { transport.put("/materials/" + id, w, Void.class, null); }

    @Operation("deleteMaterial")
    void deleteMaterial(String id, boolean force) { delete("/materials/" + id, force); }

    @Operation("resetMaterial")
    void resetMaterial(String id) { transport.post("/materials/" + id + ":reset", null, Void.class); }

    // ---- tool presets

    @Operation("listToolPresets")
    List<ToolPresetDto> listToolPresets() { return list("/tool_presets", ToolPresetDto[].class); }

    @Operation("createToolPreset")
    @Nullable String createToolPreset(ToolPresetWriteDto w) { return createdId(transport.postForLocation("/tool_presets", w)); }

    @Operation("updateToolPreset")
    void updateToolPreset(String id, ToolPresetWriteDto w) { transport.put("/tool_presets/" + id, w, Void.class, null); }

    @Operation("deleteToolPreset")
    void deleteToolPreset(String id, boolean force) { delete("/tool_presets/" + id, force); }

    @Operation("resetToolPreset")
    void resetToolPreset(String id) { transport.post("/tool_presets/" + id + ":reset", null, Void.class); }

    private <T> List<T> list(String path, Class<T[]> type) {
        T[] arr = transport.get(path, type);
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    /** The created item's id: the last segment of the create's Location header, or null without one. */
    @Nullable
    private static String createdId(@Nullable String location) {
        return location == null ? null : location.substring(location.lastIndexOf('/') + 1);
    }

    private void delete(String path, boolean force) {
        // Only a forced delete carries the query; the server treats an absent one as not forced.
        transport.delete(force ? path + "?force=true" : path, null);
    }
}
