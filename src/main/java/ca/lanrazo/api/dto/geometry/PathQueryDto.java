package ca.lanrazo.api.dto.geometry;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.Nullable;

/**
 * Path finder query. All filters are optional: {@code selector} (tag
 * include/exclude and name/part-name filters as in {@link PathSelectorDto}),
 * {@code bbox}, and containment by another path id in either direction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PathQueryDto(@Nullable PathSelectorDto selector,
                           @Nullable BBox bbox,
                           @Nullable String containedInPathId,
                           @Nullable String containsPathId) {

    /** Rectangle given by its two corners. */
    public record BBox(Vec3 min, Vec3 max) {
    }
}
