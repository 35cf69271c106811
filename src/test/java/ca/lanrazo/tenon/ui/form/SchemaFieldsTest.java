/*
 * Checks that a JSON schema's properties become typed form fields, sorted by x-order rather than
 * declaration order.
 */
package ca.lanrazo.tenon.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchemaFieldsTest {

    @Test
    void convertsEachPropertyKindToItsFieldInSchemaOrder() {
        String schema = """
                {"properties": {
                  "font": {"type": "string", "x-widget": "file", "x-order": 2},
                  "width": {"type": "number", "minimum": 10, "maximum": 600, "default": 120,
                            "x-group": "Size", "x-label": "Width (mm)", "x-order": 0},
                  "joint": {"type": "string", "enum": ["finger", "tab"], "default": "tab",
                            "x-enumLabels": {"finger": "Finger joint"}, "x-order": 1}
                }}""";

        List<SchemaField> fields = SchemaFields.parse(schema);

        // Defaults show in the expected list. Without x-group the group is Parameters, and without
        // x-label the label is the property key. An enum value missing from x-enumLabels is
        // labelled by its own value. A string with no default gets an empty one, and x-widget is
        // kept as the last argument.
        assertEquals(List.of(
                new NumberField("width", "Size", "Width (mm)", 120, 10, 600),
                new ChoiceField("joint", "Parameters", "joint",
                        List.of(new Choice("finger", "Finger joint"), new Choice("tab", "tab")), "tab"),
                new TextEntry("font", "Parameters", "font", "", "file")), fields);
    }
}
