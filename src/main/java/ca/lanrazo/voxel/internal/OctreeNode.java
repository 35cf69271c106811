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

    /** Null unless this node is interior with 8 real child nodes. */
    private OctreeNode[] children;

    /** Null unless this node is compact: 8 uniform octant states, no child nodes. */
    private byte[] compactStates;

    /** Null unless this leaf stores per-voxel states (dense leaf). */
    private byte[] denseData;

    /**
     * Creates a uniform leaf.
     *
     * @param state the state of every voxel in the node's region
     */
    public OctreeNode(byte state) {
        this.state = state;
    }

    /**
     * Deep copy: children, compact states and dense data are copied, never shared.
     *
     * @param other the node to copy
     */
    public OctreeNode(OctreeNode other) {
        this.state = other.state;
        if (other.children != null) {
            this.children = new OctreeNode[8];
            for (int i = 0; i < 8; i++) {
                this.children[i] = new OctreeNode(other.children[i]);
            }
        }
        if (other.compactStates != null) {
            this.compactStates = other.compactStates.clone();
        }
        if (other.denseData != null) {
            this.denseData = other.denseData.clone();
        }
    }

    /**
     * Returns the octant ({@code x + 2*y + 4*z} with each bit set for the upper half) that
     * holds node-local coordinate {@code (x, y, z)} in a node whose children have side
     * {@code half}.
     */
    public static int octantFor(int x, int y, int z, int half) {
        return (x >= half ? 1 : 0) | (y >= half ? 2 : 0) | (z >= half ? 4 : 0);
    }

    /** Returns the uniform state of a leaf (for a dense leaf, the state it was made dense from). */
    public byte getState() {
        return state;
    }

    /** True for uniform and dense leaves; false for interior and compact nodes. */
    public boolean isLeaf() {
        return children == null && compactStates == null;
    }

    /** True for a leaf that stores per-voxel data. */
    public boolean isDenseLeaf() {
        return isLeaf() && denseData != null;
    }

    /** True for a node holding 8 uniform octant states without child nodes. */
    public boolean isCompact() {
        return compactStates != null;
    }

    /** Returns the dense voxel array of a dense leaf, or {@code null}. */
    public byte[] getDenseData() {
        return denseData;
    }

    /** Returns child {@code octant} of an interior node. */
    public OctreeNode getChild(int octant) {
        return children[octant];
    }

    /** Returns the state of octant {@code octant} of a compact node. */
    public byte getCompactChild(int octant) {
        return compactStates[octant];
    }

    /** Turns a uniform leaf into an interior node with 8 leaf children of the same state. */
    public void split() {
        OctreeNode[] split = new OctreeNode[8];
        for (int i = 0; i < 8; i++) {
            split[i] = new OctreeNode(state);
        }
        children = split;
    }

    /** Turns a compact node into an interior node with 8 uniform leaf children. */
    public void expandCompact() {
        OctreeNode[] expanded = new OctreeNode[8];
        for (int i = 0; i < 8; i++) {
            expanded[i] = new OctreeNode(compactStates[i]);
        }
        compactStates = null;
        children = expanded;
    }

    /** Makes this node a uniform leaf of {@code newState}, dropping any children or data. */
    public void setUniform(byte newState) {
        state = newState;
        children = null;
        compactStates = null;
        denseData = null;
    }

    /**
     * Gives a uniform leaf a dense array of {@code volume} voxels, all set to its state.
     *
     * @param volume the number of voxels in the leaf
     */
    public void makeDense(int volume) {
        byte[] data = new byte[volume];
        Arrays.fill(data, state);
        denseData = data;
    }

    /**
     * Folds an interior node whose 8 children are uniform leaves: into one uniform leaf if they
     * share a state, otherwise into the compact form. Does nothing for other nodes.
     */
    public void tryCoalesce() {
        if (children == null) {
            return;
        }
        byte[] states = new byte[8];
        for (int i = 0; i < 8; i++) {
            OctreeNode c = children[i];
            if (!c.isLeaf() || c.denseData != null) {
                return;
            }
            states[i] = c.state;
        }
        children = null;
        if (allEqual(states)) {
            state = states[0];
        } else {
            compactStates = states;
        }
    }

    /** Drops the dense array of a dense leaf whose voxels all share one state. */
    public void tryCoalesceDense() {
        if (denseData == null || !allEqual(denseData)) {
            return;
        }
        state = denseData[0];
        denseData = null;
    }

    /** Applies {@code op} to each octant state of a compact node, folding it if they become equal. */
    public void applyOpToCompact(ByteUnaryOperator op) {
        for (int i = 0; i < 8; i++) {
            compactStates[i] = op.apply(compactStates[i]);
        }
        if (allEqual(compactStates)) {
            setUniform(compactStates[0]);
        }
    }

    /** Counts this node and every node below it; compact octants are not nodes. */
    public int countNodes() {
        int count = 1;
        if (children != null) {
            for (OctreeNode c : children) {
                count += c.countNodes();
            }
        }
        return count;
    }

    private static boolean allEqual(byte[] values) {
        byte first = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] != first) {
                return false;
            }
        }
        return true;
    }
}
