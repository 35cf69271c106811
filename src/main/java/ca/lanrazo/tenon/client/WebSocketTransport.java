/*
 * Opens a JDK WebSocket to an events address and passes each text message to a caller callback as
 * a parsed JSON tree. The constructor blocks until the handshake finishes and installs a Listener.
 * The Listener asks for one message at a time, joins a message's fragments and parses the whole
 * text. It forwards close and error notifications to the supplied callbacks.
 */
package ca.lanrazo.tenon.client;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private {@link EventTransport} over the JDK {@code java.net.http} WebSocket client.
 * Each complete text frame is parsed to a {@link JsonNode}; frames that are not JSON are logged
 * and dropped. When the socket closes the supplied {@code onClose} is invoked.
 */
final class WebSocketTransport implements EventTransport {

    private final WebSocket socket;

    WebSocketTransport(URI eventsUri, ObjectMapper json, HttpClient http, Duration connectTimeout,
            Consumer<JsonNode> onFrame, BiConsumer<Integer, String> onClose, Consumer<Throwable> onError) {
        // join blocks the calling thread until the handshake completes, so a failed connect throws
        // a CompletionException here instead of reaching onError.
        this.socket = http.newWebSocketBuilder()
                .connectTimeout(connectTimeout)
                .buildAsync(eventsUri, new Listener(json, onFrame, onClose, onError))
                .join();
    }

    @Override
    public void close() {
        // The future returned by sendClose is not awaited, so close returns before the close frame
        // has been sent.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "client closing");
    }

    /** Buffers partial text frames, parses each complete frame, and dispatches by callback. */
    static final class Listener implements WebSocket.Listener {
        private static final Logger LOG = LoggerFactory.getLogger(Listener.class);
        private final ObjectMapper json;
        private final Consumer<JsonNode> onFrame;
        private final BiConsumer<Integer, String> onClose;
        private final Consumer<Throwable> onError;
        /**
         * Holds the fragments of one text message until the fragment with last set arrives, and is
         * emptied after each message.
         */
        private final List<CharSequence> chunks = new ArrayList<>();

        Listener(ObjectMapper json, Consumer<JsonNode> onFrame, BiConsumer<Integer, String> onClose,
                Consumer<Throwable> onError) {
            this.json = json;
            this.onFrame = onFrame;
            this.onClose = onClose;
            this.onError = onError;
        }

        @Override
        public void onOpen(WebSocket ws) {
            // Demand starts at zero, so no message is delivered until this first request.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // The fragment is copied with toString because returning null lets the JDK reclaim the
            // data.
            chunks.add(data.toString());
            // For example, fragments {"a": and 1} with last true on the second are joined and
            // parsed once as {"a":1}.
            if (last) {
                StringBuilder buf = new StringBuilder();
                for (CharSequence c : chunks) {
                    buf.append(c);
                }
                chunks.clear();
                deliver(buf.toString());
            }
            ws.request(1);
            return null;
        }

        private void deliver(String text) {
            JsonNode frame;
            try {
                frame = json.readTree(text);
            } catch (JacksonException e) {
                LOG.debug("dropping non-JSON WebSocket frame", e);
                return; // malformed frame — ignore
            }
            // onFrame runs before request(1) in onText, so a slow consumer holds back the next
            // message.
            onFrame.accept(frame);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            onClose.accept(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            onError.accept(error);
        }
    }
}
