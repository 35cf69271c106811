package ca.lanrazo.client;

import ca.lanrazo.api.dto.UndoStateDto;

/**
 * Undo/redo for the open project. The history is server-side; {@code undo}/{@code redo}
 * wait for the replica to reach the acknowledged revision, while {@link #state()} is a
 * direct REST read.
 */
public final class ProjectUndo {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectUndo(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Undo the last change; blocks until the resulting state is the local view. */
    public void undo() {
        // Blocks until the replica has folded the undo's acknowledged revision.
        replica.apply(client.undo().undo(projectId, null));
    }

    /** Redo the last undone change. */
    public void redo() {
        replica.apply(client.undo().redo(projectId, null));
    }

    /** The current undo/redo state. */
    public UndoStateDto state() {
        // Read straight from REST, not from the replica.
        return client.undo().getState(projectId);
    }
}
