package ca.lanrazo.voxel;

/**
 * Neighborhood visitor expressed in stock coordinates (world doubles) with a
 * {@link Neighborhood} accessor. The accessor takes offsets in integer voxel
 * cells, not world units.
 */
@FunctionalInterface
public interface StockNeighborVisitor {
    /**
     * Coordinates are world values from voxel index times resolution, the voxel's minimum corner.
     */
    void visit(double x, double y, double z, byte state, Neighborhood neighbors);
}
