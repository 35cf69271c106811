package ca.lanrazo.server.api.http.groups;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Decodes the per-group override body into staged, typed values, reusing {@link JsonCoerce}'s
 * strict decoders. A field whose JSON value is {@code null} <em>clears</em> that override; an
 * absent field is left untouched. Staged here (not written) so a bad value is reported before
 * any mutation.
 */
final class GroupOverrides {
    private GroupOverrides() {}

    /** The override fields accepted for a group. */
    static final List<String> FIELDS = List.of(
            "tool_preset_id", "h_feed_rate", "v_feed_rate", "depth_of_cut", "stepover",
            "rpm", "direction", "coolant", "finish_pass", "spring_pass", "clear_shoulders",
            "expanded", "auto_optimize", "entry_strategy");

    /**
     * Decodes every field of {@code body} into {@code out} (staged), erroring on an unknown field
     * or a mistyped/garbage value. Returns {@code null} on success, else a client-facing message.
     */
    static @Nullable String parse(JsonNode body, Map<String, Object> out) {
        Iterator<String> names = body.fieldNames();
        while (names.hasNext()) {
            String field = names.next();
            // Parsing stops at the first bad field and returns its message. Values staged earlier
            // stay in out, so callers should apply only after a null result.
            if (!FIELDS.contains(field)) return "unknown group override: " + field;
            try {
                out.put(field, decode(field, body.get(field)));
            } catch (JsonCoerce.BadValue e) {
                return e.getMessage();
            }
        }
        return null;
    }

    /** Decodes one override value: JSON {@code null} clears (null); anything else is coerced. */
    private static @Nullable Object decode(String field, @Nullable JsonNode v) {
        // These two are plain booleans, not clearable overrides.
        if ("expanded".equals(field) || "auto_optimize".equals(field)) {
            // These two are checked before the null test, so a JSON null for them is handed to
            // requireBool rather than treated as a clear.
            return JsonCoerce.requireBool(field, v);
        }
        // A present JSON null clears the override. An absent field never reaches this point
        // because parse only iterates the fields that are present.
        if (v == null || v.isNull()) return null; // null clears the override
        return decodeNonNull(field, v);
    }

    private static Object decodeNonNull(String field, JsonNode v) {
        return switch (field) {
            // The id must be a JSON string; a number or object is rejected by requireText before
            // UUID parsing.
            case "tool_preset_id" -> JsonCoerce.parseUuid(field, JsonCoerce.requireText(field, v).asText());
            case "h_feed_rate", "v_feed_rate", "depth_of_cut", "stepover", "finish_pass" ->
                    JsonCoerce.requireNumber(field, v);
            case "rpm" -> JsonCoerce.requireInt(field, v);
            case "direction" -> JsonCoerce.enumValue(CutDirection.class, field, JsonCoerce.requireText(field, v));
            case "coolant" -> JsonCoerce.enumValue(Coolant.class, field, JsonCoerce.requireText(field, v));
            case "spring_pass", "clear_shoulders" -> JsonCoerce.requireBool(field, v);
            case "entry_strategy" -> JsonCoerce.decodeEntryStrategy(v);
            // Reached only if FIELDS gains a name with no case here; "expanded" and
            // "auto_optimize" never get this far.
            default -> throw new JsonCoerce.BadValue("unhandled override: " + field);
        };
    }
}
