/*
 * Wraps the per-project tool and tool-preset REST endpoints: each method builds a path under
 * /projects/{projectId}, calls the shared transport and returns the decoded body. The update
 * returns the RevisionAck that ProjectPool hands to the replica so it can block until the replica
 * has folded that revision.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;

import java.util.Arrays;
import java.util.List;

/**
 * The per-project tool pool and its tool presets. Reads are plain REST GETs; updating a
 * preset is a PUT that returns the committing {@link RevisionAck}.
 */
final class ProjectToolsClient {

    private final HttpTransport transport;

    ProjectToolsClient(HttpTransport transport) {
        this.transport = transport;
    }

    // ---- tools (reads)

    @Operation("listProjectTools")
    List<ToolDto> listTools(String projectId) {
        ToolDto[] arr = transport.get(toolsBase(projectId), ToolDto[].class);
        // A null body becomes an immutable empty list; otherwise Arrays.asList returns a
        // fixed-size list backed by the decoded array.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("getProjectTool")
    ToolDto getTool(String projectId, String toolId) {
        // For example, project p1 and tool t9 give /projects/p1/tools/t9.
        return transport.get(toolsBase(projectId) + "/" + toolId, ToolDto.class);
    }

    // ---- tool presets

    @Operation("listProjectToolPresets")
    List<ToolPresetDto> listToolPresets(String projectId) {
        ToolPresetDto[] arr = transport.get(presetsBase(projectId), ToolPresetDto[].class);
        // This uses the same null-to-empty rule as listTools.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("getProjectToolPreset")
    ToolPresetDto getToolPreset(String projectId, String presetId) {
        return transport.get(presetsBase(projectId) + "/" + presetId, ToolPresetDto.class);
    }

    @Operation("updateProjectToolPreset")
    RevisionAck updateToolPreset(String projectId, String presetId, ToolPresetWriteDto write) {
        // The write DTO is sent as the PUT body.
        return transport.put(presetsBase(projectId) + "/" + presetId, write, RevisionAck.class, null);
    }

    private static String toolsBase(String projectId) {
        return "/projects/" + projectId + "/tools";
    }

    /**
     * Presets use a separate tool_presets segment rather than nesting under the tools path.
     */
    private static String presetsBase(String projectId) {
        return "/projects/" + projectId + "/tool_presets";
    }
}
