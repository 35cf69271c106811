package ca.lanrazo.tenon.ui.form;

/** A free-text field. {@code widget} is the display hint: {@code "text"}, or {@code "file"}
 *  (a path rendered with a Browse button). */
public record TextEntry(String name, String group, String label, String defaultValue,
                        String widget) implements SchemaField { }
