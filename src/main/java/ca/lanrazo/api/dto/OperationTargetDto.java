package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PathRefDto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Edge and optional island refs paired together. Null fields are omitted from JSON.
 *
 * @param edge    edge path ref, or {@code null}
 * @param islands optional island path refs
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record OperationTargetDto(
        @Nullable PathRefDto edge,
        @Nullable List<PathRefDto> islands) {}
