package ca.lanrazo.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * JSON tree helpers for the event reducer's payload reads: typed decoding through
 * one ObjectMapper, plus small tree-walk helpers for reading payload fields.
 */
final class ReducerJson {
    private final ObjectMapper json;

    ReducerJson(ObjectMapper json) {
        this.json = json;
    }

    /** Typed decode of an event payload node. A structurally malformed payload throws
     *  an {@link IllegalStateException}. */
    <T> T convert(JsonNode node, Class<T> type) {
        try {
            // Here a JsonProcessingException is turned into an unchecked IllegalStateException
            // that names the target type.
            return json.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("malformed event payload for " + type.getSimpleName(), e);
        }
    }

    /** Typed decode for parameterized targets. */
    <T> T convert(JsonNode node, TypeReference<T> type) {
        // convertValue reports failures as IllegalArgumentException, not the IllegalStateException
        // the Class overload throws.
        return json.convertValue(node, type);
    }

    /** Typed decode of a collection payload node into a list. */
    <T> List<T> convertList(JsonNode node, Class<T> elem) {
        return json.convertValue(node,
                json.getTypeFactory().constructCollectionType(List.class, elem));
    }

    /** Typed decode of an optional payload field (null when absent or JSON null). */
    @Nullable
    <T> T nullable(JsonNode d, String field, Class<T> type) {
        JsonNode n = d.get(field);
        // A present but wrongly shaped value still throws through convert.
        return n == null || n.isNull() ? null : convert(n, type);
    }

    /** Patch-by-presence: applies the action only when the field is present
     *  (present-null included). */
    static void applyIf(JsonNode d, String field, Consumer<JsonNode> action) {
        // has() is true for a field set to JSON null, so the action can receive a NullNode and
        // must handle it.
        if (d.has(field)) {
            action.accept(d.get(field));
        }
    }

    /** The texts of an array node's elements, as a list (empty for a null node). */
    static List<String> names(@Nullable JsonNode array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            // asText on object or array elements gives an empty string rather than failing.
            array.forEach(n -> out.add(n.asText()));
        }
        return out;
    }

    /** A present field's text value. */
    static String text(JsonNode d, String field) {
        // An absent field makes get return null, which then throws NullPointerException; use
        // textOrNull for optional fields.
        return d.get(field).asText();
    }

    /** A field's text, or null when the field is absent or JSON null. */
    @Nullable
    static String textOrNull(JsonNode d, String field) {
        JsonNode n = d.get(field);
        return n == null || n.isNull() ? null : n.asText();
    }

    /** A field's numeric value — same contract as {@link #textOrNull}. */
    @Nullable
    static Double dbl(JsonNode d, String field) {
        JsonNode n = d.get(field);
        // asDouble turns non-numeric text into 0.0 instead of returning null.
        return n == null || n.isNull() ? null : n.asDouble();
    }

    /** Nullable text read for a node the caller already fetched. */
    @Nullable
    static String nodeTextOrNull(@Nullable JsonNode n) {
        return n == null || n.isNull() ? null : n.asText();
    }

    /** Nullable numeric for an already-fetched node — same contract as {@link #nodeTextOrNull}. */
    @Nullable
    static Double nodeDblOrNull(@Nullable JsonNode n) {
        return n == null || n.isNull() ? null : n.asDouble();
    }
}
