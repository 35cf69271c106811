package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Body for creating an operation.
 *
 * @param type          operation type discriminator
 * @param name          operation display name; may be null
 * @param parentGroupId parent group; may be null
 * @param toolPresetId  optional tool preset binding
 * @param edge          primary selected edge
 * @param islands       optional list of island refs
 * @param properties    type-specific property map, keyed by {@code PropertyDescriptor.name()}
 * @param enabled       initial enabled flag; may be null
 * @param selector      selector-driven source; null on edge-driven creates
 */
public record OperationCreateDto(
        String type,
        @Nullable String name,
        @Nullable String parentGroupId,
        @Nullable String toolPresetId,
        @Nullable PathRefDto edge,
        @Nullable List<PathRefDto> islands,
        @Nullable Map<String, Object> properties,
        @Nullable Boolean enabled,
        @Nullable @JsonInclude(JsonInclude.Include.NON_NULL) PathSelectorDto selector) {

    /**
     * Constructor without the selector field — selector defaults to {@code null}.
     */
    public OperationCreateDto(
            String type,
            @Nullable String name,
            @Nullable String parentGroupId,
            @Nullable String toolPresetId,
            @Nullable PathRefDto edge,
            @Nullable List<PathRefDto> islands,
            @Nullable Map<String, Object> properties,
            @Nullable Boolean enabled) {
        // Callers without a selector get null, which marks an edge-driven create.
        this(type, name, parentGroupId, toolPresetId, edge, islands,
                properties, enabled, null);
    }

    /**
     * This explicit accessor carries NON_NULL so a null selector is left out of the serialised
     * JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    public PathSelectorDto selector() {
        return selector;
    }
}
