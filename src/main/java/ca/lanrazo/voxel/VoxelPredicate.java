package ca.lanrazo.voxel;

/**
 * Decides whether a single voxel, given its byte value, matches a query.
 *
 * <p>A predicate can look at any of the 8 bits - e.g. {@code value -> (value & 1) != 0}
 * tests a single bit plane.
 *
 * <p>The {@code test} method takes the primitive {@code byte} directly, so evaluating a
 * predicate is autoboxing-free.
 */
@FunctionalInterface
public interface VoxelPredicate {
	/**
	 * Evaluated once per voxel; the value is the raw stored byte, so bit tests see all 8 bits as
	 * stored.
	 */
	boolean test(byte value);
}
