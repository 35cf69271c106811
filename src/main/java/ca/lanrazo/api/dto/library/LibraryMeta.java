package ca.lanrazo.api.dto.library;

/** Per-item library metadata flags. */
public record LibraryMeta(boolean isDefault, boolean isUserModified) {}
