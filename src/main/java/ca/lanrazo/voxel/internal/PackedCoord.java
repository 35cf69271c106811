package ca.lanrazo.voxel.internal;

/**
 * Packs three signed chunk coordinates into one {@code long} map key.
 *
 * <p>Each coordinate keeps its low 21 bits (two's complement), so every
 * coordinate in {@code [-2^20, 2^20)} gets a distinct key.
 */
public final class PackedCoord {

    private static final int BITS = 21;
    private static final long MASK = (1L << BITS) - 1;

    private PackedCoord() {
    }

    /**
     * Returns the key of chunk {@code (x, y, z)}: x in bits 0-20, y in bits 21-41,
     * z in bits 42-62.
     */
    public static long pack(int x, int y, int z) {
        // Masking before shifting keeps a negative coordinate's sign bits out of the higher
        // fields, so pack(-1, 0, 0) is 0x1FFFFF. Bit 63 is always 0.
        return (x & MASK) | ((y & MASK) << BITS) | ((z & MASK) << (2 * BITS));
    }
}
