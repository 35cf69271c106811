package ca.lanrazo.voxel;

/**
 * Read-only local access around a voxel during neighborhood visits and filters.
 * {@link #get} takes offsets relative to the current voxel; the
 * {@code anyMatch} methods test the 6- or 26-connected neighbors.
 */
public interface Neighborhood {
    /**
     * Offsets are relative, so get(0, 0, 0) is the current voxel.
     */
    byte get(int dx, int dy, int dz);
    boolean anyMatch6 (VoxelPredicate pred);
    boolean anyMatch26(VoxelPredicate pred);
}
