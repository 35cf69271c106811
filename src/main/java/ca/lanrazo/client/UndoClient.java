/*
 * Reads a project's undo state and posts undo or redo through the shared transport, passing the
 * caller's optional ifMatch to the post overload that takes it, null included.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.RevisionAck;
import ca.lanrazo.api.dto.UndoStateDto;

import javax.annotation.Nullable;

/** {@code /undo} and {@code /redo} resources. */
final class UndoClient {
    private final HttpTransport transport;

    UndoClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("getUndoState")
    UndoStateDto getState(String projectId) {
        return transport.get("/projects/" + projectId + "/undo", UndoStateDto.class);
    }

    @Operation("undo")
    RevisionAck undo(String projectId, @Nullable Long ifMatch) {
        // Undo and redo differ only in path; both send no body.
        return transport.post("/projects/" + projectId + "/undo",
                null, RevisionAck.class, ifMatch);
    }

    @Operation("redo")
    RevisionAck redo(String projectId, @Nullable Long ifMatch) {
        return transport.post("/projects/" + projectId + "/redo",
                null, RevisionAck.class, ifMatch);
    }
}
