package ca.lanrazo.tenon.client;

import ca.lanrazo.tenon.api.ErrorResponse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * Package-private HTTP/JSON plumbing shared by the typed clients.
 *
 * <p>Owns the JDK {@link HttpClient}, the base URL, the ObjectMapper, and the uniform error mapping
 * (non-2xx &rarr; typed {@link TenonException}). No per-resource branching lives here.</p>
 */
final class HttpTransport {

    /**
     * Sent as Accept on every request and as Content-Type on those with a body.
     */
    private static final String JSON = "application/json";

    private final String baseUrl;
    private final HttpClient http;
    private final ObjectMapper mapper;

    HttpTransport(String baseUrl, HttpClient http, ObjectMapper mapper) {
        this.baseUrl = baseUrl;
        this.http = http;
        this.mapper = mapper;
    }

    /** GET returning the raw body text. */
    String getText(String path) {
        HttpResponse<String> resp = send(request(path).GET().build());
        return resp.body();
    }

    /** GET returning a single JSON object. */
    <T> T get(String path, Class<T> type) {
        return read(send(request(path).GET().build()), type);
    }

    /** GET returning a JSON array (e.g. the component registry's {@code GET /components}). */
    <T> List<T> getList(String path, TypeReference<List<T>> type) {
        return readList(send(request(path).GET().build()), type);
    }

    /** POST a JSON body, returning a JSON object (use {@link #post(String, Object)} for 204). */
    <T> T post(String path, Object body, Class<T> type) {
        return read(sendJson("POST", path, body), type);
    }

    /** POST a JSON body, ignoring the response body (good for 204 No Content endpoints). */
    void post(String path, Object body) {
        sendJson("POST", path, body);
    }

    /** PATCH a JSON body, returning a JSON object. */
    <T> T patch(String path, Object body, Class<T> type) {
        return read(sendJson("PATCH", path, body), type);
    }

    /** DELETE, returning a JSON object. */
    <T> T delete(String path, Class<T> type) {
        return read(send(request(path).DELETE().build()), type);
    }

    /** DELETE, ignoring the response body. */
    void delete(String path) {
        send(request(path).DELETE().build());
    }

    private HttpResponse<String> sendJson(String method, String path, Object body) {
        return send(
                request(path)
                        .method(method, json(body))
                        .header("Content-Type", JSON)
                        .build());
    }

    private HttpRequest.Builder request(String path) {
        // baseUrl must have no trailing slash and path must start with "/"; URI.create throws on
        // an illegal path.
        return HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Accept", JSON);
    }

    private HttpRequest.BodyPublisher json(Object value) {
        try {
            // An IOException from encoding becomes TenonException, so callers see a single
            // exception type.
            return HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(value));
        } catch (IOException e) {
            throw new TenonException("failed to encode request body", e);
        }
    }

    private HttpResponse<String> send(HttpRequest req) {
        HttpResponse<String> resp;
        try {
            // The whole body is buffered as a String; an empty body is "" rather than null.
            resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new TenonException("request to " + req.uri() + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the unchecked TenonException so
            // callers can still see it.
            Thread.currentThread().interrupt();
            throw new TenonException("request to " + req.uri() + " interrupted", e);
        }
        // Any status outside 200–299 is an error; redirects are not followed by a default client,
        // so a 3xx throws here.
        if (resp.statusCode() / 100 != 2) {
            throw error(resp);
        }
        return resp;
    }

    private TenonException error(HttpResponse<String> resp) {
        int status = resp.statusCode();
        // Defaults used when the body is not a JSON envelope or has null fields: code "error",
        // message the raw body.
        String code = "error";
        String message = resp.body();
        try {
            ErrorResponse err = mapper.readValue(resp.body(), ErrorResponse.class);
            if (err.code() != null) {
                code = err.code();
            }
            if (err.message() != null) {
                message = err.message();
            }
        } catch (IOException ignored) {
            // body wasn't a JSON error envelope; keep the raw body as the message.
        }
        // Only 400 and 404 get subtypes; every other status, including 5xx, is a plain
        // TenonException with its status.
        return switch (status) {
            case 400 -> new ValidationException(code, message);
            case 404 -> new NotFoundException(code, message);
            default -> new TenonException(status, code, message);
        };
    }

    private <T> T read(HttpResponse<String> resp, Class<T> type) {
        try {
            // An empty body, as a 204 returns, fails here, which is why 204 endpoints use the void
            // post or delete.
            return mapper.readValue(resp.body(), type);
        } catch (IOException e) {
            throw new TenonException("failed to decode response from " + resp.uri(), e);
        }
    }

    private <T> List<T> readList(HttpResponse<String> resp, TypeReference<List<T>> type) {
        try {
            return mapper.readValue(resp.body(), type);
        } catch (IOException e) {
            throw new TenonException("failed to decode response from " + resp.uri(), e);
        }
    }
}
