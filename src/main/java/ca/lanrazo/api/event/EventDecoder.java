/*
 * Turns a JSON envelope into one of the sealed Event carriers by reading its textual "type" field.
 * Keepalives and frames with no textual type give null. "ack" and "error" get their own records.
 * After that, prefix and name checks route to library, job and project-set events, and every other
 * type falls into ProjectEvent. The private readers return null when a field is absent or of the
 * wrong JSON kind; ts can throw.
 */
package ca.lanrazo.api.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import javax.annotation.Nullable;

/** Decodes a raw server frame into a typed {@link Event}. */
public final class EventDecoder {

    private EventDecoder() {
    }

    /**
     * Decode a {@code {type, project_id, revision, ts, data}} envelope. Returns
     * {@code null} for a null frame, a frame without a textual type, and
     * {@code ping}/{@code pong} keepalives.
     */
    @Nullable
    public static Event decode(JsonNode frame) {
        if (frame == null) {
            return null;
        }
        // text only accepts string nodes, so a frame like {"type": 5} is dropped just like one
        // with no type.
        String type = text(frame, "type");
        if (type == null || "ping".equals(type) || "pong".equals(type)) {
            return null;
        }

        switch (type) {
            case "ack":
                return new Ack(text(frame, "for"),
                    frame.path("ok").asBoolean(false),
                    text(frame, "project_id"),
                    text(frame, "channel"),
                    optLong(frame, "revision"));
            case "error":
                return new ErrorFrame(text(frame, "for"),
                    text(frame, "code"),
                    text(frame, "message"),
                    text(frame, "project_id"));
            default:
                break;
        }

        if (type.startsWith("library.")) {
            return new LibraryEvent(type, ts(frame), frame.path("data"));
        }
        if (type.startsWith("toolpath.job.")) {
            return new JobEvent(type, text(frame, "project_id"), optLong(frame, "revision"),
                ts(frame), frame.path("data"));
        }
        // "project.closed" is a project-set event only when the frame has no revision field; a
        // closed frame that carries "revision": 3 falls through to ProjectEvent.
        if ("project.created".equals(type) || "project.renamed".equals(type)
            || ("project.closed".equals(type) && !frame.has("revision"))) {
            return new ProjectsEvent(type, ts(frame), frame.path("data"));
        }
        // A missing or non-numeric revision becomes 0 here, while JobEvent and Ack keep it null
        // through optLong.
        return new ProjectEvent(type,
            text(frame, "project_id"),
            frame.path("revision").asLong(0L),
            ts(frame),
            frame.path("data"));
    }

    @Nullable
    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v != null && v.isTextual() ? v.asText() : null;
    }

    @Nullable
    private static Long optLong(JsonNode node, String field) {
        JsonNode v = node.get(field);
        // Only JSON number nodes count, so a quoted "7" gives null, not 7.
        return v != null && v.isNumber() ? v.asLong() : null;
    }

    @Nullable
    private static Instant ts(JsonNode node) {
        String raw = text(node, "ts");
        // Instant.parse accepts only ISO-8601 instant text; anything else throws
        // DateTimeParseException out of decode.
        return raw == null ? null : Instant.parse(raw);
    }
}
