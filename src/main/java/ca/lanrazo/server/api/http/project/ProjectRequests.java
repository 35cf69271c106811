package ca.lanrazo.server.api.http.project;

import io.javalin.http.Context;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Tiny body-parsing helpers for the project-lifecycle handlers. The request bodies are always
 * small, optional JSON objects (e.g. "create" may send an optional {@code name}) with primitive
 * string/boolean fields, so Javalin's built-in Jackson mapping ({@link Context#bodyAsClass}) is all
 * we need.
 */
final class ProjectRequests {

    private ProjectRequests() {}

    /**
     * True when the request carries a non-blank body. Used to distinguish "no body" (fine for {@code
     * create}) from "body present but not a JSON object".
     */
    static boolean hasContent(Context ctx) {
        String raw = ctx.body();
        return raw != null && !raw.isBlank();
    }

    /**
     * Parses the body as a flat JSON object map, or null when there is no content, the body is not
     * a JSON object (e.g. an array or scalar), or it cannot be parsed. Callers treat a null result as
     * a validation error once they know a body was actually sent.
     */
    @Nullable
    static Map<String, Object> parseBody(Context ctx) {
        String raw = ctx.body();
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        // Only a body whose first non-blank character is '{' is handed to the mapper, so arrays
        // and scalars come back null without a parse attempt.
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            // Every mapping failure becomes null, so callers can tell "malformed" from "absent"
            // only by also calling hasContent.
            return ctx.bodyAsClass(Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    static String readString(@Nullable Map<String, Object> body, String field, String defaultValue) {
        if (body == null) {
            return defaultValue;
        }
        Object v = body.get(field);
        // Non-string values are stringified, so a JSON 5 becomes "5"; an explicit JSON null falls
        // back to the default.
        return v == null ? defaultValue : v.toString();
    }

    static boolean readBoolean(@Nullable Map<String, Object> body, String field, boolean defaultValue) {
        if (body == null) {
            return defaultValue;
        }
        Object v = body.get(field);
        // Only a real JSON boolean counts; the string "true" or the number 1 yields the default.
        return v instanceof Boolean b ? b : defaultValue;
    }
}
