/*
 * Opens the event WebSocket in the constructor, blocking on join until the handshake completes or
 * fails, and wires a Listener that turns incoming text into JSON frames for onFrame. Outgoing
 * frames, from send and from the listener's pong replies, all go through sendInternal, which
 * chains each text message behind the previous one. The listener asks for one message at a time,
 * reassembles fragmented text, and forwards close and error events to the callbacks given to the
 * constructor.
 */
package ca.lanrazo.client;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The default {@link EventTransport}: a JSON-text {@link WebSocket} that
 *  answers every server {@code ping} inside the callback instead of
 *  delivering it. */
final class WebSocketTransport implements EventTransport {
    private static final Logger LOG = LoggerFactory.getLogger(WebSocketTransport.class);
    private final ObjectMapper json;
    private final WebSocket socket;
    // Tail of the send chain; each send starts only after the previous one has finished.
    private CompletableFuture<WebSocket> lastSend = CompletableFuture.completedFuture(null);

    WebSocketTransport(URI eventsUri, ObjectMapper json, HttpClient http, Duration connectTimeout,
            Consumer<JsonNode> onFrame, BiConsumer<Integer, String> onClose,
            Consumer<Throwable> onError) {
        this.json = json;
        // The listener gets sendInternal as its sender, so pong replies share the same ordered
        // send chain as send; join rethrows a connection failure to the constructor's caller.
        this.socket = http.newWebSocketBuilder()
                .connectTimeout(connectTimeout)
                .buildAsync(eventsUri, new Listener(json, onFrame, this::sendInternal, onClose, onError))
                .join();
    }

    @Override
    public void send(Object payload) {
        try {
            sendInternal(json.writeValueAsString(payload));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to serialise frame", e);
        }
    }

    /**
     * synchronized makes concurrent callers extend lastSend one at a time, and the chaining is
     * needed because the JDK WebSocket rejects a new text send while a previous one is
     * outstanding; handle((w, t) -> null) turns a failed earlier send into a normal completion, so
     * one failure does not block later messages.
     */
    private synchronized void sendInternal(String text) {
        // Always sends a single complete text message, queued behind any pending send.
        lastSend = lastSend.handle((w, t) -> null).thenCompose(ignored -> socket.sendText(text, true));
    }

    @Override
    public void close() {
        // Sends a normal closure (1000) and returns without waiting for the close handshake.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "client closing");
    }

    /** JSON-text listener that reassembles fragments and answers every
     *  {@code ping} inline. */
    static final class Listener implements WebSocket.Listener {
        private final ObjectMapper json;
        private final Consumer<JsonNode> onFrame;
        private final Consumer<String> sender;
        private final BiConsumer<Integer, String> onClose;
        private final Consumer<Throwable> onError;
        /**
         * Holds the fragments of a text message until the last one arrives; listener methods are
         * invoked one at a time, so no locking is needed.
         */
        private final List<CharSequence> chunks = new ArrayList<>();

        Listener(ObjectMapper json, Consumer<JsonNode> onFrame, Consumer<String> sender,
                BiConsumer<Integer, String> onClose, Consumer<Throwable> onError) {
            this.json = json;
            this.onFrame = onFrame;
            this.sender = sender;
            this.onClose = onClose;
            this.onError = onError;
        }

        @Override
        public void onOpen(WebSocket ws) {
            // Requests one message; onText requests the next only after handling the current one,
            // so at most one message is pending.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Copied with toString because returning null from onText lets the WebSocket reuse
            // data once the method returns.
            chunks.add(data.toString());
            // Only a complete message is parsed; earlier fragments just accumulate.
            if (last) {
                StringBuilder buf = new StringBuilder();
                for (CharSequence c : chunks) buf.append(c);
                chunks.clear();
                try {
                    handleFrame(buf.toString());
                } catch (RuntimeException e) {
                    // A runtime failure from handling or from onFrame is logged and the frame
                    // dropped, so the stream keeps running.
                    LOG.warn("dropping unprocessable WebSocket frame", e);
                }
            }
            // Requested after every fragment, including non-final ones and failed frames, so
            // delivery never stalls.
            ws.request(1);
            return null;
        }

        /** Drops unparseable text, answers a {@code ping} with a {@code pong}
         *  and hands every other frame to {@code onFrame}. */
        private void handleFrame(String text) {
            JsonNode frame;
            try {
                frame = json.readTree(text);
            } catch (JacksonException ignored) {
                return;   // malformed frame: ignored
            }
            // A frame whose type is ping is answered at once with its ts echoed, a missing ts
            // becoming an empty string; for example {"type":"ping","ts":"42"} sends
            // {"type":"pong","ts":"42"}, while a frame that is not an object has no type and goes
            // to onFrame.
            if ("ping".equals(frame.path("type").asText())) {
                String ts = frame.path("ts").asText("");
                sender.accept(json.createObjectNode().put("type", "pong").put("ts", ts).toString());
            } else {
                onFrame.accept(frame);
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Forwards the status code and reason unchanged.
            onClose.accept(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Errors go straight to the callback; by the WebSocket contract no further listener
            // methods follow onError.
            onError.accept(error);
        }
    }
}
