package ca.lanrazo.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Socket seam for {@link EventSubscription}. The subscription delegates all socket I/O here so its
 * decode, revision and reconnect logic does not depend on a particular transport; the WebSocket
 * implementation is {@link WebSocketTransport}.
 *
 * <p>Inbound frames reach the {@link EventSubscription} as parsed {@link JsonNode}s.
 */
interface EventTransport extends AutoCloseable {

    /** Sends a control frame. */
    void send(Object frame);

    /** Closes the socket. */
    @Override
    void close();

    /**
     * Factory injected into {@link EventSubscription} so it can (re)open the socket with handlers.
     * Invoked again on each automatic reconnect.
     */
    @FunctionalInterface
    interface Factory {
        /**
         * Opens the stream with inbound-frame, close, and error handlers.
         *
         * @param onFrame handles each parsed inbound frame
         * @param onClose handles a close with its close code and reason
         * @param onError handles a transport error
         */
        EventTransport open(Consumer<JsonNode> onFrame,
                            BiConsumer<Integer, String> onClose,
                            Consumer<Throwable> onError);
    }
}
