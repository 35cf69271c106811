/*
 * Turns a plugin's JSON Schema string into an ordered list of form rows. parse reads the top-level
 * properties object, builds one row per property through field, and sorts the rows by x-order.
 * field picks the row kind: an enum becomes a choice row, a string type a text row, and anything
 * else a number row.
 */
package ca.lanrazo.tenon.ui.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Parses a plugin's JSON Schema into ordered, grouped {@link SchemaField}s that drive the
 *  {@link ParamForm}. Honours the {@code x-group} / {@code x-order} / {@code x-label} UI hints
 *  the plugins emit, falling back to the property name with a default group. Pure
 *  (no JavaFX) so it is unit-testable. */
public final class SchemaFields {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SchemaFields() { }

    public static List<SchemaField> parse(String jsonSchema) {
        JsonNode properties;
        try {
            // A schema without properties yields a missing node with no entries, so the result is
            // an empty list.
            properties = MAPPER.readTree(jsonSchema).path("properties");
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid JSON Schema", e);
        }

        List<Ordered> out = new ArrayList<>();
        var it = properties.properties().iterator();
        while (it.hasNext()) {
            var e = it.next();
            JsonNode p = e.getValue();
            // Without x-order a property takes its reading position, e.g. the third one gets 2; an
            // explicit value may tie with that.
            int order = p.path("x-order").asInt(out.size());
            out.add(new Ordered(order, field(e.getKey(), p)));
        }
        // List.sort is stable, so rows with equal order keep schema order.
        out.sort(Comparator.comparingInt(Ordered::order));
        return out.stream().map(Ordered::field).toList();
    }

    private static SchemaField field(String name, JsonNode p) {
        String group = p.path("x-group").asText("Parameters");
        String label = p.path("x-label").asText(name);

        if (p.has("enum")) {
            JsonNode labels = p.path("x-enumLabels");
            List<Choice> options = new ArrayList<>();
            for (JsonNode v : p.get("enum")) {
                String value = v.asText();
                // A value missing from x-enumLabels is shown as itself.
                options.add(new Choice(value, labels.path(value).asText(value)));
            }
            return new ChoiceField(name, group, label, options, p.path("default").asText(""));
        }

        if ("string".equals(p.path("type").asText())) {
            return new TextEntry(name, group, label, p.path("default").asText(""),
                    p.path("x-widget").asText("text"));
        }

        // Absent bounds become infinities, so the spinner range is unbounded on that side.
        return new NumberField(name, group, label, p.path("default").asDouble(0),
                p.path("minimum").asDouble(Double.NEGATIVE_INFINITY),
                p.path("maximum").asDouble(Double.POSITIVE_INFINITY));
    }

    private record Ordered(int order, SchemaField field) { }
}
