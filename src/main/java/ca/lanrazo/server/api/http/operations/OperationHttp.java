package ca.lanrazo.server.api.http.operations;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Request-shape utilities — body parsing, optional-body parsing, error-envelope helper, and small
 * JsonNode readers.
 *
 * <p><b>Convention: these helpers do not throw.</b> Body-parse and field-parse helpers return
 * either the parsed value or {@code null}; the calling handler interprets that and emits an error
 * response.
 */
final class OperationHttp {

  private OperationHttp() {}

  /** Writes a structured JSON error envelope at {@code status}. */
  static void error(Context ctx, int status, String code, String message) {
    Map<String, Object> err = new LinkedHashMap<>();
    err.put("code", code);
    err.put("message", message);
    ctx.status(status).json(err);
  }

  /**
   * Parses the request body as a JSON object, returning {@code null} on a blank, non-object or
   * malformed body.
   *
   * @apiNote <b>The return may be {@code null}.</b> Treat null as a request rejection rather than a
   *     server bug.
   */
  @Nullable
  static JsonNode parseBody(Context ctx) {
    String raw = ctx.body();
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String trimmed = raw.trim();
    // A cheap prefix check keeps arrays and scalars such as "[1]" or "42" out of the parser, so
    // only JSON objects are accepted.
    if (!trimmed.startsWith("{")) {
      return null;
    }
    try {
      return ctx.bodyAsClass(JsonNode.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Like {@link #parseBody}. Returns {@code null} both on an empty body and on malformed JSON.
   *
   * @apiNote <b>The return may be {@code null}.</b> Same contract as {@link #parseBody}.
   */
  @Nullable
  static JsonNode parseBodyOptional(Context ctx) {
    String raw = ctx.body();
    // This blank check repeats the one in parseBody, so the two methods behave the same way.
    if (raw == null || raw.isBlank()) {
      return null;
    }
    return parseBody(ctx);
  }

  /**
   * Returns the textual field {@code field} or {@code null} if absent or not textual.
   *
   * @apiNote <b>The return may be {@code null}.</b> Callers branch on null to decide "field was
   *     absent" vs "supplied and empty".
   */
  @Nullable
  static String optString(JsonNode body, String field) {
    JsonNode node = body.get(field);
    // A number or boolean under the key returns null, the same as a missing key.
    return node != null && node.isTextual() ? node.asText() : null;
  }

  /**
   * Returns {@code value} when it is non-null AND non-blank; otherwise returns {@code fallback}.
   */
  static String firstNonBlank(@Nullable String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }
}
