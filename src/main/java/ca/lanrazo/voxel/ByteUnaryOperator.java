package ca.lanrazo.voxel;

/**
 * Unary operator on a primitive {@code byte} voxel state.
 */
@FunctionalInterface
public interface ByteUnaryOperator {
    /**
     * Returns the new state for a voxel given its current one; the result replaces the stored
     * byte.
     */
    byte apply(byte state);
}
