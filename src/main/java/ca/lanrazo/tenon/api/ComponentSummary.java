package ca.lanrazo.tenon.api;

/** A component, identified by its name. */
public record ComponentSummary(String name) {}
