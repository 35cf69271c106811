package ca.lanrazo.voxel;

/**
 * Visitor callback that receives stock world coordinates rather than
 * internal voxel coordinates.
 */
@FunctionalInterface
public interface StockVisitor {
    /**
     * Coordinates are voxel index times resolution, so they land on the voxel grid, not on input
     * values.
     */
    void visit(double x, double y, double z, byte state);
}
