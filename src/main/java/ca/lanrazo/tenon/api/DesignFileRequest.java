package ca.lanrazo.tenon.api;

/** Body naming a design file by its path. */
public record DesignFileRequest(String designPath) {}
