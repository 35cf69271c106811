package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.api.dto.geometry.Vec3;

import java.util.List;

/**
 * Column-RLE voxel grid payload. Each {@code ZColumn} holds runs of voxels along Z
 * at a given (ix, iy) column.
 */
public record VoxelGridDto(
        /** Grid origin. */
        Vec3 origin,
        /** Voxel resolution (mm). */
        double resolutionMm,
        Dims dims,
        List<ZColumn> zColumns
) {

    /**
     * Copies the column list so the payload cannot change after it is built.
     */
    public VoxelGridDto {
        zColumns = List.copyOf(zColumns);
    }

    public record Dims(int x, int y, int z) {}

    /**
     * The runs list is copied, but each int[] inside it is still shared with the caller and can be
     * changed.
     */
    public record ZColumn(int ix, int iy, List<int[]> runs) {
        public ZColumn {
            runs = List.copyOf(runs);
        }
    }
}
