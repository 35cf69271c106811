/*
 * Converts a PolygonSet into a list of ring DTOs, one per polygon, each built by PolygonDto.from.
 */
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ca.lanrazo.polygon.PolygonSet} as a list of rings.
 */
public record PolygonSetDto(List<PolygonDto> polygons) {
    public PolygonSetDto {
        polygons = List.copyOf(polygons);
    }

    public static PolygonSetDto from(PolygonSet set) {
        List<PolygonDto> polygons = new ArrayList<>(set.size());
        // Rings keep the set's iteration order, and each carries its own edge-arc list.
        for (Polygon ring : set.polygons()) {
            polygons.add(PolygonDto.from(ring));
        }
        return new PolygonSetDto(polygons);
    }
}
