package ca.lanrazo.voxel;

/**
 * Integer-coordinate equivalent of {@link StockNeighborVisitor} for callers
 * that work in voxel space. World-coordinate callers should use
 * {@link StockNeighborVisitor}.
 */
@FunctionalInterface
public interface NeighborVoxelVisitor {
    /**
     * Coordinates are integer voxel indices; neighbor offsets are also in voxels.
     */
    void visit(int x, int y, int z, byte state, Neighborhood neighbors);
}
