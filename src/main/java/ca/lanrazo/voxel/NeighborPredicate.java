package ca.lanrazo.voxel;

/**
 * Filter predicate for neighborhood queries. Unlike {@link VoxelPredicate}, this
 * receives a {@link Neighborhood} for querying surrounding voxel state.
 */
@FunctionalInterface
public interface NeighborPredicate {
    /**
     * Tests a voxel given access to its neighbors.
     *
     * @param neighbors access to the surrounding voxels
     * @return true if the voxel matches this predicate
     */
    boolean test(Neighborhood neighbors);
}
