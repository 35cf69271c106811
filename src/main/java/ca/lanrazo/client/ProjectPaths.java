package ca.lanrazo.client;

import ca.lanrazo.api.dto.geometry.PathGeometryDto;
import ca.lanrazo.api.dto.geometry.PathIdList;
import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.PathQueryDto;

import java.util.List;
import java.util.Map;

/**
 * The paths/geometry domain of a {@link Project}. The geometry it returns is fetched on
 * demand from the REST read endpoints and is not cached. Renames and modifier edits wait
 * for the replica to reach the acknowledged revision.
 */
public final class ProjectPaths {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectPaths(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Rename a path. */
    public void rename(String partId, String pathId, String name) {
        // Blocks until the replica has folded the acknowledged revision, so the new name is
        // readable from the replica once this returns.
        replica.apply(client.paths().rename(projectId, partId, pathId, name, null));
    }

    /** Set a path's modifier. */
    public void setModifier(String partId, String pathId, PathModifierDto modifier) {
        // Waits on the acknowledged revision like every other write here; a timeout surfaces as
        // ReplicaSyncTimeoutException.
        replica.apply(client.paths().setModifier(projectId, partId, pathId, modifier, null));
    }

    /** Replace a path's modifier stack. */
    public void setModifiers(String partId, String pathId, List<PathModifierDto> modifiers) {
        // Replaces the whole stack in one write, so one acknowledged revision covers the full
        // list.
        replica.apply(client.paths().setModifiers(projectId, partId, pathId, modifiers, null));
    }

    /** Clear a path's modifiers. */
    public void clearModifier(String partId, String pathId) {
        replica.apply(client.paths().clearModifier(projectId, partId, pathId, null));
    }

    /** Run a path query and return the selected ids. */
    public PathIdList query(String partId, PathQueryDto query) {
        // A read only: it goes straight to REST, records no revision and never waits on the
        // replica.
        return client.paths().query(projectId, partId, query);
    }

    /** Fetch computed geometry for a single path. Not cached. */
    public PathGeometryDto geometry(String partId, String pathId) {
        // Each call is a fresh REST round trip; hold on to the result rather than calling this
        // repeatedly.
        return client.paths().getGeometry(projectId, partId, pathId);
    }

    /** Fetch computed geometry for every path in a part. Not cached. */
    public Map<String, PathGeometryDto> partGeometry(String partId) {
        // Keyed by path id.
        return client.paths().partGeometry(projectId, partId);
    }

    /** Fetch computed geometry for every path in the project. Not cached. */
    public Map<String, PathGeometryDto> allGeometry() {
        return client.paths().allGeometry(projectId);
    }
}
