package ca.lanrazo.api.dto.geometry;

import java.util.List;

/**
 * Tab markers together with the tab width and height.
 */
public record TabPositionsDto(List<TabMarkerDto> markers, double width, double height) {
    /**
     * Unmodifiable copy; null markers are rejected.
     */
    public TabPositionsDto {
        markers = List.copyOf(markers);
    }
}
