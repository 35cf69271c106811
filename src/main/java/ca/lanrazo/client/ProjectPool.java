package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;

import java.util.List;
import java.util.Optional;

/**
 * The tool-pool domain of a {@link Project}: the tools available to this project and its
 * tool presets. Reads go to the REST endpoints; updating a preset waits for the replica to
 * reach the acknowledged revision.
 */
public final class ProjectPool {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectPool(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** The tools available to this project. */
    public List<ToolDto> tools() {
        // Goes to REST on every call; the replica does not hold the tool pool.
        return client.projectTools().listTools(projectId);
    }

    /** Look up a project tool by id. */
    public Optional<ToolDto> tool(String toolId) {
        // Wraps a null response as empty, so a lookup with no result gives an empty Optional and
        // never null.
        return Optional.ofNullable(client.projectTools().getTool(projectId, toolId));
    }

    /** The project's tool presets. */
    public List<ToolPresetDto> toolPresets() {
        return client.projectTools().listToolPresets(projectId);
    }

    /** Look up a tool preset by id. */
    public Optional<ToolPresetDto> toolPreset(String presetId) {
        return Optional.ofNullable(client.projectTools().getToolPreset(projectId, presetId));
    }

    /** Update a tool preset. */
    public void updateToolPreset(String presetId, ToolPresetWriteDto write) {
        // Returns only once the replica has folded the revision the PUT acknowledged.
        replica.apply(client.projectTools().updateToolPreset(projectId, presetId, write));
    }
}
