package ca.lanrazo.tenon.ui.form;

/** A numeric (spinner) field with bounds. */
public record NumberField(String name, String group, String label, double defaultValue,
                          double min, double max) implements SchemaField { }
