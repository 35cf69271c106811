package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;

import javax.annotation.Nullable;

/**
 * A decomposed {@link PathSegment}: arcs carry {@code center}/{@code radius}/
 * {@code clockwise}, lines leave them {@code null} — one flat shape, no
 * polymorphic JSON. Unknown subtypes throw instead of being flattened.
 */
public record PathSegmentDto(String type, Vec3 start, Vec3 end,
                             @Nullable Vec3 center, @Nullable Boolean clockwise, @Nullable Double radius) {
    /**
     * Only arc and line segments are known; the type string is "arc" or "line".
     */
    public static PathSegmentDto from(PathSegment seg) {
        if (seg instanceof ArcSegment arc) {
            return new PathSegmentDto("arc", Vec3.from(arc.start()), Vec3.from(arc.end()),
                    Vec3.from(arc.getCenter()), arc.isClockwise(), arc.getRadius());
        }
        if (seg instanceof LineSegment line) {
            return new PathSegmentDto("line", Vec3.from(line.start()), Vec3.from(line.end()), null, null, null);
        }
        // Refuse rather than flatten an unknown segment type.
        throw new IllegalStateException("Unknown PathSegment type: " + seg.getClass().getName()
                + " \u2014 refusing to flatten it");
    }
}
