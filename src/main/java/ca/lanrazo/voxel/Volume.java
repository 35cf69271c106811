package ca.lanrazo.voxel;

/**
 * 3D region in voxel space that the octree tests its nodes against.
 */
public interface Volume {
    /**
     * Bounds are inclusive voxel indices of the volume's extent.
     */
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();

    /** Whether voxel {@code (x, y, z)} lies inside the volume. */
    boolean contains(int x, int y, int z);

    /** Containment test against a voxel-aligned AABB. */
    Containment test(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax);

    /**
     * Optional row query: the x extent of the volume on row {@code (y, z)}
     * within {@code [xMin, xMax]}, written to {@code result}. The default
     * returns false, meaning no row-extent information is available.
     *
     * @return true if {@code result} was filled
     */
    default boolean xRange(int y, int z, int xMin, int xMax, int[] result) {
        // Returning false makes callers fall back to per-voxel tests; overriders that return true
        // must fill result.
        return false;
    }
}
