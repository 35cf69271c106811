package ca.lanrazo.server.api.ws;

import javax.annotation.Nullable;

/**
 * Client-to-server commands.
 */
public sealed interface ClientFrame permits
        ClientFrame.Subscribe,
        ClientFrame.Unsubscribe,
        ClientFrame.Resync,
        ClientFrame.Pong {

    /** Subscribe to a project's events and/or the library / projects streams. */
    record Subscribe(
            @Nullable String projectId,
            boolean library,
            boolean projects) implements ClientFrame {}

    /**
     * Mirrors Subscribe field for field, so the same null projectId and flag combinations apply
     * when dropping streams.
     */
    record Unsubscribe(
            @Nullable String projectId,
            boolean library,
            boolean projects) implements ClientFrame {}

    /** Replay events since {@code sinceRevision}. */
    record Resync(String projectId, long sinceRevision) implements ClientFrame {}

    /** Heartbeat reply. */
    record Pong() implements ClientFrame {}
}
