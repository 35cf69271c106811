package ca.lanrazo.voxel;

/**
 * Consumer of a single voxel hit.
 *
 * <p>Each matching voxel's coordinates and value are handed to this callback as primitive
 * arguments, so nothing is boxed per voxel.
 */
@FunctionalInterface
public interface VoxelVisitor {
	/**
	 * Called once per matching voxel with that voxel's coordinates and its stored byte.
	 */
	void visit(int x, int y, int z, byte value);
}
