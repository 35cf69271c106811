package ca.lanrazo.tenon.api;

/** A part's name and quantity. */
public record PartSummary(String name, int quantity) {}
