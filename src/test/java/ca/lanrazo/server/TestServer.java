/*
 * Starts a server backed by a library file in a fresh temporary directory, and wraps java.net.http
 * calls so each test gets the status, the raw body and the parsed JSON in one record. The
 * constructors create the directory and start the app on a free port. Every request builds its URL
 * from base(), which reads that port, so requests only work between construction and close. The
 * verb helpers all end in the private send(builder), which applies a timeout and tries to parse
 * the reply. newProject, state and importSquare chain those calls, and close stops the app and
 * then removes the directory tree.
 */
package ca.lanrazo.server;

import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.server.config.ServerConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.Javalin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/** A LanraZo server on a free port with a temporary library file, plus a tiny JSON HTTP client. */
final class TestServer implements AutoCloseable {

    /**
     * Serialises request bodies and parses replies, so both directions use the same JsonMappers
     * settings.
     */
    static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    /**
     * Holds library.db for this server only; close deletes it with everything under it.
     */
    final Path dir;
    final Javalin app;
    final HttpClient http = HttpClient.newHttpClient();

    /** One HTTP exchange: status, raw body, and the body parsed as JSON (null when not JSON). */
    record Res(int status, String body, JsonNode json) {}

    TestServer() throws IOException {
        this(ServerConfig.DEFAULT_MAX_REQUEST_SIZE);
    }

    /**
     * The limit goes into withMaxRequestSize, so the running server enforces the size a test
     * passes instead of the default.
     */
    TestServer(long maxRequestSize) throws IOException {
        dir = Files.createTempDirectory("lanrazo-server-test");
        ServerConfig config = new ServerConfig(0, dir.resolve("library.db")).withMaxRequestSize(maxRequestSize);
        // Javalin's start(0) binds any free port; base() reads the port actually chosen.
        app = Server.create(config, Instant.now()).start(0);
    }

    String base() {
        return "http://localhost:" + app.port();
    }

    Res get(String path) {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).GET());
    }

    Res post(String path, Object body) {
        return send(path, "POST", body);
    }

    Res put(String path, Object body) {
        return send(path, "PUT", body);
    }

    Res patch(String path, Object body) {
        return send(path, "PATCH", body);
    }

    Res delete(String path) {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).DELETE());
    }

    /** Sends {@code body} as JSON (a String is sent verbatim). */
    Res send(String path, String method, Object body, String... headers) {
        String text;
        try {
            // A String passes through untouched, which lets a test send text that is not valid
            // JSON; any other object is serialised with JSON.
            text = body instanceof String s ? s : JSON.writeValueAsString(body);
        } catch (IOException e) {
            // Rewrapped as unchecked so the verb helpers need no throws clause.
            throw new IllegalArgumentException(e);
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(text));
        // Headers are alternating name and value strings, as HttpRequest.Builder.headers expects;
        // an odd count makes the builder throw IllegalArgumentException.
        if (headers.length > 0) b.headers(headers);
        return send(b);
    }

    private Res send(HttpRequest.Builder b) {
        try {
            // The 60-second timeout turns a hung server into a failed test instead of a stalled
            // build.
            HttpResponse<String> r = http.send(b.timeout(Duration.ofSeconds(60)).build(),
                    HttpResponse.BodyHandlers.ofString());
            JsonNode json = null;
            try {
                // A blank body and a body that fails to parse both leave json null, so callers
                // must check the status or the body before using json().
                json = r.body().isBlank() ? null : JSON.readTree(r.body());
            } catch (IOException notJson) {
                // G-code, SVG and other text bodies.
            }
            return new Res(r.statusCode(), r.body(), json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Creates a project and returns its id. */
    String newProject(String name) {
        // path() does not throw on missing fields, so a reply without project.id gives empty text
        // instead of an exception.
        return post("/projects:new", Map.of("name", name)).json().path("project").path("id").asText();
    }

    /** The project's full state. */
    JsonNode state(String projectId) {
        return get("/projects/" + projectId).json();
    }

    /** A 40 x 20 rectangle, as SVG text. */
    static final String SQUARE_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40mm\" height=\"20mm\""
            + " viewBox=\"0 0 40 20\"><rect x=\"0\" y=\"0\" width=\"40\" height=\"20\"/></svg>";

    /** Imports {@link #SQUARE_SVG} and returns the new part's state ({part, paths}). */
    JsonNode importSquare(String projectId) {
        Res r = post("/projects/" + projectId + "/parts:import-svg",
                Map.of("content", SQUARE_SVG, "name", "square"));
        // Fails at once with the status and body, instead of failing later on a missing part.
        if (r.status() != 200) throw new AssertionError("import failed: " + r.status() + " " + r.body());
        JsonNode parts = state(projectId).path("parts");
        // Takes the last entry of parts, which is the new part when imports append to the list.
        return parts.get(parts.size() - 1);
    }

    @Override
    public void close() {
        // The app stops first, so the server is done with library.db before its directory is
        // deleted.
        app.stop();
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk lists a directory before its contents; reverse order puts deeper paths
            // first, so files go before their directories. Results of delete() are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // Best-effort cleanup of the temporary directory.
        }
    }
}
