package ca.lanrazo.tenon.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The narrow transport seam under {@link DesignSubscription}.
 *
 * <p>This interface lets {@link DesignSubscription} run its connect-&rarr;parse-&rarr;dispatch
 * &rarr;reconnect cycle against any transport, so tests can inject a fake that feeds frames
 * directly, while production uses {@link WebSocketTransport}.</p>
 */
interface EventTransport extends AutoCloseable {

    /** Opens one new connection. */
    @FunctionalInterface
    interface Factory {
        /**
         * @param onFrame inbound JSON frame
         * @param onClose invoked when the socket closes (status code + reason)
         * @param onError invoked on a transport error
         */
        EventTransport open(Consumer<JsonNode> onFrame, BiConsumer<Integer, String> onClose, Consumer<Throwable> onError);
    }

    /** Close the underlying connection. */
    @Override
    void close();
}
