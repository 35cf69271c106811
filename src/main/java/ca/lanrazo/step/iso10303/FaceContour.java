package ca.lanrazo.step.iso10303;

import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.Vec3;

import java.util.List;
import java.util.Objects;

/**
 * A planar face's boundary as profile rings in the face's local 2D frame.
 *
 * <p>The frame is (origin, xAxis, yAxis, normal): yAxis = normal × xAxis.
 */
public record FaceContour(Vec3 origin, Vec3 normal, Vec3 xAxis, Polygon outer, List<Polygon> holes) {
    public FaceContour {
        Objects.requireNonNull(origin, "origin must not be null");
        Objects.requireNonNull(normal, "normal must not be null");
        Objects.requireNonNull(xAxis, "xAxis must not be null");
        Objects.requireNonNull(outer, "outer must not be null");
        holes = List.copyOf(holes);
    }

    /** The face's other in-plane axis ({@code normal × xAxis}). */
    public Vec3 yAxis() {
        // Right-handed: normal × xAxis, the same order as Frame.of uses.
        return normal.cross(xAxis);
    }
}
