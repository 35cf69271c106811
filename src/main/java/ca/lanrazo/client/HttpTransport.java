/*
 * Builds and sends the client's HTTP requests. One constructor wraps a real HttpClient as an
 * Exchange that reads bytes; the other accepts any Exchange. Both hand it to an HttpExchange that
 * uses the same ObjectMapper as request serialisation. Every primitive goes through builder, which
 * resolves the path and sets Accept and the timeout, then adds its own headers and passes the
 * built request to io.exchange and then io.interpret. The post, put, patch and delete calls stamp
 * an Idempotency-Key. postForLocation adds no If-Match, and postString adds neither header.
 */
package ca.lanrazo.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * HTTP plumbing: request building, JSON (de)serialisation, If-Match and Idempotency-Key headers. Thin over
 * java.net.http.HttpClient; each call builds an HttpRequest with the optional request timeout, delegates the
 * send-retry and response/error mapping to HttpExchange, and returns the typed result.
 */
final class HttpTransport {

  /** Sends a built request; injectable in place of an HttpClient. */
  @FunctionalInterface
  interface Exchange {
    /**
     * An IOException here is retried by HttpExchange; an InterruptedException is not.
     */
    HttpResponse<byte[]> send(HttpRequest req) throws IOException, InterruptedException;
  }

  private final URI baseUrl;
  private final ObjectMapper json;
  @Nullable private final Duration requestTimeout;
  private final HttpExchange io;

  HttpTransport(
      URI baseUrl,
      ObjectMapper json,
      HttpClient http,
      @Nullable Duration requestTimeout,
      RetryPolicy retry) {
    this(
        baseUrl,
        json,
        req -> http.send(req, HttpResponse.BodyHandlers.ofByteArray()),
        requestTimeout,
        retry);
  }

  HttpTransport(
      URI baseUrl,
      ObjectMapper json,
      Exchange exchange,
      @Nullable Duration requestTimeout,
      RetryPolicy retry) {
    this.baseUrl = baseUrl;
    this.json = json;
    this.requestTimeout = requestTimeout;
    this.io = new HttpExchange(exchange, retry, json);
  }

  // ---- HTTP primitives ------------------------------------------------

  <T> T get(String path, Class<T> response) {
    return send(builder(path).GET().build(), response);
  }

  /** GET a JSON body deserialised with an explicit parameterized type (e.g. List&lt;GroupDto&gt;). */
  <T> T get(String path, JavaType response) {
    // Repeats interpret's 2xx handling because interpret only takes a Class. An empty 2xx body
    // yields null.
    final var resp = io.exchange(builder(path).GET().build());
    final var status = resp.statusCode();
    if (status >= 200 && status < 300) {
      if (resp.body().length == 0) {
        return null;
      }
      try {
        return json.readValue(resp.body(), response);
      } catch (IOException e) {
        throw io.malformed(status, e);
      }
    }
    throw io.interpretError(resp);
  }

  <T> T post(String path, @Nullable Object body, Class<T> response) {
    return post(path, body, response, null);
  }

  <T> T post(String path, @Nullable Object body, Class<T> response, @Nullable Long ifMatch) {
    // A null body is sent as noBody, and then no Content-Type header is set.
    final var b = builder(path).POST(serialize(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    applyIfMatch(b, ifMatch);
    // The key is generated once per call, before the request is built. HttpExchange retries by
    // resending that same built request, so every retry of one call carries the same key, while a
    // second call gets a new one.
    applyIdempotencyKey(b);
    return send(b.build(), response);
  }

  <T> T put(String path, @Nullable Object body, Class<T> response, @Nullable Long ifMatch) {
    final var b = builder(path).PUT(serialize(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    applyIfMatch(b, ifMatch);
    applyIdempotencyKey(b);
    return send(b.build(), response);
  }

  <T> T patch(String path, @Nullable Object body, Class<T> response, @Nullable Long ifMatch) {
    // HttpRequest.Builder has no PATCH shortcut, so the method is named explicitly.
    final var b = builder(path).method("PATCH", serialize(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    applyIfMatch(b, ifMatch);
    applyIdempotencyKey(b);
    return send(b.build(), response);
  }

  void delete(String path, @Nullable Long ifMatch) {
    final var b = builder(path).DELETE();
    applyIfMatch(b, ifMatch);
    applyIdempotencyKey(b);
    // Void.class makes interpret skip body parsing, but it still throws on any non-2xx status.
    send(b.build(), Void.class);
  }

  @Nullable <T> T delete(String path, @Nullable Class<T> response, @Nullable Long ifMatch) {
    final var b = builder(path).DELETE();
    applyIfMatch(b, ifMatch);
    applyIdempotencyKey(b);
    return send(b.build(), response);
  }

  /** POST whose 2xx answer has no body; returns its Location header, or null when it has none. */
  @Nullable String postForLocation(String path, @Nullable Object body) {
    final var b = builder(path).POST(serialize(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    applyIdempotencyKey(b);
    final var resp = io.exchange(b.build());
    // Called only for its status check, which throws on non-2xx; any response body is ignored.
    io.interpret(resp, Void.class);
    // Returns the first Location header if there are several.
    return resp.headers().firstValue("Location").orElse(null);
  }

  /** POST whose 2xx body is returned as a raw UTF-8 string. */
  String postString(String path, @Nullable Object body) {
    // No If-Match or Idempotency-Key here. The 2xx body is decoded as UTF-8 and never parsed as
    // JSON.
    final var b = builder(path).POST(serialize(body));
    if (body != null) {
      b.header("Content-Type", "application/json");
    }
    final var resp = io.exchange(b.build());
    final var status = resp.statusCode();
    if (status >= 200 && status < 300) {
      return new String(resp.body(), StandardCharsets.UTF_8);
    }
    throw io.interpretError(resp);
  }

  // ---- Helpers --------------------------------------------------------

  private HttpRequest.Builder builder(String path) {
    // URI.resolve treats a path beginning with "/" as absolute. With a base path of /api/,
    // "/projects/1" resolves to /projects/1, while "projects/1" resolves to /api/projects/1.
    final var b = HttpRequest.newBuilder(baseUrl.resolve(path)).header("Accept", "application/json");
    if (requestTimeout != null) {
      b.timeout(requestTimeout);
    }
    return b;
  }

  private static void applyIfMatch(HttpRequest.Builder b, @Nullable Long ifMatch) {
    if (ifMatch != null) {
      // The revision goes out as a bare decimal string, for example 42 becomes "42".
      b.header("If-Match", ifMatch.toString());
    }
  }

  /** Stamps a fresh random UUID on every mutating request. */
  private static void applyIdempotencyKey(HttpRequest.Builder b) {
    b.header("Idempotency-Key", UUID.randomUUID().toString());
  }

  private HttpRequest.BodyPublisher serialize(@Nullable Object body) {
    if (body == null) {
      return HttpRequest.BodyPublishers.noBody();
    }
    try {
      return HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body));
    } catch (JsonProcessingException e) {
      // Serialisation fails before any request exists, so nothing is sent and the retry loop is
      // never entered.
      throw new IllegalArgumentException("failed to serialise request body", e);
    }
  }

  private <T> T send(HttpRequest req, @Nullable Class<T> response) {
    // All class-typed calls share this two-step path: send with retry, then map the status and
    // body.
    final var resp = io.exchange(req);
    return io.interpret(resp, response);
  }
}
