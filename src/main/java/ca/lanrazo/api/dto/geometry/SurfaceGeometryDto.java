package ca.lanrazo.api.dto.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Render payload for one 3D part: the raster's height grid, with NaN cells
 * serialised as {@code null}. {@code zMin}/{@code zMax} bound the defined
 * cells; a grid with no defined cell reports {@code zMin == zMax == 0}.
 */
public record SurfaceGeometryDto(Vec3 min, Vec3 max, double step, int rows, int cols,
                                 double translateZ, double zMin, double zMax, List<List<Double>> heights) {
    /**
     * Copies every row as well as the outer list, so later changes to the caller's lists do not
     * reach the payload; null cells stay allowed.
     */
    public SurfaceGeometryDto {
        List<List<Double>> copy = new ArrayList<>(heights.size());
        for (List<Double> row : heights) {
            List<Double> r = new ArrayList<>(row);
            copy.add(Collections.unmodifiableList(r)); // shield each row from later mutation
        }
        heights = Collections.unmodifiableList(copy);
    }

    /** Builds the render payload from a raster height grid. */
    public static SurfaceGeometryDto fromRaster(double[][] grid, Vec3 min, Vec3 max,
                                                double step, double translateZ) {
        int rows = grid.length;
        // Column count is taken from the first row only; an empty grid reports zero columns.
        int cols = rows == 0 ? 0 : grid[0].length;
        // These start at opposite infinities, so any defined cell replaces both values.
        double zMin = Double.POSITIVE_INFINITY;
        double zMax = Double.NEGATIVE_INFINITY;
        List<List<Double>> heights = new ArrayList<>(rows);
        for (double[] row : grid) {
            List<Double> outRow = new ArrayList<>(row.length);
            for (double z : row) {
                if (Double.isNaN(z)) {
                    outRow.add(null); // undefined cell
                } else {
                    outRow.add(z);
                    zMin = Math.min(zMin, z);
                    zMax = Math.max(zMax, z);
                }
            }
            heights.add(outRow);
        }
        // zMin stays above zMax only when every cell was NaN or the grid was empty, and then both
        // become 0.
        if (zMin > zMax) { zMin = 0; zMax = 0; } // no defined cell anywhere
        return new SurfaceGeometryDto(min, max, step, rows, cols, translateZ, zMin, zMax, heights);
    }
}
