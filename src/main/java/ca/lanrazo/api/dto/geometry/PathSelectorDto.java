/*
 * Carries a path selector's tag and name filters between lib-cam's PathSelector and a serialisable
 * record. from reads the live selector and turns empty tag maps into null, so an empty map and an
 * absent one look the same on the wire. toLibCam starts from a fresh PathSelector and replays
 * every non-null field onto it through its builder-style calls. A null field therefore adds no
 * filter, and an empty tag map gives the same selector as null.
 */
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.operation.selector.PathSelector;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Mirror of {@link PathSelector}: tag include/exclude and name and
 * part-name filters. Each field is {@code null} when absent.
 */
public record PathSelectorDto(
        @Nullable Map<String, String> includeTags,
        @Nullable Map<String, String> excludeTags,
        @Nullable String nameInclude,
        @Nullable String nameExclude,
        @Nullable String partNameInclude,
        @Nullable String partNameExclude
) {
    public PathSelectorDto {
        // Defensive, unmodifiable copies; Map.copyOf rejects any null key/value.
        includeTags = includeTags == null ? null : Map.copyOf(includeTags);
        excludeTags = excludeTags == null ? null : Map.copyOf(excludeTags);
    }

    /** Converts a live {@link PathSelector} to its wire form. */
    public static PathSelectorDto from(PathSelector selector) {
        Map<String, String> inc = selector.getIncludeTags();
        Map<String, String> exc = selector.getExcludeTags();
        return new PathSelectorDto(
                inc.isEmpty() ? null : new LinkedHashMap<>(inc),
                exc.isEmpty() ? null : new LinkedHashMap<>(exc),
                selector.getNameInclude(),
                selector.getNameExclude(),
                selector.getPartNameInclude(),
                selector.getPartNameExclude());
    }

    /** Builds the equivalent lib-cam {@link PathSelector}. */
    public PathSelector toLibCam() {
        // Each map entry becomes one call; for example, includeTags {material=ply} issues
        // includeTag("material", "ply").
        PathSelector s = new PathSelector();
        if (includeTags != null) {
            for (Map.Entry<String, String> e : includeTags.entrySet()) {
                s.includeTag(e.getKey(), e.getValue());
            }
        }
        if (excludeTags != null) {
            for (Map.Entry<String, String> e : excludeTags.entrySet()) {
                s.excludeTag(e.getKey(), e.getValue());
            }
        }
        // Each string filter is set only when present, so a null name filter leaves that filter
        // unset on the new selector.
        if (nameInclude != null) s.nameInclude(nameInclude);
        if (nameExclude != null) s.nameExclude(nameExclude);
        if (partNameInclude != null) s.partNameInclude(partNameInclude);
        if (partNameExclude != null) s.partNameExclude(partNameExclude);
        return s;
    }
}
