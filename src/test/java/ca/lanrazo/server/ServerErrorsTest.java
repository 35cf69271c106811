/*
 * Runs a real TestServer over HTTP and a WebSocket to check error responses. These cover the
 * status and JSON code for a missing project, malformed JSON and an oversized body, and 400 on
 * each listed body parser. The tests also cover replay and reuse of an idempotency key, and the
 * push of a change event to a subscriber. Each test opens its own server in try-with-resources, so
 * it is closed even when an assertion fails.
 */
package ca.lanrazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The error paths the handlers define, and the event WebSocket. */
class ServerErrorsTest {

    @Test
    void unknownProjectMalformedBodyAndOversizedBody() throws Exception {
        // The oversized-body check below depends on this constructor argument: a body carrying
        // 10,000 characters must be refused with 413.
        try (TestServer s = new TestServer(4096)) {
            TestServer.Res missing = s.get("/projects/no-such-project");
            assertEquals(404, missing.status());
            assertEquals("not_found", missing.json().path("code").asText());

            String id = s.newProject("errors");
            // The body is cut-off JSON, so parsing fails and the reply is 400 with code
            // validation_failed.
            TestServer.Res malformed = s.send("/projects/" + id + "/setup/name", "PUT", "{not json");
            assertEquals(400, malformed.status());
            assertEquals("validation_failed", malformed.json().path("code").asText());

            TestServer.Res big = s.post("/projects/" + id + "/parts:import-svg",
                    Map.of("content", "x".repeat(10_000)));
            assertEquals(413, big.status());
            assertEquals("payload_too_large", big.json().path("code").asText());
        }
    }

    @Test
    void malformedJsonIsAClientErrorOnEveryBodyParser() throws Exception {
        try (TestServer s = new TestServer()) {
            String id = s.newProject("malformed");
            // The part id comes from the import response and gives the part-scoped prefix for the
            // path-group and path-query routes.
            String pp = "/projects/" + id + "/parts/" + s.importSquare(id).path("part").path("id").asText();
            for (String path : List.of("/projects/" + id + "/operations", "/projects/" + id + "/groups",
                    pp + "/path-groups", pp + "/paths:query", "/tools")) {
                // The body is valid JSON up to a trailing comma and then ends, so every parser in
                // the list must answer 400; the path is the failure message.
                assertEquals(400, s.post(path, "{\"type\": \"contour\", ").status(), path);
            }
            // Export options are optional: a malformed body falls back to the defaults.
            assertEquals(200, s.post("/projects/" + id + "/export/svg", "{\"layers\": ").status());
        }
    }

    @Test
    void idempotentReplayRunsTheRequestOnce() throws Exception {
        try (TestServer s = new TestServer()) {
            // Same key and same body twice: the second reply must repeat the first, body and 201
            // status alike.
            TestServer.Res first = s.send("/projects:new", "POST", Map.of("name", "once"), "Idempotency-Key", "k-1");
            TestServer.Res replay = s.send("/projects:new", "POST", Map.of("name", "once"), "Idempotency-Key", "k-1");
            assertEquals(201, replay.status());
            assertEquals(first.body(), replay.body());
            // A single project in the listing shows the replay did not run the handler a second
            // time.
            assertEquals(1, s.get("/projects").json().size());
            TestServer.Res reuse = s.send("/projects:new", "POST", Map.of("name", "other"), "Idempotency-Key", "k-1");
            // Reusing the key with a different body is refused with 422 rather than replayed.
            assertEquals(422, reuse.status());
        }
    }

    @Test
    void subscriberReceivesEventAfterChange() throws Exception {
        try (TestServer s = new TestServer()) {
            String id = s.newProject("ws");
            BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
            WebSocket ws = s.http.newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + s.app.port() + "/v1/events"), new WebSocket.Listener() {
                        // A text message may arrive in several fragments; they are gathered here
                        // until last is true.
                        private final StringBuilder buf = new StringBuilder();

                        @Override
                        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                            buf.append(data);
                            if (last) {
                                try {
                                    // Each whole message is parsed and handed to the queue the
                                    // test thread reads; a parse failure is rethrown from the
                                    // listener.
                                    frames.add(TestServer.JSON.readTree(buf.toString()));
                                } catch (Exception e) {
                                    throw new IllegalStateException(e);
                                }
                                // Clearing the buffer readies it for the next message.
                                buf.setLength(0);
                            }
                            // The default onOpen requests only one message, so without asking for
                            // the next one no further frames would be delivered.
                            w.request(1);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            ws.sendText(TestServer.JSON.writeValueAsString(Map.of("type", "subscribe", "project_id", id)), true);
            // Waits for the subscribe acknowledgement, so the change below happens once the
            // subscription is in place.
            awaitFrame(frames, "ack");

            s.put("/projects/" + id + "/setup/name", Map.of("name", "Pushed"));
            // Frames of other types are skipped until this one arrives or the ten seconds run out.
            JsonNode event = awaitFrame(frames, "project.setup.changed");
            assertEquals(id, event.path("project_id").asText());
            assertEquals("Pushed", event.path("data").path("name").asText());
            // Closes the socket at once, without a close handshake.
            ws.abort();
        }
    }

    /**
     * Polls with whatever time is left before one shared 10 s deadline, dropping frames of other
     * types, and returns the first match.
     */
    private static JsonNode awaitFrame(BlockingQueue<JsonNode> frames, String type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            JsonNode f = frames.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (f != null && type.equals(f.path("type").asText())) return f;
        }
        // Reached only on timeout: asserting that null is non-null always fails with the message,
        // and the return is there only so the method compiles.
        assertNotNull(null, "no " + type + " frame");
        return null;
    }
}
