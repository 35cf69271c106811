package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;

import java.util.Map;

/**
 * Accessor for a project's operation groups. Mutations forward to the groups service with this handle's {@code projectId} and then
 * apply the response through the shared {@link ProjectReplica}.
 */
public final class ProjectGroups {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectGroups(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Creates a group and returns the new entity as read from the replica. */
    public GroupDto create(String name) {
        // The revision is read before the request is sent. awaitCreated receives both this prior
        // revision and the acknowledged one.
        long before = replica.revision();
        return replica.awaitCreated(before, client.groups().create(projectId, name, null).revision(), replica::group);
    }

    /** Deletes a group. */
    public void delete(String groupId) {
        // The response is applied to the replica before this returns, so reads made right after
        // the call see the change.
        replica.apply(client.groups().delete(projectId, groupId, null));
    }

    /** Renames a group. */
    public void rename(String groupId, String name) {
        replica.apply(client.groups().rename(projectId, groupId, name, null));
    }

    /** Updates a group's properties. */
    public void setProperties(String groupId, Map<String, Object> properties) {
        replica.apply(client.groups().updateProperties(projectId, groupId, properties, null));
    }
}
