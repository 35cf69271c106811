package ca.lanrazo.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.Nullable;

/** Where a part came from: its kind and, if any, its origin path. */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record PartSource(String kind, @Nullable String originPath) {}
