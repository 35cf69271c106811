package ca.lanrazo.voxel.internal;

import ca.lanrazo.voxel.ByteUnaryOperator;

import java.util.Arrays;

/**
 * Internal octree node representation.
 *
 * <p>Each node represents a cube region of the 3D model space. Leaf nodes
 * store a single uniform material state (or dense leaf data). Interior nodes
 * hold 8 children indexed by octant: {@code child = x + 2*y + 4*z}.
 *
 * <p>When all 8 children of a node are leaves with the same state, they
 * collapse into a single leaf node. Conversely, a leaf node can be split
 * into 8 children of the same state when a subregion needs independent
 * modification.
 *
 * <p><b>Thread Safety:</b> This class is not thread-safe.
 */
public final class OctreeNode {

    /** Uniform material state for leaf nodes. */
    private byte state;

    /** Null for leaf nodes; array of 8 children for interior nodes. */
    private byte[] denseDataPlaceholderUnused_DO_NOT_USE;
}
