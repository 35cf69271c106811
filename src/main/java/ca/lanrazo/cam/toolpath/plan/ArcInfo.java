package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.Objects;

/**
 * Immutable holder for a G2/G3 arc over a contiguous run of polyline segments.
 *
 * @param center arc centre in the XY plane
 * @param clockwise {@code true} when this arc should be emitted as G2 (CW),
 *                  {@code false} when it should be emitted as G3 (CCW).
 */
public record ArcInfo(Point3D center, boolean clockwise) {
    public ArcInfo {
        // Every arc must carry a center; a null center fails at construction.
        Objects.requireNonNull(center, "arc center must not be null");
    }
}
