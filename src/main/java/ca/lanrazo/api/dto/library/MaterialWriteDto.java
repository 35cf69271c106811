package ca.lanrazo.api.dto.library;

import javax.annotation.Nullable;

/** Write payload for creating or updating a stock material. */
public record MaterialWriteDto(String name, @Nullable String category) {}
