package ca.lanrazo.api.dto.library;

import javax.annotation.Nullable;

/** Read model of a named stock material in the library. */
public record MaterialDto(String id, String name, @Nullable String category, LibraryMeta meta) {}
