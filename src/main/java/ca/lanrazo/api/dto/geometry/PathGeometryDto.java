package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Render payload for one path: the flattened analytic segments
 * ({@link PathSegmentDto}) of its geometry.
 */
public record PathGeometryDto(List<PathSegmentDto> segments) {
    public PathGeometryDto {
        segments = List.copyOf(segments);
    }

    /**
     * Segment order is kept as the path yields it; one unknown segment type aborts the whole
     * payload.
     */
    public static PathGeometryDto from(Path path) {
        List<PathSegmentDto> out = new java.util.ArrayList<>();
        for (PathSegment seg : path.getSegments()) {
            out.add(PathSegmentDto.from(seg)); // throws on an unknown subtype
        }
        return new PathGeometryDto(out);
    }
}
