package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import javax.annotation.Nullable;

/**
 * The project-settings slice (name, machine, material, stock, stock color, strategies,
 * generation settings, and save) of a {@link Project}.
 *
 * <p>Every method waits until the replica has folded the revision the server acknowledged,
 * so read-your-own-writes holds afterwards.
 */
public final class ProjectSetup {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectSetup(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Rename the project. */
    public void rename(String name) {
        // Each setter passes null as the last argument, and each blocks on the acknowledged
        // revision.
        replica.apply(client.projects().setProjectName(projectId, name, null));
    }

    /** Assign the machine by id. */
    public void setMachine(String machineId) {
        replica.apply(client.projects().setMachine(projectId, machineId, null));
    }

    /** Assign the material, or {@code null} to clear. */
    public void setMaterial(@Nullable String materialId) {
        // null is sent through as a request to clear the material.
        replica.apply(client.projects().setMaterial(projectId, materialId, null));
    }

    /** Set the stock dimensions. */
    public void setStock(Vec3 stock) {
        replica.apply(client.projects().setStock(projectId, stock, null));
    }

    /** Set the clearance. */
    public void setClearance(double clearance) {
        replica.apply(client.projects().setClearance(projectId, clearance, null));
    }

    /** Set the project safe-Z. */
    public void setSafeZ(double safeZ) {
        replica.apply(client.projects().setSafeZ(projectId, safeZ, null));
    }

    /** Set the stock render color, or {@code null} for the default. */
    public void setStockColor(@Nullable String stockColor) {
        // null asks for the default stock color.
        replica.apply(client.projects().setStockColor(projectId, stockColor, null));
    }

    /** Set the notes, or {@code null} to clear. */
    public void setNotes(@Nullable String notes) {
        replica.apply(client.projects().setNotes(projectId, notes, null));
    }

    /** Set the project-wide entry strategy. */
    public void setProjectEntryStrategy(EntryStrategyDto strategy) {
        replica.apply(client.projects().setProjectEntryStrategy(projectId, strategy, null));
    }

    /** Set the execution strategy by key. */
    public void setExecutionStrategy(String strategyKey) {
        replica.apply(client.projects().setExecutionStrategy(projectId, strategyKey, null));
    }

    /** Persist the G-code optimization settings. */
    public void setOptimization(OptimizationConfigDto optimization) {
        replica.apply(client.projects().setOptimization(projectId, optimization, null));
    }

    /** Enable or disable auto-generation of toolpaths. */
    public void setAutoGenerateToolpaths(boolean enabled) {
        replica.apply(client.projects().setAutoGenerate(projectId, enabled, null));
    }

    /** Set the auto-generation debounce window in ms. */
    public void setGenerationDebounceMs(long debounceMs) {
        // The value is in milliseconds; this method does not check its range.
        replica.apply(client.projects().setGenerationDebounce(projectId, debounceMs, null));
    }

    // ------------------------------------------------------------------- save

    /** Persist the project. */
    public void save() {
        // Blocks on the revision in the save response, the same way apply does for a RevisionAck.
        replica.awaitRevision(client.projects().save(projectId, null).revision());
    }

    /** Persist the project to {@code path}, overwriting an existing file there only when
     *  {@code overwrite} is set. */
    public void saveAs(String path, boolean overwrite) {
        // overwrite is sent to the server, which decides what happens when a file already exists
        // at path.
        replica.awaitRevision(client.projects().save(projectId, path, overwrite, null).revision());
    }
}
