/*
 * Static helpers the library handlers share for reading requests and writing errors. The body is
 * parsed once into a Jackson JsonNode, and each typed read returns null when the field is absent
 * or has the wrong JSON type. Each *Or variant turns that null into a caller-supplied fallback, so
 * optional fields fall back to defaults while required fields can still be checked for null.
 */
package ca.lanrazo.server.api.http.library;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Shared HTTP plumbing for the library handlers — error envelopes, body
 * parsing, path UUID parsing, and JsonNode field reads.
 */
final class LibraryHttp {

    private LibraryHttp() {}

    /**
     * Writes a JSON error object with "code" first, then "message", since LinkedHashMap keeps
     * insertion order.
     */
    static void error(Context ctx, int status, String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("code", code);
        err.put("message", message);
        ctx.status(status).json(err);
    }

    /**
     * Returns null for a missing or blank body, for any body whose trimmed text does not start
     * with "{" (so a top-level array or scalar is rejected), and for JSON that fails to
     * deserialize. Callers cannot tell these cases apart.
     */
    @Nullable
    static JsonNode parseBody(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) return null;
        String trimmed = raw.trim();
        if (!trimmed.startsWith("{")) return null;
        try {
            return ctx.bodyAsClass(JsonNode.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the "id" path parameter and returns null instead of throwing when it is not a valid
     * UUID string.
     */
    @Nullable
    static UUID parseUuid(Context ctx) {
        try {
            return UUID.fromString(ctx.pathParam("id"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    static String optString(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && node.isTextual() ? node.asText() : null;
    }

    @Nullable
    static Double readDouble(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && node.isNumber() ? node.asDouble() : null;
    }

    static double readDoubleOr(JsonNode body, String field, double fallback) {
        Double v = readDouble(body, field);
        return v == null ? fallback : v;
    }

    /**
     * canConvertToInt accepts any numeric node within int range, so a fractional value such as 3.7
     * is truncated to 3. A quoted "3" is rejected.
     */
    @Nullable
    static Integer readInt(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && node.canConvertToInt() ? node.asInt() : null;
    }

    static int readIntOr(JsonNode body, String field, int fallback) {
        Integer v = readInt(body, field);
        return v == null ? fallback : v;
    }

    /**
     * Any present, non-null node goes through asBoolean rather than being treated as absent, so a
     * string such as "no" reads as false. Only a missing field or JSON null yields null.
     */
    @Nullable
    static Boolean readBoolean(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && !node.isNull() ? node.asBoolean() : null;
    }

    static boolean readBooleanOr(JsonNode body, String field, boolean fallback) {
        Boolean value = readBoolean(body, field);
        return value == null ? fallback : value;
    }

}
