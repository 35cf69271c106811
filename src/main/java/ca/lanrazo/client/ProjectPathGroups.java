package ca.lanrazo.client;

import ca.lanrazo.api.dto.geometry.PathGroupDto;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Accessor for the path groups of a project's parts. Path groups are scoped to a part and are distinct from project
 * {@link ProjectGroups groups}.
 *
 * <p>Each mutation forwards to the path-groups service and then applies the response through the shared {@link ProjectReplica}.
 * {@link #create create} instead waits for the replica to reach the response's revision and returns the new group as read from the
 * replica.
 */
public final class ProjectPathGroups {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectPathGroups(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /**
     * Creates a path group under {@code partId}, optionally seeded with {@code initialPathIds}, and returns it as read from the replica.
     */
    public PathGroupDto create(String partId, String name, @Nullable List<String> initialPathIds) {
        long before = replica.revision();
        // The revision is captured before the request so the wait can span from it to the
        // acknowledged revision.
        long ack = client.pathGroups().createPathGroup(projectId, partId, name, initialPathIds, null).revision();
        // Path groups live under a part, so the lookup is scoped by partId and only the new
        // group's id varies.
        return replica.awaitCreated(before, ack, id -> replica.pathGroup(partId, id));
    }

    /** Deletes a path group. */
    public void delete(String partId, String pathGroupId) {
        // The part id is required because path group ids are looked up within their part.
        replica.apply(client.pathGroups().deletePathGroup(projectId, partId, pathGroupId, null));
    }

    /** Renames a path group. */
    public void rename(String partId, String pathGroupId, String name) {
        replica.apply(client.pathGroups().renamePathGroup(projectId, partId, pathGroupId, name, null));
    }

    /** Adds {@code pathId} as a member of the group. */
    public void addPath(String partId, String pathGroupId, String pathId) {
        replica.apply(client.pathGroups().addPathToPathGroup(projectId, partId, pathGroupId, pathId, null));
    }

    /** Removes {@code pathId} from the group. */
    public void removePath(String partId, String pathGroupId, String pathId) {
        replica.apply(client.pathGroups().removePathFromPathGroup(projectId, partId, pathGroupId, pathId, null));
    }
}
