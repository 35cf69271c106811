package ca.lanrazo.tenon.ui.form;

/** One form row, derived from a JSON-Schema property. Numbers carry their bounds; enums carry
 *  their options; strings carry a text/file widget. */
public sealed interface SchemaField permits NumberField, ChoiceField, TextEntry {
    /**
     * Key used both to read the current value from the values map and to report edits.
     */
    String name();
    /**
     * Section header text; fields with equal group strings share one section.
     */
    String group();
    String label();
}
