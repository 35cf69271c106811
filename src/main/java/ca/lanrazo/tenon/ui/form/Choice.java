package ca.lanrazo.tenon.ui.form;

/** A discrete option: the stored {@code value} and the human {@code label} shown for it. */
public record Choice(String value, String label) { }
