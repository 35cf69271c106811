package ca.lanrazo.tenon.api;

/** A save-component call: the name to save under and the design item to save. */
public record SaveComponentRequest(String name, String itemId) {}
