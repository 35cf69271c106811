/*
 * Immutable enum form row holding its options, label, group and default value.
 */
package ca.lanrazo.tenon.ui.form;

import java.util.List;

/** A discrete options (enum) field. */
public record ChoiceField(String name, String group, String label,
                          List<Choice> options, String defaultValue) implements SchemaField {
    /**
     * List.copyOf rejects a null list or null entries.
     */
    public ChoiceField { options = List.copyOf(options); }
}
