package ca.lanrazo.tenon.api.export;

/**
 * One file of an {@link ExportBundle}: its relative {@code name}, its {@code mediaType}, and its
 * {@code content}.
 */
public record ExportedFile(String name, String mediaType, String content) {}
