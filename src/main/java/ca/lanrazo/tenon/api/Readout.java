package ca.lanrazo.tenon.api;

/** Readout line + value (as rendered). */
public record Readout(String label, String value) {}
