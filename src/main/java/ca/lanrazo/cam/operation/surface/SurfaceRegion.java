package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Shared region / volume derivation for surface operations: the surface's XY footprint and the
 * material between the stock top and the placed valley above it.
 */
final class SurfaceRegion {

    private static final double EPS = 1e-6;

    private SurfaceRegion() {}

    /** The model's XY footprint as a polygon, or {@code null} without bounds / for a degenerate extent. */
    @Nullable
    static PolygonSet footprint(@Nullable Aabb bounds) {
        if (bounds == null) return null;
        double x0 = bounds.min().x();
        double y0 = bounds.min().y();
        double x1 = bounds.max().x();
        double y1 = bounds.max().y();
        // A model flat along X or Y has no area; no footprint.
        if (x1 - x0 <= EPS || y1 - y0<= EPS) return null;
        Polygon rect = new Polygon(List.of(
            new Point(x0, y0), new Point(x1, y0), new Point(x1, y1), new Point(x0, y1)
        ));
        return new PolygonSet(rect);
    }

    /**
     * The model's footprint extruded from the lowest placed surface point up to the stock top, or
     * {@code null} without bounds, or when the surface lies at or above the stock top with no
     * cuttable material beneath it.
     */
    @Nullable
    static Volume placedVolume(@Nullable Aabb bounds, double translateZ, StockVolume stockVolume) {
        if (bounds == null) return null;
        PolygonSet region = footprint(bounds);
        if (region == null) return null;

        double valley = new SurfacePlacement(translateZ).placedValleyZ(bounds);
        // The stock top is Z = 0; material exists only when the placed valley is below it.
        // Example: valley at -8 gives a volume from -8 up to 0.
        if (valley >= -EPS) return null; // surface meets/rises above the stock top: no material
        return stockVolume.polygon(region, valley, 0);
    }
}
