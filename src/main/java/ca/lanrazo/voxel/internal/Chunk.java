/*
 * Stores a cubic block of byte voxel states either as one uniform value or as an octree. The
 * octree's nodes are uniform leaves, dense leaf arrays at leaf size, compact nodes holding eight
 * child states, or nodes with eight child nodes. Public reads and writes go through a StampedLock:
 * most reads run once optimistically and repeat under a read lock if a write intervened, while
 * methods marked unlocked leave exclusion to the caller. Writes split or expand nodes along the
 * path, change the state, coalesce each node on the way back, and fold a non-dense leaf root into
 * uniformState. Volume methods add the chunk origin to node offsets, prune with Volume.test, and
 * take fast paths for INSIDE and OUTSIDE. The skip walks combine a trigger predicate and a six-bit
 * face mask, optionally checked against neighbouring chunks, to reach only voxels next to a
 * trigger or on chosen faces.
 */
package ca.lanrazo.voxel.internal;

import ca.lanrazo.voxel.ByteUnaryOperator;
import ca.lanrazo.voxel.Containment;
import ca.lanrazo.voxel.Volume;
import ca.lanrazo.voxel.Volumes;
import ca.lanrazo.voxel.VoxelPredicate;
import ca.lanrazo.voxel.VoxelVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

/**
 * An octree-based chunk container for {@code byte} voxel states.
 *
 * <p>Every chunk is a cube of side length {@code 2^sizeShift}. Coordinates
 * supplied to the single-voxel methods are <em>local</em> to the chunk,
 * i.e. in the range {@code [0, size)}. Volume-based methods work in
 * absolute coordinates and take the chunk's absolute origin.
 *
 * <p>Internally the chunk is stored as an octree of {@link OctreeNode}s.
 * Nodes of the leaf size may store their voxel states as a dense
 * {@code byte[2^(3*leafSizeShift)]} array in z-major order
 * ({@code index = z * leafSize2D + y * leafSize + x}). Above the
 * leaf threshold, nodes subdivide into 8 octants with per-node uniform
 * compression.
 *
 * <h3>Threading</h3>
 * Most mutating and reading operations are serialized by an internal
 * {@link StampedLock}. Several read-only operations first try an optimistic
 * read and fall back to a full read lock if the stamp is invalidated.
 * Methods documented as unlocked rely on the caller for synchronization.
 */
public final class Chunk {
    /**
     * The chunk's edge length is {@code 2^sizeShift}. Above this shift,
     * the octree subdivides; at this shift and below, nodes store dense
     * data arrays. Default is 4 = 16³ dense leaves (4 KB each).
     */
    public static final int TARGET_LEAF_SIZE_SHIFT = 4;

    /**
     * StampedLock is not reentrant. A thread holding the write lock that calls a locking method of
     * this same chunk blocks itself, and so does a thread holding the read lock that calls a
     * writer. Private helpers never take this chunk's lock; public entry points do, except those
     * documented as unlocked.
     */
    private final StampedLock lock = new StampedLock();

    /**
     * Edge length in voxels, 2^sizeShift. The root spans [0, size) on each axis, and every
     * recursive walk halves this until it reaches leafSize or a single voxel. Example: sizeShift 5
     * gives size 32, so a full chunk holds 32768 voxels.
     */
    private final int size;
    /**
     * Equal to sizeShift, which is the number of halvings from the whole chunk down to one voxel.
     */
    private final int depth;
    /**
     * Capped at sizeShift, so a chunk smaller than the target leaf has its root already at leaf
     * size. Example: sizeShift 2 gives leafSizeShift 2, leafSize 4 and leafVolume 64, while
     * sizeShift 6 gives leafSizeShift 4, leafSize 16 and leafVolume 4096.
     */
    private final int leafSizeShift;
    private final int leafSize;
    private final int leafVolume;

    /**
     * Holds every voxel's state while root is null. While a tree exists, getInternal does not read
     * it. The write paths seed a newly created root from it, and tryCollapseRoot, fill and update
     * rewrite it.
     */
    private byte uniformState;
    /**
     * Null means the chunk is uniform; otherwise this node covers the whole chunk. Every mutating
     * path that walks the tree ends with tryCollapseRoot, so a root that has coalesced into one
     * non-dense leaf is dropped again.
     */
    private OctreeNode root;

    /**
     * Constructs an empty chunk filled with {@code fillState}.
     *
     * @param sizeShift  the chunk edge length is {@code 2^sizeShift}
     * @param fillState  the initial (and uniform) state
     */
    public Chunk(int sizeShift, byte fillState) {
        // A new chunk has no tree and reports fillState for every coordinate until the first write
        // that changes a voxel.
        this.size = 1 << sizeShift;
        this.depth = sizeShift;
        this.leafSizeShift = Math.min(TARGET_LEAF_SIZE_SHIFT, sizeShift);
        this.leafSize = 1 << leafSizeShift;
        this.leafVolume = leafSize * leafSize * leafSize;
        this.uniformState = fillState;
        this.root = null;
    }

    /**
     * Deep-copy constructor. Reads the source under a read lock.
     *
     * @param other the chunk to copy
     */
    public Chunk(Chunk other) {
        this.size = other.size;
        this.depth = other.depth;
        this.leafSizeShift = other.leafSizeShift;
        this.leafSize = other.leafSize;
        this.leafVolume = other.leafVolume;

        // The final dimension fields never change, so they are copied without the lock. Only the
        // mutable pair uniformState and root is read under the source's read lock, which gives the
        // copy one consistent snapshot. The new chunk gets its own lock, and its tree is built
        // with OctreeNode's copy constructor.
        long stamp = other.lock.readLock();
        try {
            this.uniformState = other.uniformState;
            this.root = other.root != null ? new OctreeNode(other.root) : null;
        } finally {
            other.lock.unlockRead(stamp);
        }
    }

    /**
     * Computes the dense array index for a coordinate within a leaf.
     * Uses z-major layout: {@code lz << (shift*2) | ly << shift | lx}.
     */
    private int denseIndex(int lx, int ly, int lz) {
        // Example with leafSizeShift 4: (lx 3, ly 2, lz 1) gives (1 << 8) | (2 << 4) | 3 = 256 +
        // 32 + 3 = 291. The OR works like addition only while each coordinate is below leafSize,
        // because then the three bit fields never overlap, so callers must pass leaf-local
        // coordinates.
        return (lz << (leafSizeShift << 1)) | (ly << leafSizeShift) | lx;
    }

    /**
     * Returns the state of the voxel at {@code (lx, ly, lz)} in chunk-
     * local coordinates.
     *
     * @param lx local x, in {@code [0, size)}
     * @param ly local y, in {@code [0, size)}
     * @param lz local z, in {@code [0, size)}
     * @return the voxel state
     */
    public byte get(int lx, int ly, int lz) {
        // getInternal first runs without blocking, and its result is kept only if no write lock
        // was taken since the stamp. If a writer intervened, the lookup is repeated under the read
        // lock. If the write lock is already held at call time, tryOptimisticRead returns zero,
        // which never validates, so the call goes straight to waiting for the read lock.
        long stamp = lock.tryOptimisticRead();
        byte result = getInternal(lx, ly, lz);
        if (lock.validate(stamp)) {
            return result;
        }

        stamp = lock.readLock();
        try {
            return getInternal(lx, ly, lz);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private byte getInternal(int lx, int ly, int lz) {
        // Uniform chunk: there is no tree to walk, so every in-range coordinate yields the same
        // state.
        if (root == null) {
            return uniformState;
        }

        return getFromTree(root, lx, ly, lz, size);
    }

    /**
     * Descends one level per call, halving nodeSize and keeping the coordinates relative to the
     * current node. Example: in a 32 chunk with leafSize 16, (20, 3, 17) goes to the child
     * covering the upper x and z halves. The call continues with (4, 3, 1) at size 16, where
     * either the dense array or the leaf's single state answers.
     */
    private byte getFromTree(OctreeNode node, int x, int y, int z, int nodeSize) {
        // A missing child reads as state 0 rather than throwing.
        if (node == null) {
            return 0;
        }

        // The leaf-size test comes before isLeaf, so at leaf size the dense array, when present,
        // takes precedence over the node's single state.
        if (nodeSize == leafSize) {
            byte[] data = node.getDenseData();
            return data != null ? data[denseIndex(x, y, z)] : node.getState();
        }

        if (node.isLeaf()) {
            return node.getState();
        }

        // A compact node stores one state per octant instead of child nodes, so the lookup ends
        // here with that octant's value.
        if (node.isCompact()) {
            int half = nodeSize / 2;
            int octant = OctreeNode.octantFor(x, y, z, half);
            return node.getCompactChild(octant);
        }

        int half = nodeSize / 2;
        int octant = OctreeNode.octantFor(x, y, z, half);
        // Because half is a power of two and x < nodeSize, x % half removes only the bit that
        // selected the octant. Example: x 20 with half 16 becomes 4.
        return getFromTree(node.getChild(octant), x % half, y % half, z % half, half);
    }

    /**
     * Sets the voxel at {@code (lx, ly, lz)} to {@code state}. If the
     * voxel is already in the requested state this is a no-op.
     *
     * @param lx    local x, in {@code [0, size)}
     * @param ly    local y, in {@code [0, size)}
     * @param lz    local z, in {@code [0, size)}
     * @param state the new state
     */
    public void set(int lx, int ly, int lz, byte state) {
        long stamp = lock.writeLock();
        try {
            // If the chunk is uniform and already holds state, nothing is allocated. Otherwise a
            // root node built from the old uniform state is created and then split along the path
            // to the voxel.
            if (root == null) {
                if (uniformState == state) {
                    return;
                }
                root = new OctreeNode(uniformState);
            }

            setInTree(root, lx, ly, lz, size, state);
            // If coalescing has left the root as a single non-dense leaf, that state moves back
            // into uniformState and the tree is released. This lets a write followed by a write
            // back to the old value end with no tree, provided the nodes coalesce.
            tryCollapseRoot();
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Applies {@code op} to the voxel at {@code (lx, ly, lz)} and writes
     * the result. If the result equals the current state this is a no-op.
     *
     * @param lx the local x coordinate
     * @param ly the local y coordinate
     * @param lz the local z coordinate
     * @param op the operation to apply
     */
    public void update(int lx, int ly, int lz, ByteUnaryOperator op) {
        // The read, op and write all happen under one write lock, so op sees the current value and
        // no other writer can change it before the result is stored.
        long stamp = lock.writeLock();
        try {
            final byte current;
            if (root == null) {
                current = uniformState;
            } else {
                current = getFromTree(root, lx, ly, lz, size);
            }

            // op is called exactly once here. A result equal to the current value returns before
            // any node is allocated or split.
            byte newState = op.apply(current);
            if (newState == current) {
                return;
            }

            if (root == null) {
                root = new OctreeNode(uniformState);
            }

            setInTree(root, lx, ly, lz, size, newState);
            tryCollapseRoot();
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Each coords entry is a local {x, y, z} triple, and only indices 0 to 2 are read. Entries run
     * in list order under one write lock, and each sees the state left by earlier entries, so a
     * coordinate listed twice has op applied twice. The root is collapsed after each change, so a
     * later entry may start again from a uniform chunk.
     */
    public void updateBatch(List<int[]> coords, ByteUnaryOperator op) {
        long stamp = lock.writeLock();
        try {
            for (int[] c : coords) {
                final byte current;
                if (root == null) {
                    current = uniformState;
                } else {
                    current = getFromTree(root, c[0], c[1], c[2], size);
                }

                byte newState = op.apply(current);
                if (newState == current) {
                    continue;
                }

                if (root == null) {
                    root = new OctreeNode(uniformState);
                }

                setInTree(root, c[0], c[1], c[2], size, newState);
                tryCollapseRoot();
            }
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Functional interface for deciding whether a voxel update should
     * proceed.
     */
    @FunctionalInterface
    public interface VoxelUpdateDecider {
        /**
         * Returns {@code true} if the voxel at the given coordinates with
         * the given state should be updated.
         *
         * @param absX absolute x
         * @param absY absolute y
         * @param absZ absolute z
         * @param state the current voxel state
         * @return {@code true} if the update should proceed
         */
        boolean shouldUpdate(int absX, int absY, int absZ, byte state);
    }

    /**
     * Walks voxels in {@code volume} and applies {@code op}. The
     * {@code decider} can skip individual voxels. Updates found on
     * uniform and compact subtrees are collected first and applied after
     * the walk.
     *
     * @param volume       the region to visit
     * @param filter       nullable predicate to pre-filter by state
     * @param decider      voxel-level update decider
     * @param op           the operation to apply
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     */
    public void forEachAndUpdate(Volume volume, VoxelPredicate filter,
                                 VoxelUpdateDecider decider,
                                 ByteUnaryOperator op,
                                 int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        long stamp = lock.writeLock();
        try {
            // Changes to voxels inside uniform leaves and compact nodes are recorded here as local
            // coordinates and written only after the walk. This keeps those nodes from being split
            // or expanded while forEachUniform or forEachCompact is still iterating them. Dense
            // leaves, by contrast, are changed in place during the walk.
            List<int[]> deferred = new ArrayList<>();
            if (root == null) {
                byte state = uniformState;
                // Uniform chunk: a null filter accepts every state. A rejected state means no
                // voxel can change, and the deferred list stays empty.
                if (filter == null || filter.test(state)) {
                    VoxelVisitor collector = updateDeferCollector(
                            decider, op, chunkOriginX, chunkOriginY, chunkOriginZ, deferred);
                    forEachUniform(volume, state, collector, 0, 0, 0, size,
                            chunkOriginX, chunkOriginY, chunkOriginZ);
                }
            } else {
                updateVisitNode(root, 0, 0, 0, size,
                        volume, filter, decider, op,
                        chunkOriginX, chunkOriginY, chunkOriginZ, deferred);
            }
            // Deferred entries are recomputed: each one re-reads its current state and calls op
            // again. op therefore runs twice for every deferred voxel, once in the collector and
            // once here, and must give the same result for the same input. The decider is not
            // consulted again at this point.
            applyDeferredUpdates(deferred, op);
            tryCollapseRoot();
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    private void updateVisitNode(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                 Volume volume, VoxelPredicate filter, VoxelUpdateDecider decider,
                                 ByteUnaryOperator op,
                                 int originX, int originY, int originZ, List<int[]> deferred) {
        // Node bounds in absolute coordinates are nodeX to nodeX+nodeSize-1, shifted by the
        // origin. Example: origin (32, 0, 64) and a node at (16, 0, 0) of size 16 test the box
        // (48, 0, 64) to (63, 15, 79).
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        // When a leaf has dense data, its bytes are edited in place. Otherwise the whole leaf
        // carries one state and is handled as a uniform region below.
        if (node.isLeaf()) {
            byte[] data = node.getDenseData();
            if (data != null) {
                updateVisitDenseLeaf(data, node, absMinX, absMinY, absMinZ,
                        ct, volume, filter, decider, op);
                return;
            }

            byte state = node.getState();
            // The filter is judged once for the whole uniform leaf; if it rejects, no voxel in the
            // leaf is offered to the decider.
            if (filter != null && !filter.test(state)) {
                return;
            }

            VoxelVisitor collector = updateDeferCollector(decider, op,
                    originX, originY, originZ, deferred);
            forEachUniform(volume, state, collector, nodeX, nodeY, nodeZ, nodeSize,
                    originX, originY, originZ);
            return;
        }

        if (node.isCompact()) {
            VoxelVisitor collector = updateDeferCollector(decider, op,
                    originX, originY, originZ, deferred);
            forEachCompact(node, nodeX, nodeY, nodeZ, nodeSize, volume, filter, collector,
                    originX, originY, originZ);
            return;
        }

        // Nodes with real children are visited in octant order: bit 0 adds half to x, bit 1 to y
        // and bit 2 to z. tryCoalesce afterwards lets children that the in-place dense edits made
        // identical merge back. Deferred changes are written later and coalesce through setInTree.
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            updateVisitNode(node.getChild(octant), cx, cy, cz, half,
                    volume, filter, decider, op,
                    originX, originY, originZ, deferred);
        }
        node.tryCoalesce();
    }

    private void updateVisitDenseLeaf(byte[] data, OctreeNode node,
                                      int absMinX, int absMinY, int absMinZ,
                                      Containment ct, Volume volume,
                                      VoxelPredicate filter, VoxelUpdateDecider decider,
                                      ByteUnaryOperator op) {
        // INSIDE lets every voxel skip the volume.contains call. For any other containment result,
        // each voxel is checked individually.
        boolean insideVolume = ct == Containment.INSIDE;
        boolean modified = false;

        // The whole leaf is scanned even when the volume covers only part of it, and
        // volume.contains screens voxels when the leaf is not fully inside.
        for (int lz = 0; lz < leafSize; lz++) {
            for (int ly = 0; ly < leafSize; ly++) {
                for (int lx = 0; lx < leafSize; lx++) {
                    modified |= updateSingleDenseVoxel(data, lx, ly, lz,
                            absMinX + lx, absMinY + ly, absMinZ + lz,
                            insideVolume, volume, filter, decider, op);
                }
            }
        }

        // Coalescing is attempted only when at least one byte actually changed.
        if (modified) {
            node.tryCoalesceDense();
        }
    }

    private boolean updateSingleDenseVoxel(byte[] data, int lx, int ly, int lz,
                                           int ax, int ay, int az,
                                           boolean insideVolume,
                                           Volume volume, VoxelPredicate filter,
                                           VoxelUpdateDecider decider,
                                           ByteUnaryOperator op) {
        // The checks run in this order: filter, then volume membership, then the caller's decider,
        // and op only if all three pass. A result equal to the old value is not written and does
        // not count as a change.
        int idx = denseIndex(lx, ly, lz);
        byte s = data[idx];
        if (filter != null && !filter.test(s)) return false;
        if (!insideVolume && !volume.contains(ax, ay, az)) return false;
        if (!decider.shouldUpdate(ax, ay, az, s)) return false;
        byte ns = op.apply(s);
        if (ns == s) return false;
        data[idx] = ns;
        return true;
    }

    private VoxelVisitor updateDeferCollector(VoxelUpdateDecider decider,
                                              ByteUnaryOperator op,
                                              int originX, int originY, int originZ,
                                              List<int[]> deferred) {
        // Used for uniform and compact regions, this collector runs the decider and op only to
        // learn whether the voxel would change. It converts absolute coordinates back to
        // chunk-local ones for the deferred list. Example: origin (32, 0, 64) and voxel (40, 5,
        // 70) record {8, 5, 6}.
        return (absX, absY, absZ, state) -> {
            if (!decider.shouldUpdate(absX, absY, absZ, state)) return;
            byte ns = op.apply(state);
            if (ns != state) {
                deferred.add(new int[]{absX - originX, absY - originY, absZ - originZ});
            }
        };
    }

    /**
     * Each entry goes through setInTree, which splits nodes as needed and coalesces on the way
     * out. The state is read again here, so op is applied to whatever the tree holds at this
     * moment, including any effect of earlier entries. The root is created lazily if the chunk is
     * still uniform.
     */
    private void applyDeferredUpdates(List<int[]> deferred, ByteUnaryOperator op) {
        for (int[] c : deferred) {
            byte current = root == null ? uniformState
                    : getFromTree(root, c[0], c[1], c[2], size);
            byte newState = op.apply(current);
            if (newState != current) {
                if (root == null) {
                    root = new OctreeNode(uniformState);
                }
                setInTree(root, c[0], c[1], c[2], size, newState);
            }
        }
    }

    /**
     * Hybrid mutating update with face-bitmask skip: walks voxels
     * satisfying {@code filter} inside {@code volume}, but skips subtrees
     * that contain no {@code trigger} state nearby and do not lie on a
     * face listed in {@code faceMask}. Does not acquire the chunk's lock.
     *
     * <p>Face bits: {@code 0x01}=−X, {@code 0x02}=+X, {@code 0x04}=−Y,
     * {@code 0x08}=+Y, {@code 0x10}=−Z, {@code 0x20}=+Z.</p>
     *
     * @param volume       the region to visit
     * @param filter       nullable predicate to pre-filter by state
     * @param decider      voxel-level update decider
     * @param op           the operation to apply to updated voxels
     * @param trigger      neighbor voxels matching this trigger the update
     * @param faceMask     bitmask of chunk faces that are always visited
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     */
    public void forEachAndUpdateWithSkip(Volume volume, VoxelPredicate filter,
                                         VoxelUpdateDecider decider,
                                         ByteUnaryOperator op,
                                         VoxelPredicate trigger, int faceMask,
                                         int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Passes no neighbour chunks, so faces on the chunk boundary are never tightened.
        forEachAndUpdateWithSkip(volume, filter, decider, op, trigger, faceMask,
                chunkOriginX, chunkOriginY, chunkOriginZ, null);
    }

    /**
     * Hybrid mutating update with cross-chunk boundary face tightening.
     * For each face bit that lies on the chunk boundary, the bit is
     * cleared when the corresponding neighbor chunk has no trigger voxel
     * in the slab adjacent to that face. Does not acquire the chunk's lock.
     */
    public void forEachAndUpdateWithSkip(Volume volume, VoxelPredicate filter,
                                         VoxelUpdateDecider decider,
                                         ByteUnaryOperator op,
                                         VoxelPredicate trigger, int faceMask,
                                         int chunkOriginX, int chunkOriginY, int chunkOriginZ,
                                         Chunk[] faceNeighborChunks) {
        // This method mutates the tree without locking, so the caller must keep every other reader
        // and writer of this chunk out until it returns. When faceNeighborChunks is supplied,
        // neighbours are queried through their locking anyMatch. The calling thread must therefore
        // not hold a write lock on any of those neighbours, or that query waits forever.
        List<int[]> deferred = new ArrayList<>();
        if (root == null) {
            byte state = uniformState;
            // For a uniform chunk in a trigger state, every voxel has trigger neighbours, so the
            // whole volume goes to the collector. Otherwise only voxels on the faces in faceMask
            // do. Neighbour chunks are not consulted in this branch.
            if (filter != null && !filter.test(state)) return;

            boolean hasTrigger = trigger.test(state);
            if (!hasTrigger && faceMask == 0) return;

            VoxelVisitor collector = updateDeferCollector(
                    decider, op, chunkOriginX, chunkOriginY, chunkOriginZ, deferred);
            if (hasTrigger) {
                forEachUniform(volume, state, collector, 0, 0, 0, size,
                        chunkOriginX, chunkOriginY, chunkOriginZ);
            } else {
                forEachFaceSlabs(volume, state, collector, 0, 0, 0, size,
                        faceMask, chunkOriginX, chunkOriginY, chunkOriginZ);
            }
        } else {
            updateTreeWithSkip(root, 0, 0, 0, size,
                    volume, filter, decider, op, trigger, faceMask,
                    chunkOriginX, chunkOriginY, chunkOriginZ, deferred,
                    faceNeighborChunks);
        }
        applyDeferredUpdates(deferred, op);
        tryCollapseRoot();
    }

    private void updateTreeWithSkip(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                    Volume volume, VoxelPredicate filter,
                                    VoxelUpdateDecider decider, ByteUnaryOperator op,
                                    VoxelPredicate trigger, int faceMask,
                                    int originX, int originY, int originZ,
                                    List<int[]> deferred, Chunk[] faceNeighborChunks) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        // Leaves and compact nodes finish the descent here. Only nodes with real children go on to
        // compute per-child trigger flags and face masks.
        if (node.isLeaf()) {
            updateSkipLeaf(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, filter, decider, op, trigger, faceMask, ct,
                    originX, originY, originZ, deferred);
            return;
        }

        if (node.isCompact()) {
            updateSkipCompact(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, filter, decider, op, trigger, faceMask,
                    originX, originY, originZ, deferred);
            return;
        }

        // Each child's whole subtree is scanned once for a trigger, and the result is reused for
        // all eight masks. A child containing a trigger anywhere is always descended into.
        boolean[] childHasTrigger = precomputeChildTrigger(node, trigger);

        int half = nodeSize / 2;
        // The volume bounds are needed only by the boundary tightening, so they are read only when
        // neighbour chunks are given and otherwise stay zero.
        int vx0 = 0, vx1 = 0, vy0 = 0, vy1 = 0, vz0 = 0, vz1 = 0;
        if (faceNeighborChunks != null) {
            vx0 = volume.minX(); vx1 = volume.maxX();
            vy0 = volume.minY(); vy1 = volume.maxY();
            vz0 = volume.minZ(); vz1 = volume.maxZ();
        }
        for (int octant = 0; octant < 8; octant++) {
            // Each child's mask is built in stages. First it inherits the parent's faces on its
            // side and gains faces toward siblings that contain a trigger. Sibling faces whose
            // touching side holds no trigger are then dropped, and finally chunk-boundary faces
            // whose neighbour slab holds no trigger. A child ending with mask 0 and no trigger of
            // its own is not visited.
            int childFaceMask = computeChildFaceMask(octant, faceMask, childHasTrigger);
            childFaceMask = tightenInternalFaces(childFaceMask, octant, node, half, trigger, childHasTrigger);
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            if (faceNeighborChunks != null) {
                childFaceMask = tightenBoundaryFaces(childFaceMask, cx, cy, cz, half,
                        originX, originY, originZ, faceNeighborChunks, trigger,
                        vx0, vx1, vy0, vy1, vz0, vz1);
            }
            if (childFaceMask != 0 || childHasTrigger[octant]) {
                updateTreeWithSkip(node.getChild(octant), cx, cy, cz, half,
                        volume, filter, decider, op, trigger, childFaceMask,
                        originX, originY, originZ, deferred, faceNeighborChunks);
            }
        }

        // Coalescing after the children lets subtrees that the dense-leaf edits made identical
        // merge back. Deferred changes to uniform parts are written afterwards through setInTree.
        node.tryCoalesce();
    }

    private void updateSkipLeaf(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                Volume volume, VoxelPredicate filter,
                                VoxelUpdateDecider decider, ByteUnaryOperator op,
                                VoxelPredicate trigger, int faceMask,
                                Containment ct, int originX, int originY, int originZ,
                                List<int[]> deferred) {
        // Dense leaves run their own per-voxel neighbour test, and faceMask applies only to voxels
        // on the leaf's outer shell.
        byte[] data = node.getDenseData();
        if (data != null) {
            updateDenseLeafWithTrigger(data, node, originX + nodeX, originY + nodeY,
                    originZ + nodeZ, ct, volume, filter, trigger, decider, op, faceMask);
            return;
        }

        byte state = node.getState();
        if (filter != null && !filter.test(state)) return;

        boolean hasTrigger = trigger.test(state);
        // A uniform leaf that is not in a trigger state has no trigger inside it, so only voxels
        // on masked faces can border one. With no faces masked, nothing in the leaf qualifies.
        if (!hasTrigger && faceMask == 0) return;

        VoxelVisitor collector = updateDeferCollector(
                decider, op, originX, originY, originZ, deferred);
        // In a trigger state, every voxel of the leaf inside the volume is offered to the decider.
        // Otherwise only voxels on the masked face slabs are offered.
        if (hasTrigger) {
            forEachUniform(volume, state, collector, nodeX, nodeY, nodeZ, nodeSize,
                    originX, originY, originZ);
        } else {
            forEachFaceSlabs(volume, state, collector, nodeX, nodeY, nodeZ, nodeSize,
                    faceMask, originX, originY, originZ);
        }
    }

    private void updateSkipCompact(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                   Volume volume, VoxelPredicate filter,
                                   VoxelUpdateDecider decider, ByteUnaryOperator op,
                                   VoxelPredicate trigger, int faceMask,
                                   int originX, int originY, int originZ,
                                   List<int[]> deferred) {
        // A compact child's trigger flag comes directly from its single stored state, with no tree
        // scan.
        boolean[] childHasTrigger = new boolean[8];
        for (int i = 0; i < 8; i++) {
            childHasTrigger[i] = trigger.test(node.getCompactChild(i));
        }

        int half = nodeSize / 2;
        VoxelVisitor collector = updateDeferCollector(decider, op, originX, originY, originZ, deferred);
        for (int octant = 0; octant < 8; octant++) {
            byte childState = node.getCompactChild(octant);
            // One state per octant, so the filter accepts or rejects a whole octant at once.
            if (filter != null && !filter.test(childState)) continue;

            // No internal-face tightening is needed here. A flagged sibling octant is entirely in
            // the trigger state, so the face it shares with this octant always holds a trigger.
            int childFaceMask = computeChildFaceMask(octant, faceMask, childHasTrigger);
            if (childFaceMask == 0 && !childHasTrigger[octant]) continue;

            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            if (childHasTrigger[octant]) {
                forEachUniform(volume, childState, collector, cx, cy, cz, half,
                        originX, originY, originZ);
            } else {
                forEachFaceSlabs(volume, childState, collector, cx, cy, cz, half,
                        childFaceMask, originX, originY, originZ);
            }
        }
    }

    private void updateDenseLeafWithTrigger(byte[] data, OctreeNode node,
                                            int absMinX, int absMinY, int absMinZ,
                                            Containment ct, Volume volume,
                                            VoxelPredicate filter, VoxelPredicate trigger,
                                            VoxelUpdateDecider decider, ByteUnaryOperator op,
                                            int faceMask) {
        // The ranges below are the leaf's voxel box clipped to the volume's bounding box, in
        // leaf-local coordinates. Example: a leaf at absolute x 48 and a volume with minX 50 and
        // maxX 70 give xMin max(0, 2) = 2 and xMax min(15, 22) = 15.
        int ls = leafSize;
        final int xMin, xMax, yMin, yMax, zMin, zMax;
        if (ct == Containment.INSIDE) {
            xMin = 0; xMax = ls - 1;
            yMin = 0; yMax = ls - 1;
            zMin = 0; zMax = ls - 1;
        } else {
            xMin = Math.max(0, volume.minX() - absMinX);
            xMax = Math.min(ls - 1, volume.maxX() - absMinX);
            yMin = Math.max(0, volume.minY() - absMinY);
            yMax = Math.min(ls - 1, volume.maxY() - absMinY);
            zMin = Math.max(0, volume.minZ() - absMinZ);
            zMax = Math.min(ls - 1, volume.maxZ() - absMinZ);
        }

        // The interior ranges shrink the clipped box to 1 through ls-2, so idx±1, idx±ls and
        // idx±lsq always stay inside the array. The outer shell is left to the second pass, which
        // uses bounds checks.
        int izMin = Math.max(zMin, 1), izMax = Math.min(zMax, ls - 2);
        int iyMin = Math.max(yMin, 1), iyMax = Math.min(yMax, ls - 2);
        int ixMin = Math.max(xMin, 1), ixMax = Math.min(xMax, ls - 2);

        // triggerZBits has bit lz set when slice lz contains any trigger; with ls at most 16, the
        // bits fit in an int. Each slice is the contiguous index range from lz*lsq to
        // lz*lsq+lsq-1, because z is the highest index field.
        int lsq = ls * ls;
        int triggerZBits = 0;
        for (int lz = 0; lz < ls; lz++) {
            int base = lz * lsq;
            int end = base + lsq;
            boolean found = false;
            for (int i = base; i < end; i++) {
                if (trigger.test(data[i])) { found = true; break; }
            }
            if (found) triggerZBits |= (1 << lz);
        }
        // A voxel's six neighbours lie in its own slice or the slices directly above and below it.
        // Only slices next to or holding a trigger can therefore contain voxels to update.
        // Example: triggers only in slice 5 give triggerZBits 0x20 and processZBits 0x70, which
        // covers slices 4 to 6. The mask is computed before any write in this method.
        int processZBits = triggerZBits | (triggerZBits << 1) | (triggerZBits >>> 1);

        // With no trigger anywhere in the leaf and no masked faces, no voxel qualifies, so the
        // leaf is left untouched.
        if (triggerZBits == 0 && faceMask == 0) return;

        boolean modified = false;

        // Interior voxels skip the decider. Outside a fully covered leaf they are tested against
        // the volume.
        for (int lz = izMin; lz <= izMax; lz++) {
            // Slices that neither hold nor border a trigger are skipped whole.
            if ((processZBits & (1 << lz)) == 0) continue;
            for (int ly = iyMin; ly <= iyMax; ly++) {
                int rowBase = lz * lsq + ly * ls;
                for (int lx = ixMin; lx <= ixMax; lx++) {
                    int idx = rowBase + lx;
                    byte s = data[idx];
                    if (filter != null && !filter.test(s)) continue;
                    if (ct != Containment.INSIDE
                            && !volume.contains(absMinX + lx, absMinY + ly, absMinZ + lz)) continue;
                    // Writes happen in place in z, y, x order, so neighbour tests later in the
                    // same pass see states already changed earlier in it. Interior voxels with a
                    // trigger neighbour are updated without calling the decider.
                    if (trigger.test(data[idx - 1]) || trigger.test(data[idx + 1])
                            || trigger.test(data[idx - ls]) || trigger.test(data[idx + ls])
                            || trigger.test(data[idx - lsq]) || trigger.test(data[idx + lsq])) {
                        byte ns = op.apply(s);
                        if (ns != s) {
                            data[idx] = ns;
                            modified = true;
                        }
                    }
                }
            }
        }

        // This second pass covers only the leaf's outer shell, since the interior was handled
        // above. Its neighbour tests are guarded at the leaf edges, so a shell voxel sees only
        // neighbours inside this leaf.
        int last = ls - 1;
        for (int lz = zMin; lz <= zMax; lz++) {
            for (int ly = yMin; ly <= yMax; ly++) {
                for (int lx = xMin; lx <= xMax; lx++) {
                    if (lx > 0 && lx < last && ly > 0 && ly < last && lz > 0 && lz < last) continue;

                    int idx = denseIndex(lx, ly, lz);
                    byte s = data[idx];
                    if (filter != null && !filter.test(s)) continue;
                    int ax = absMinX + lx, ay = absMinY + ly, az = absMinZ + lz;
                    if (ct != Containment.INSIDE && !volume.contains(ax, ay, az)) continue;
                    boolean found = (lx > 0 && trigger.test(data[idx - 1])) || (lx < last && trigger.test(data[idx + 1]))
                            || (ly > 0 && trigger.test(data[idx - ls])) || (ly < last && trigger.test(data[idx + ls]))
                            || (lz > 0 && trigger.test(data[idx - lsq])) || (lz < last && trigger.test(data[idx + lsq]));
                    // A shell voxel with no in-leaf trigger neighbour is passed to the decider
                    // only if it lies on a face set in faceMask. The decider is reached only in
                    // this case; voxels that already have a trigger neighbour go straight to op.
                    if (!found && faceMask != 0) {
                        int crossMask = crossFaceMask(lx, ly, lz, ls);
                        if ((crossMask & faceMask) != 0)
                            found = decider.shouldUpdate(ax, ay, az, s);
                    }
                    if (!found) continue;
                    byte ns = op.apply(s);
                    if (ns != s) {
                        data[idx] = ns;
                        modified = true;
                    }
                }
            }
        }

        // tryCoalesceDense runs only after a real change.
        if (modified) {
            node.tryCoalesceDense();
        }
    }

    /**
     * Sets one bit for each leaf face the voxel lies on, in the same layout as faceMask. Example
     * with ls 16: (0, 15, 7) gives 0x01 | 0x08 = 0x09. A corner voxel sets three bits, and a voxel
     * off every face sets none.
     */
    private static int crossFaceMask(int lx, int ly, int lz, int ls) {
        int mask = 0;
        if (lx == 0) mask |= 0x01;
        if (lx == ls - 1) mask |= 0x02;
        if (ly == 0) mask |= 0x04;
        if (ly == ls - 1) mask |= 0x08;
        if (lz == 0) mask |= 0x10;
        if (lz == ls - 1) mask |= 0x20;
        return mask;
    }

    /**
     * Requires x, y and z in [0, nodeSize). A leaf already holding newState needs no split.
     * Otherwise the leaf is split, or the compact node expanded, into child nodes so that only one
     * path changes. tryCoalesce on the way back lets children that became equal merge again.
     */
    private void setInTree(OctreeNode node, int x, int y, int z, int nodeSize, byte newState) {
        if (nodeSize == leafSize) {
            setInDenseLeaf(node, x, y, z, newState);
            return;
        }

        if (node.isLeaf()) {
            if (node.getState() == newState) {
                return;
            }
            node.split();
        } else if (node.isCompact()) {
            node.expandCompact();
        }

        int half = nodeSize / 2;
        int octant = OctreeNode.octantFor(x, y, z, half);
        setInTree(node.getChild(octant), x % half, y % half, z % half, half, newState);
        node.tryCoalesce();
    }

    /**
     * A uniform leaf-size node allocates leafVolume bytes only when the new state differs from its
     * own. After each real write, tryCoalesceDense gives the node a chance to return to uniform
     * form.
     */
    private void setInDenseLeaf(OctreeNode node, int x, int y, int z, byte newState) {
        byte[] data = node.getDenseData();
        if (data == null) {
            if (node.getState() == newState) {
                return;
            }
            node.makeDense(leafVolume);
            data = node.getDenseData();
        }
        int idx = denseIndex(x, y, z);
        if (data[idx] == newState) {
            return;
        }
        data[idx] = newState;
        node.tryCoalesceDense();
    }

    // ════════════════════════════════════════════════════════════
    //  FILL  (set all voxels in a volume to {@code state})
    // ════════════════════════════════════════════════════════════

    /**
     * Sets every voxel inside {@code volume} to {@code state}.
     *
     * @param volume       the region to fill
     * @param state        the new state
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     */
    public void fill(Volume volume, byte state, int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Fast exit without the write lock: a uniform chunk already in state is unaffected by any
        // fill with that state, whatever the volume. The two fields read here are trusted only if
        // the stamp still validates.
        long optStamp = lock.tryOptimisticRead();
        boolean skip = root == null && uniformState == state;
        if (skip && lock.validate(optStamp)) return;

        long stamp = lock.writeLock();
        try {
            // A volume covering the whole chunk replaces the tree outright and discards every
            // node.
            Containment ct = volume.test(chunkOriginX, chunkOriginY, chunkOriginZ,
                    chunkOriginX + size - 1, chunkOriginY + size - 1, chunkOriginZ + size - 1);
            if (ct == Containment.OUTSIDE) return;

            if (ct == Containment.INSIDE) {
                root = null;
                uniformState = state;
                return;
            }

            // When the volume covers part of a uniform chunk in another state, a root is created
            // from the old state so that fillTree can split only the covered part.
            if (root == null) {
                if (uniformState == state) return;
                root = new OctreeNode(uniformState);
            }

            fillTree(root, 0, 0, 0, size, volume, state, chunkOriginX, chunkOriginY, chunkOriginZ);
            tryCollapseRoot();
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Unlocked variant of {@link #fill} for callers that already hold the
     * chunk's write lock.
     */
    public void fillUnlocked(Volume volume, byte state, int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Same steps as fill, minus the lock and the optimistic shortcut; the caller must already
        // keep all other access to this chunk out.
        Containment ct = volume.test(chunkOriginX, chunkOriginY, chunkOriginZ,
                chunkOriginX + size - 1, chunkOriginY + size - 1, chunkOriginZ + size - 1);
        if (ct == Containment.OUTSIDE) return;

        if (ct == Containment.INSIDE) {
            root = null;
            uniformState = state;
            return;
        }

        if (root == null) {
            if (uniformState == state) return;
            root = new OctreeNode(uniformState);
        }

        fillTree(root, 0, 0, 0, size, volume, state, chunkOriginX, chunkOriginY, chunkOriginZ);
        tryCollapseRoot();
    }

    private void fillTree(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                           Volume volume, byte state, int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        // A fully covered node becomes uniform in one step, whatever it held before.
        if (ct == Containment.INSIDE) {
            node.setUniform(state);
            return;
        }

        // At leaf size the node is only partly covered, because INSIDE returned above, so filling
        // works on the dense array.
        if (nodeSize == leafSize) {
            fillDenseLeaf(node, absMinX, absMinY, absMinZ, volume, state);
            return;
        }

        // A uniform leaf already equal to state needs no change, even when only partly covered.
        if (node.isLeaf()) {
            if (node.getState() == state) {
                return;
            }
            node.split();
        } else if (node.isCompact()) {
            node.expandCompact();
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            fillTree(node.getChild(octant), cx, cy, cz, half, volume, state, originX, originY, originZ);
        }
        node.tryCoalesce();
    }

    private void fillDenseLeaf(OctreeNode node, int absMinX, int absMinY, int absMinZ,
                               Volume volume, byte state) {
        if (node.getDenseData() == null) {
            if (node.getState() == state) {
                return;
            }
            node.makeDense(leafVolume);
        }

        byte[] data = node.getDenseData();
        // The leaf is tested in eight sub-blocks of half its edge, 8 voxels per axis for a 16
        // leaf. Fully covered or fully missed blocks can then skip per-voxel checks.
        // tryCoalesceDense runs afterwards even if no byte changed.
        int half = leafSize >> 1;
        for (int oz = 0; oz < 2; oz++) {
            for (int oy = 0; oy < 2; oy++) {
                for (int ox = 0; ox < 2; ox++) {
                    fillDenseSubOctant(data, ox * half, oy * half, oz * half, half,
                            volume, state, absMinX, absMinY, absMinZ);
                }
            }
        }
        node.tryCoalesceDense();
    }

    private void fillDenseSubOctant(byte[] data, int lx, int ly, int lz, int blockSize,
                                    Volume volume, byte state, int absNodeX, int absNodeY, int absNodeZ) {
        int absX = absNodeX + lx, absY = absNodeY + ly, absZ = absNodeZ + lz;
        Containment ct = volume.test(absX, absY, absZ,
                absX + blockSize - 1, absY + blockSize - 1, absZ + blockSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        if (ct == Containment.INSIDE) {
            fillDenseBlock(data, lx, ly, lz, blockSize, state);
            return;
        }

        fillDenseVoxels(data, lx, ly, lz, blockSize, volume, state, absX, absY, absZ);
    }

    /**
     * Here size is the block edge and shadows the chunk's field. Each (dy, dz) row of the block is
     * contiguous, because x is the lowest index field, so one Arrays.fill writes size bytes.
     * Example: leafSize 16, block at (8, 0, 8) of size 8: the first row starts at 8*256 + 0 + 8 =
     * 2056 and covers 2056 to 2063.
     */
    private void fillDenseBlock(byte[] data, int lx, int ly, int lz, int size, byte state) {
        for (int dz = 0; dz < size; dz++) {
            for (int dy = 0; dy < size; dy++) {
                int start = denseIndex(lx, ly + dy, lz + dz);
                Arrays.fill(data, start, start + size, state);
            }
        }
    }

    /**
     * When volume.xRange returns true for a row, xr holds an inclusive absolute x run. That run is
     * shifted back to local x and written with one Arrays.fill; otherwise the row falls back to
     * per-voxel contains. Example: absX 48, lx 0 and xr {50, 53} fill four bytes starting at local
     * x 2.
     */
    private void fillDenseVoxels(byte[] data, int lx, int ly, int lz, int size,
                                 Volume volume, byte state, int absX, int absY, int absZ) {
        int[] xr = new int[2];
        for (int dz = 0; dz < size; dz++) {
            for (int dy = 0; dy < size; dy++) {
                if (volume.xRange(absY + dy, absZ + dz, absX, absX + size - 1, xr)) {
                    int start = denseIndex(lx + xr[0] - absX, ly + dy, lz + dz);
                    Arrays.fill(data, start, start + xr[1] - xr[0] + 1, state);
                } else {
                    for (int dx = 0; dx < size; dx++) {
                        if (volume.contains(absX + dx, absY + dy, absZ + dz)) {
                            data[denseIndex(lx + dx, ly + dy, lz + dz)] = state;
                        }
                    }
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  MUTATING WALK / UPDATE
    // ════════════════════════════════════════════════════════════

    /**
     * Like {@link #forEachAndUpdate} but unconditionally applies
     * {@code op} to every voxel inside {@code volume}, without a filter
     * or a per-voxel decider.
     *
     * <p>Callers pass {@code chunkOriginX/Y/Z} so node coordinates can be
     * translated to absolute ones. The volume is never mutated.
     */
    public void update(Volume volume, ByteUnaryOperator op,
                       int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Fast exit: a uniform chunk whose state op maps to itself cannot change anywhere. op is
        // called here outside the lock and possibly again under it.
        long optStamp = lock.tryOptimisticRead();
        boolean skip = root == null && op.apply(uniformState) == uniformState;
        if (skip && lock.validate(optStamp)) return;

        long stamp = lock.writeLock();
        try {
            Containment ct = volume.test(chunkOriginX, chunkOriginY, chunkOriginZ,
                    chunkOriginX + size - 1, chunkOriginY + size - 1, chunkOriginZ + size - 1);
            if (ct == Containment.OUTSIDE) return;

            // Whole chunk covered and still uniform: op runs once on the single state. A covered
            // chunk that has a tree goes on into updateTree instead.
            if (ct == Containment.INSIDE && root == null) {
                byte newState = op.apply(uniformState);
                if (newState == uniformState) return;
                uniformState = newState;
                return;
            }

            if (root == null) {
                root = new OctreeNode(uniformState);
            }

            updateTree(root, 0, 0, 0, size, volume, op,
                    chunkOriginX, chunkOriginY, chunkOriginZ);
            tryCollapseRoot();
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Unlike fillTree, leaf-size nodes go to updateDenseLeaf before the INSIDE shortcut, because a
     * dense leaf needs op for each byte. Above leaf size, a covered uniform leaf or compact node
     * takes op once per stored state.
     */
    private void updateTree(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                             Volume volume, ByteUnaryOperator op,
                             int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) return;

        if (nodeSize == leafSize) {
            updateDenseLeaf(node, absMinX, absMinY, absMinZ, volume, op, ct);
            return;
        }

        // A covered uniform leaf evaluates op once for the whole region and stores the result even
        // when it is unchanged.
        if (ct == Containment.INSIDE && node.isLeaf()) {
            byte newState = op.apply(node.getState());
            node.setUniform(newState);
            return;
        }

        if (ct == Containment.INSIDE && node.isCompact()) {
            node.applyOpToCompact(op);
            return;
        }

        // Partly covered: the node is split or expanded so that op can reach each child
        // separately.
        if (node.isLeaf()) {
            node.split();
        } else if (node.isCompact()) {
            node.expandCompact();
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            updateTree(node.getChild(octant), cx, cy, cz, half, volume, op,
                    originX, originY, originZ);
        }
        node.tryCoalesce();
    }

    private void updateDenseLeaf(OctreeNode node, int absMinX, int absMinY, int absMinZ,
                                 Volume volume, ByteUnaryOperator op, Containment ct) {
        byte[] data = node.getDenseData();

        // A covered uniform leaf takes op once. A covered dense leaf runs op over all leafVolume
        // bytes in index order and then tries to coalesce.
        if (ct == Containment.INSIDE) {
            if (data == null) {
                byte newState = op.apply(node.getState());
                if (newState != node.getState()) {
                    node.setUniform(newState);
                }
            } else {
                for (int i = 0; i < leafVolume; i++) {
                    data[i] = op.apply(data[i]);
                }
                node.tryCoalesceDense();
            }
            return;
        }

        // A partly covered uniform leaf becomes dense only when op would change its state. Here op
        // is called once just to test that.
        if (data == null) {
            if (op.apply(node.getState()) == node.getState()) return;
            node.makeDense(leafVolume);
            data = node.getDenseData();
        }

        int half = leafSize >> 1;
        for (int oz = 0; oz < 2; oz++) {
            for (int oy = 0; oy < 2; oy++) {
                for (int ox = 0; ox < 2; ox++) {
                    updateDenseSubOctant(data, ox * half, oy * half, oz * half, half,
                            volume, op, absMinX, absMinY, absMinZ);
                }
            }
        }
        node.tryCoalesceDense();
    }

    private void updateDenseSubOctant(byte[] data, int lx, int ly, int lz, int blockSize,
                                       Volume volume, ByteUnaryOperator op,
                                       int absNodeX, int absNodeY, int absNodeZ) {
        int absX = absNodeX + lx, absY = absNodeY + ly, absZ = absNodeZ + lz;
        Containment ct = volume.test(absX, absY, absZ,
                absX + blockSize - 1, absY + blockSize - 1, absZ + blockSize - 1);
        if (ct == Containment.OUTSIDE) return;
        if (ct == Containment.INSIDE) {
            applyOpToBlock(data, lx, ly, lz, blockSize, op);
            return;
        }
        updateDenseVoxels(data, lx, ly, lz, blockSize, volume, op, absX, absY, absZ);
    }

    /**
     * Here size is the block edge and shadows the field. For a row where xRange succeeds, op is
     * applied to each voxel in the inclusive run xr[0] to xr[1]; otherwise each voxel is tested
     * with contains. Each covered voxel gets op exactly once.
     */
    private void updateDenseVoxels(byte[] data, int lx, int ly, int lz, int size,
                                    Volume volume, ByteUnaryOperator op,
                                    int absX, int absY, int absZ) {
        int[] xr = new int[2];
        for (int dz = 0; dz < size; dz++) {
            for (int dy = 0; dy < size; dy++) {
                if (volume.xRange(absY + dy, absZ + dz, absX, absX + size - 1, xr)) {
                    for (int x = xr[0]; x <= xr[1]; x++) {
                        int idx = denseIndex(lx + x - absX, ly + dy, lz + dz);
                        data[idx] = op.apply(data[idx]);
                    }
                } else {
                    for (int dx = 0; dx < size; dx++) {
                        if (volume.contains(absX + dx, absY + dy, absZ + dz)) {
                            int idx = denseIndex(lx + dx, ly + dy, lz + dz);
                            data[idx] = op.apply(data[idx]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls op once per voxel of the block, in z, y, x order; size is the block edge.
     */
    private void applyOpToBlock(byte[] data, int lx, int ly, int lz, int size, ByteUnaryOperator op) {
        for (int dz = 0; dz < size; dz++) {
            for (int dy = 0; dy < size; dy++) {
                for (int dx = 0; dx < size; dx++) {
                    int idx = denseIndex(lx + dx, ly + dy, lz + dz);
                    data[idx] = op.apply(data[idx]);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  QUERY — READ-ONLY WALKS
    // ════════════════════════════════════════════════════════════

    /**
     * Counts voxels inside {@code volume} matching {@code predicate}.
     *
     * <p>Uses subtree-level fast paths (uniform regions, compact
     * regions) and falls back to a per-voxel scan of dense leaves.
     *
     * @param volume       the region to count
     * @param predicate    predicate to test each voxel state
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     * @return the number of voxels matching the predicate
     */
    public long count(Volume volume, VoxelPredicate predicate,
                      int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // The count runs once without blocking and is kept only if the stamp validates. Otherwise
        // it is recomputed under the read lock, so the predicate may be called again on the same
        // states.
        long stamp = lock.tryOptimisticRead();
        long result = countInternal(volume, predicate, chunkOriginX, chunkOriginY, chunkOriginZ);
        if (lock.validate(stamp)) return result;

        stamp = lock.readLock();
        try {
            return countInternal(volume, predicate, chunkOriginX, chunkOriginY, chunkOriginZ);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private long countInternal(Volume volume, VoxelPredicate predicate,
                               int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        Containment ct = volume.test(chunkOriginX, chunkOriginY, chunkOriginZ,
                chunkOriginX + size - 1, chunkOriginY + size - 1, chunkOriginZ + size - 1);
        if (ct == Containment.OUTSIDE) {
            return 0L;
        }
        // Uniform chunk: a rejecting predicate gives 0, and full coverage gives size cubed as a
        // long, 32768 for size 32. Partial coverage is resolved by geometry alone below.
        if (root == null) {
            if (!predicate.test(uniformState)) {
                return 0L;
            }
            if (ct == Containment.INSIDE) {
                return (long) size * size * size;
            }
        }
        if (root == null) {
            return countUniformPartial(volume, predicate,
                    chunkOriginX, chunkOriginY, chunkOriginZ);
        }
        return countTree(root, 0, 0, 0, size, volume, predicate,
                chunkOriginX, chunkOriginY, chunkOriginZ);
    }

    private long countUniformPartial(Volume volume, VoxelPredicate predicate,
                                     int originX, int originY, int originZ) {
        if (!predicate.test(uniformState)) {
            return 0L;
        }

        return countVolumeVoxels(volume, 0, 0, 0, size,
                originX, originY, originZ);
    }

    /**
     * Counts the voxels of the node cube that lie in the volume, without looking at states. INSIDE
     * cubes add nodeSize cubed at once, OUTSIDE cubes add 0, and partly covered cubes recurse down
     * to single voxels. Example: a 32 cube with the volume covering x 0 to 15 yields four INSIDE
     * octants of 4096 each, 16384 in total, and four OUTSIDE octants.
     */
    private long countVolumeVoxels(Volume volume,
                                   int nodeX, int nodeY, int nodeZ, int nodeSize,
                                   int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        int absMaxX = absMinX + nodeSize - 1, absMaxY = absMinY + nodeSize - 1,
                absMaxZ = absMinZ + nodeSize - 1;

        Containment ct = volume.test(absMinX, absMinY, absMinZ, absMaxX, absMaxY, absMaxZ);
        if (ct == Containment.OUTSIDE) return 0L;
        if (ct == Containment.INSIDE) return (long) nodeSize * nodeSize * nodeSize;
        if (nodeSize == 1) {
            return volume.contains(absMinX, absMinY, absMinZ) ? 1L : 0L;
        }

        long count = 0L;
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            count += countVolumeVoxels(volume, cx, cy, cz, half,
                    originX, originY, originZ);
        }
        return count;
    }

    /**
     * A missing child counts as zero voxels.
     */
    private long countTree(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                            Volume volume, VoxelPredicate predicate,
                            int originX, int originY, int originZ) {
        if (node == null) {
            return 0L;
        }

        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return 0L;
        }

        // Uniform or dense leaves and compact nodes end the descent; nodes with real children sum
        // over their eight octants.
        if (node.isLeaf()) {
            return countLeaf(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, predicate, ct, originX, originY, originZ);
        }

        if (node.isCompact()) {
            return countCompact(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, predicate, originX, originY, originZ);
        }

        long count = 0L;
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            count += countTree(node.getChild(octant), cx, cy, cz, half,
                    volume, predicate, originX, originY, originZ);
        }
        return count;
    }

    private long countLeaf(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                           Volume volume, VoxelPredicate predicate,
                           Containment ct, int originX, int originY, int originZ) {
        // A uniform leaf tests the predicate once and then counts by geometry alone. A fully
        // covered dense leaf is scanned without coordinates. A partly covered one tests the
        // predicate first and calls contains only for matching bytes.
        byte[] data = node.getDenseData();
        if (data == null) {
            if (!predicate.test(node.getState())) {
                return 0L;
            }
            if (ct == Containment.INSIDE) {
                return (long) nodeSize * nodeSize * nodeSize;
            }
            return countVolumeVoxels(volume, nodeX, nodeY, nodeZ, nodeSize, originX, originY, originZ);
        }

        if (ct == Containment.INSIDE) {
            long count = 0L;
            for (byte b : data) {
                if (predicate.test(b)) {
                    count++;
                }
            }
            return count;
        }

        long count = 0L;
        for (int lz = 0; lz < leafSize; lz++) {
            for (int ly = 0; ly < leafSize; ly++) {
                for (int lx = 0; lx < leafSize; lx++) {
                    if (predicate.test(data[denseIndex(lx, ly, lz)])
                            && volume.contains(originX + nodeX + lx, originY + nodeY + ly, originZ + nodeZ + lz)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Each octant's stored state is tested once, and matching octants are counted by geometry
     * alone.
     */
    private long countCompact(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                               Volume volume, VoxelPredicate predicate,
                               int originX, int originY, int originZ) {
        long count = 0L;
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            byte childState = node.getCompactChild(octant);
            if (!predicate.test(childState)) {
                continue;
            }

            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            int absX = originX + cx, absY = originY + cy, absZ = originZ + cz;
            Containment childCt = volume.test(absX, absY, absZ, absX + half - 1, absY + half - 1, absZ + half - 1);
            if (childCt == Containment.INSIDE) {
                count += (long) half * half * half;
            } else if (childCt == Containment.OUTSIDE) {
                continue;
            } else {
                count += countVolumeVoxels(volume, cx, cy, cz, half, originX, originY, originZ);
            }
        }
        return count;
    }

    /**
     * Returns {@code true} if at least one voxel inside {@code volume}
     * matches {@code predicate}. Short-circuits on the first hit.
     * Does not acquire the chunk's lock.
     *
     * @param volume       the region to scan
     * @param predicate    predicate to test each voxel state
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     * @return {@code true} if any matching voxel is found
     */
    public boolean anyMatchUnlocked(Volume volume, VoxelPredicate predicate,
                                    int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Runs with no locking, so the caller must keep writers of this chunk out while it runs.
        return anyMatchInternal(volume, predicate, chunkOriginX, chunkOriginY, chunkOriginZ);
    }

    public boolean anyMatch(Volume volume, VoxelPredicate predicate,
                            int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        long stamp = lock.tryOptimisticRead();
        boolean result = anyMatchInternal(volume, predicate, chunkOriginX, chunkOriginY, chunkOriginZ);
        if (lock.validate(stamp)) {
            return result;
        }
        stamp = lock.readLock();
        try {
            return anyMatchInternal(volume, predicate, chunkOriginX, chunkOriginY, chunkOriginZ);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private boolean anyMatchInternal(Volume volume, VoxelPredicate predicate,
                                     int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        Containment ct = volume.test(chunkOriginX, chunkOriginY, chunkOriginZ,
                chunkOriginX + size - 1, chunkOriginY + size - 1, chunkOriginZ + size - 1);
        if (ct == Containment.OUTSIDE) {
            return false;
        }
        if (root == null) {
            if (!predicate.test(uniformState)) {
                return false;
            }
            if (ct == Containment.INSIDE) {
                return true;
            }
            return anyVoxelInVolume(
                    volume, 0, 0, 0, size,
                    chunkOriginX, chunkOriginY, chunkOriginZ);
        }
        return anyMatchTree(root, 0, 0, 0, size, volume, predicate,
                chunkOriginX, chunkOriginY, chunkOriginZ);
    }

    /**
     * Returns {@code true} if at least one voxel of the given node region
     * lies inside {@code volume}. Short-circuits on the first hit.
     */
    private boolean anyVoxelInVolume(Volume volume,
                                     int nodeX, int nodeY, int nodeZ, int nodeSize,
                                     int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        int absMaxX = absMinX + nodeSize - 1, absMaxY = absMinY + nodeSize - 1,
                absMaxZ = absMinZ + nodeSize - 1;

        Containment ct = volume.test(absMinX, absMinY, absMinZ, absMaxX, absMaxY, absMaxZ);
        if (ct == Containment.OUTSIDE) return false;
        if (ct == Containment.INSIDE) return true;
        // Single-voxel base case. The halving always reaches 1 because node sizes are powers of
        // two.
        if (nodeSize == 1) return volume.contains(absMinX, absMinY, absMinZ);

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            if (anyVoxelInVolume(volume, cx, cy, cz, half, originX, originY, originZ)) return true;
        }
        return false;
    }

    private boolean anyMatchTree(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                  Volume volume, VoxelPredicate predicate,
                                  int originX, int originY, int originZ) {
        if (node == null) {
            return false;
        }

        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return false;
        }

        if (node.isLeaf()) {
            return anyMatchLeaf(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, predicate, ct, originX, originY, originZ);
        }

        if (node.isCompact()) {
            return anyMatchCompact(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, predicate, originX, originY, originZ);
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            // Stops at the first child that reports a match, so the remaining octants are not
            // visited.
            if (anyMatchTree(node.getChild(octant), cx, cy, cz, half,
                    volume, predicate, originX, originY, originZ)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyMatchCompact(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                    Volume volume, VoxelPredicate predicate,
                                    int originX, int originY, int originZ) {
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            byte childState = node.getCompactChild(octant);
            // Only octants whose stored state matches need a geometry check. Full coverage answers
            // true at once, and partial coverage asks anyVoxelInVolume.
            if (predicate.test(childState)) {
                int cx = nodeX + ((octant & 1) != 0 ? half : 0);
                int cy = nodeY + ((octant & 2) != 0 ? half : 0);
                int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
                int absX = originX + cx, absY = originY + cy, absZ = originZ + cz;
                Containment childCt = volume.test(absX, absY, absZ,
                        absX + half - 1, absY + half - 1, absZ + half - 1);
                if (childCt == Containment.INSIDE) {
                    return true;
                }
                if (childCt != Containment.OUTSIDE) {
                    if (anyVoxelInVolume(volume, cx, cy, cz, half, originX, originY, originZ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean anyMatchLeaf(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                 Volume volume, VoxelPredicate predicate,
                                 Containment ct, int originX, int originY, int originZ) {
        byte[] data = node.getDenseData();
        if (data == null) {
            if (!predicate.test(node.getState())) {
                return false;
            }
            if (ct == Containment.INSIDE) {
                return true;
            }
            return anyVoxelInVolume(volume, nodeX, nodeY, nodeZ, nodeSize, originX, originY, originZ);
        }

        // A fully covered dense leaf needs any matching byte. A partly covered one must also have
        // that byte's voxel inside the volume.
        if (ct == Containment.INSIDE) {
            for (byte b : data) {
                if (predicate.test(b)) {
                    return true;
                }
            }
            return false;
        }

        for (int lz = 0; lz < leafSize; lz++) {
            for (int ly = 0; ly < leafSize; ly++) {
                for (int lx = 0; lx < leafSize; lx++) {
                    if (predicate.test(data[denseIndex(lx, ly, lz)])
                            && volume.contains(originX + nodeX + lx, originY + nodeY + ly, originZ + nodeZ + lz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like {@link #anyMatch(Volume, VoxelPredicate, int, int, int)} but
     * walks the entire chunk. Does not require a {@link Volume}.
     */
    public boolean anyMatchWhole(VoxelPredicate predicate) {
        long stamp = lock.tryOptimisticRead();
        boolean result = anyMatchWholeInternal(predicate);
        if (lock.validate(stamp)) return result;

        stamp = lock.readLock();
        try {
            return anyMatchWholeInternal(predicate);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private boolean anyMatchWholeInternal(VoxelPredicate predicate) {
        if (root == null) {
            return predicate.test(uniformState);
        }
        return anyMatchWholeTree(root, predicate);
    }

    /**
     * Ignores coordinates entirely: any matching uniform leaf state, dense byte or compact child
     * state returns true, and a null node returns false. precomputeChildTrigger uses it to flag
     * children that contain a trigger.
     */
    private boolean anyMatchWholeTree(OctreeNode node, VoxelPredicate predicate) {
        if (node == null) {
            return false;
        }

        if (node.isLeaf()) {
            byte[] data = node.getDenseData();
            if (data == null) {
                return predicate.test(node.getState());
            }
            for (byte b : data) {
                if (predicate.test(b)) {
                    return true;
                }
            }
            return false;
        }

        if (node.isCompact()) {
            for (int i = 0; i < 8; i++) {
                if (predicate.test(node.getCompactChild(i))) {
                    return true;
                }
            }
            return false;
        }

        for (int i = 0; i < 8; i++) {
            if (anyMatchWholeTree(node.getChild(i), predicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks voxels inside {@code volume}, optionally pre-filtered by
     * {@code filter}, and invokes {@code visitor} for each. Uses
     * subtree-level early-exit fast paths when a compressed subtree
     * lies entirely inside or outside the volume. Uses a read lock.
     *
     * <p>Callers pass {@code chunkOriginX/Y/Z} so node coordinates can be
     * translated to absolute ones. The volume is never mutated.
     */
    public void forEach(Volume volume, VoxelPredicate filter, VoxelVisitor visitor,
                        int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // The read lock is held for the whole walk, including every visitor call. A visitor that
        // calls a writer of this chunk therefore blocks forever, since StampedLock is not
        // reentrant. Coordinates given to the visitor are absolute.
        long stamp = lock.readLock();
        try {
            if (root == null) {
                if (filter != null && !filter.test(uniformState)) {
                    return;
                }
                forEachUniform(volume, uniformState, visitor, 0, 0, 0, size,
                        chunkOriginX, chunkOriginY, chunkOriginZ);
            } else {
                forEachTree(root, 0, 0, 0, size, volume, filter, visitor,
                        chunkOriginX, chunkOriginY, chunkOriginZ);
            }
        } finally {
            lock.unlockRead(stamp);
        }
    }

    /**
     * Visits every voxel of the node cube inside the volume with the same state. Covered cubes
     * loop z, y, x in absolute coordinates, and partly covered ones split down to single voxels.
     * Visiting order is therefore z, y, x only within each covered cube, not across octants.
     */
    private void forEachUniform(Volume volume, byte state, VoxelVisitor visitor,
                                int nodeX, int nodeY, int nodeZ, int nodeSize,
                                int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        int absMaxX = absMinX + nodeSize - 1, absMaxY = absMinY + nodeSize - 1,
                absMaxZ = absMinZ + nodeSize - 1;

        Containment ct = volume.test(absMinX, absMinY, absMinZ, absMaxX, absMaxY, absMaxZ);
        if (ct == Containment.OUTSIDE) return;
        if (ct == Containment.INSIDE) {
            for (int z = absMinZ; z <= absMaxZ; z++) {
                for (int y = absMinY; y <= absMaxY; y++) {
                    for (int x = absMinX; x <= absMaxX; x++) {
                        visitor.visit(x, y, z, state);
                    }
                }
            }
            return;
        }

        if (nodeSize == 1) {
            if (volume.contains(absMinX, absMinY, absMinZ)) {
                visitor.visit(absMinX, absMinY, absMinZ, state);
            }
            return;
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            forEachUniform(volume, state, visitor, cx, cy, cz, half, originX, originY, originZ);
        }
    }

    private void forEachTree(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                              Volume volume, VoxelPredicate filter,
                              VoxelVisitor visitor,
                              int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        if (node.isLeaf()) {
            forEachLeaf(node, nodeX, nodeY, nodeZ, nodeSize, volume, filter, visitor, ct, originX, originY, originZ);
            return;
        }

        if (node.isCompact()) {
            forEachCompact(node, nodeX, nodeY, nodeZ, nodeSize, volume, filter, visitor, originX, originY, originZ);
            return;
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            forEachTree(node.getChild(octant), cx, cy, cz, half,
                    volume, filter, visitor, originX, originY, originZ);
        }
    }

    /**
     * The filter is tested once per octant, and matching octants are visited as uniform cubes of
     * half size.
     */
    private void forEachCompact(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                Volume volume, VoxelPredicate filter,
                                VoxelVisitor visitor,
                                int originX, int originY, int originZ) {
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            byte childState = node.getCompactChild(octant);
            if (filter != null && !filter.test(childState)) {
                continue;
            }
            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            forEachUniform(volume, childState, visitor, cx, cy, cz, half, originX, originY, originZ);
        }
    }

    private void forEachLeaf(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                             Volume volume, VoxelPredicate filter,
                             VoxelVisitor visitor,
                             Containment ct, int originX, int originY, int originZ) {
        byte[] data = node.getDenseData();
        if (data == null) {
            if (filter != null && !filter.test(node.getState())) {
                return;
            }
            forEachUniform(volume, node.getState(), visitor,
                    nodeX, nodeY, nodeZ, nodeSize, originX, originY, originZ);
            return;
        }

        // Each byte of the dense leaf is checked against the filter, then against the volume
        // unless the leaf is fully covered.
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        for (int lz = 0; lz < leafSize; lz++) {
            for (int ly = 0; ly < leafSize; ly++) {
                for (int lx = 0; lx < leafSize; lx++) {
                    byte s = data[denseIndex(lx, ly, lz)];
                    if ((filter == null || filter.test(s))
                            && (ct == Containment.INSIDE || volume.contains(absMinX + lx, absMinY + ly, absMinZ + lz))) {
                        visitor.visit(absMinX + lx, absMinY + ly, absMinZ + lz, s);
                    }
                }
            }
        }
    }

    /**
     * Walks voxels inside {@code volume}, skipping subtrees that cannot
     * contain any voxel adjacent to a trigger value and are not on a
     * masked chunk face.
     *
     * <p>Face bit layout: bit 0 = −X, bit 1 = +X, bit 2 = −Y, bit 3 = +Y,
     * bit 4 = −Z, bit 5 = +Z.</p>
     *
     * @param volume       the region to visit
     * @param filter       nullable predicate to pre-filter by state
     * @param visitor      called for each visited voxel
     * @param trigger      neighbor voxels matching this trigger the visit
     * @param faceMask     bitmask of chunk faces that are always visited
     * @param chunkOriginX chunk's absolute X offset
     * @param chunkOriginY chunk's absolute Y offset
     * @param chunkOriginZ chunk's absolute Z offset
     */
    public void forEachWithSkip(Volume volume, VoxelPredicate filter,
                                VoxelVisitor visitor,
                                VoxelPredicate trigger, int faceMask,
                                int chunkOriginX, int chunkOriginY, int chunkOriginZ) {
        // Read-only counterpart of forEachAndUpdateWithSkip. Nothing is written, so nothing is
        // deferred, and neighbour chunks are never consulted.
        long stamp = lock.readLock();
        try {
            if (root == null) {
                byte state = uniformState;
                if (filter != null && !filter.test(state)) return;

                boolean hasTrigger = trigger.test(state);
                if (!hasTrigger && faceMask == 0) return;

                if (hasTrigger) {
                    forEachUniform(volume, state, visitor, 0, 0, 0, size,
                            chunkOriginX, chunkOriginY, chunkOriginZ);
                } else {
                    forEachFaceSlabs(volume, state, visitor, 0, 0, 0, size,
                            faceMask, chunkOriginX, chunkOriginY, chunkOriginZ);
                }
            } else {
                forEachTreeWithSkip(root, 0, 0, 0, size,
                        volume, filter, visitor, trigger, faceMask,
                        chunkOriginX, chunkOriginY, chunkOriginZ);
            }
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private void forEachTreeWithSkip(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                     Volume volume, VoxelPredicate filter,
                                     VoxelVisitor visitor,
                                     VoxelPredicate trigger, int faceMask,
                                     int originX, int originY, int originZ) {
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        Containment ct = volume.test(absMinX, absMinY, absMinZ,
                absMinX + nodeSize - 1, absMinY + nodeSize - 1, absMinZ + nodeSize - 1);
        if (ct == Containment.OUTSIDE) {
            return;
        }

        if (node.isLeaf()) {
            skipLeaf(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, filter, visitor, trigger, faceMask, ct,
                    originX, originY, originZ);
            return;
        }

        if (node.isCompact()) {
            skipCompact(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, filter, visitor, trigger, faceMask,
                    originX, originY, originZ);
            return;
        }

        // Same per-child mask pipeline as the mutating walk, without the chunk-boundary step.
        boolean[] childHasTrigger = precomputeChildTrigger(node, trigger);
        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            int childFaceMask = computeChildFaceMask(octant, faceMask, childHasTrigger);
            childFaceMask = tightenInternalFaces(childFaceMask, octant, node, half, trigger, childHasTrigger);
            if (childFaceMask == 0 && !childHasTrigger[octant]) continue;

            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            forEachTreeWithSkip(node.getChild(octant), cx, cy, cz, half,
                    volume, filter, visitor, trigger, childFaceMask,
                    originX, originY, originZ);
        }
    }

    private void skipLeaf(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                          Volume volume, VoxelPredicate filter,
                          VoxelVisitor visitor,
                          VoxelPredicate trigger, int faceMask,
                          Containment ct, int originX, int originY, int originZ) {
        // Dense leaves are visited in full, screened only by filter and volume. Unlike the
        // mutating path, no trigger-adjacency test is made.
        byte[] data = node.getDenseData();
        if (data != null) {
            forEachLeaf(node, nodeX, nodeY, nodeZ, nodeSize,
                    volume, filter, visitor, ct, originX, originY, originZ);
            return;
        }

        byte state = node.getState();
        if (filter != null && !filter.test(state)) return;

        boolean hasTrigger = trigger.test(state);
        if (!hasTrigger && faceMask == 0) return;

        if (hasTrigger) {
            forEachUniform(volume, state, visitor, nodeX, nodeY, nodeZ, nodeSize,
                    originX, originY, originZ);
        } else {
            forEachFaceSlabs(volume, state, visitor, nodeX, nodeY, nodeZ, nodeSize,
                    faceMask, originX, originY, originZ);
        }
    }

    private void skipCompact(OctreeNode node, int nodeX, int nodeY, int nodeZ, int nodeSize,
                             Volume volume, VoxelPredicate filter,
                             VoxelVisitor visitor,
                             VoxelPredicate trigger, int faceMask,
                             int originX, int originY, int originZ) {
        // As in updateSkipCompact, trigger flags come from the stored octant states, and no
        // internal-face tightening is needed.
        boolean[] childHasTrigger = new boolean[8];
        for (int i = 0; i < 8; i++) {
            childHasTrigger[i] = trigger.test(node.getCompactChild(i));
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            byte childState = node.getCompactChild(octant);
            if (filter != null && !filter.test(childState)) continue;

            int childFaceMask = computeChildFaceMask(octant, faceMask, childHasTrigger);
            if (childFaceMask == 0 && !childHasTrigger[octant]) continue;

            int cx = nodeX + ((octant & 1) != 0 ? half : 0);
            int cy = nodeY + ((octant & 2) != 0 ? half : 0);
            int cz = nodeZ + ((octant & 4) != 0 ? half : 0);
            if (childHasTrigger[octant]) {
                forEachUniform(volume, childState, visitor,
                        cx, cy, cz, half, originX, originY, originZ);
            } else {
                forEachFaceSlabs(volume, childState, visitor,
                        cx, cy, cz, half, childFaceMask, originX, originY, originZ);
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    //  FACE-SLAB / FACE-BITMASK UTILITIES
    // ════════════════════════════════════════════════════════════

    private void forEachFaceSlabs(Volume volume, byte state, VoxelVisitor visitor,
                                  int nodeX, int nodeY, int nodeZ, int nodeSize,
                                  int faceMask, int originX, int originY, int originZ) {
        // Visits each voxel on the masked faces of the node cube exactly once. X slabs are visited
        // in full, Y slabs drop the x columns already taken by masked X faces, and Z slabs drop
        // those and the masked Y rows. Example: nodeSize 4 with mask 0x01|0x04 gives 16 voxels on
        // −X plus 3×4 = 12 on −Y, 28 in total.
        int absMinX = originX + nodeX, absMinY = originY + nodeY, absMinZ = originZ + nodeZ;
        int absMaxX = absMinX + nodeSize - 1, absMaxY = absMinY + nodeSize - 1,
                absMaxZ = absMinZ + nodeSize - 1;

        Containment ct = volume.test(absMinX, absMinY, absMinZ, absMaxX, absMaxY, absMaxZ);
        if (ct == Containment.OUTSIDE) return;
        // A single voxel lies on every face, so it is visited once if it is inside the volume.
        if (nodeSize == 1) {
            if (ct == Containment.INSIDE || volume.contains(absMinX, absMinY, absMinZ))
                visitor.visit(absMinX, absMinY, absMinZ, state);
            return;
        }

        boolean inside = ct == Containment.INSIDE;
        faceSlabsX(state, visitor, volume, inside, faceMask,
                absMinX, absMaxX, absMinY, absMaxY, absMinZ, absMaxZ);
        // yMinX and yMaxX are the x range left for the Y and Z slabs after masked X faces are
        // removed. zMinY and zMaxY are the y range left for the Z slabs after masked Y faces are
        // removed.
        int yMinX = absMinX + ((faceMask & 0x01) != 0 ? 1 : 0);
        int yMaxX = absMaxX - ((faceMask & 0x02) != 0 ? 1 : 0);
        faceSlabsY(state, visitor, volume, inside, faceMask,
                yMinX, yMaxX, absMinY, absMaxY, absMinZ, absMaxZ);
        int zMinY = absMinY + ((faceMask & 0x04) != 0 ? 1 : 0);
        int zMaxY = absMaxY - ((faceMask & 0x08) != 0 ? 1 : 0);
        faceSlabsZ(state, visitor, volume, inside, faceMask,
                yMinX, yMaxX, zMinY, zMaxY, absMinZ, absMaxZ);
    }

    private void faceSlabsX(byte state, VoxelVisitor visitor, Volume volume, boolean inside,
                            int faceMask, int absMinX, int absMaxX, int absMinY, int absMaxY,
                            int absMinZ, int absMaxZ) {
        if ((faceMask & 0x01) != 0)
            iterateFaceSlab(state, visitor, volume, inside,
                    absMinX, absMinX, absMinY, absMaxY, absMinZ, absMaxZ);
        if ((faceMask & 0x02) != 0)
            iterateFaceSlab(state, visitor, volume, inside,
                    absMaxX, absMaxX, absMinY, absMaxY, absMinZ, absMaxZ);
    }

    private void faceSlabsY(byte state, VoxelVisitor visitor, Volume volume, boolean inside,
                            int faceMask, int yMinX, int yMaxX, int absMinY, int absMaxY,
                            int absMinZ, int absMaxZ) {
        // An empty x range means the X slabs already covered every column. Example: nodeSize 2
        // with both X bits set gives yMinX = min+1 and yMaxX = max-1 = min, so nothing is left.
        if (yMinX > yMaxX) return;
        if ((faceMask & 0x04) != 0)
            iterateFaceSlab(state, visitor, volume, inside,
                    yMinX, yMaxX, absMinY, absMinY, absMinZ, absMaxZ);
        // The absMaxY > absMinY test stops a one-voxel-thick range from being visited a second
        // time as the +Y slab; the Z slabs below use the same guard.
        if ((faceMask & 0x08) != 0 && absMaxY > absMinY)
            iterateFaceSlab(state, visitor, volume, inside,
                    yMinX, yMaxX, absMaxY, absMaxY, absMinZ, absMaxZ);
    }

    private void faceSlabsZ(byte state, VoxelVisitor visitor, Volume volume, boolean inside,
                            int faceMask, int zMinX, int zMaxX, int zMinY, int zMaxY,
                            int absMinZ, int absMaxZ) {
        if (zMinX > zMaxX || zMinY > zMaxY) return;
        if ((faceMask & 0x10) != 0)
            iterateFaceSlab(state, visitor, volume, inside,
                    zMinX, zMaxX, zMinY, zMaxY, absMinZ, absMinZ);
        if ((faceMask & 0x20) != 0 && absMaxZ > absMinZ)
            iterateFaceSlab(state, visitor, volume, inside,
                    zMinX, zMaxX, zMinY, zMaxY, absMaxZ, absMaxZ);
    }

    /**
     * inside lets every voxel skip volume.contains. The slab is visited in z, y, x order with
     * absolute coordinates.
     */
    private void iterateFaceSlab(byte state, VoxelVisitor visitor, Volume volume, boolean inside,
                                 int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
        for (int z = zMin; z <= zMax; z++) {
            for (int y = yMin; y <= yMax; y++) {
                for (int x = xMin; x <= xMax; x++) {
                    if (inside || volume.contains(x, y, z))
                        visitor.visit(x, y, z, state);
                }
            }
        }
    }

    /**
     * Computes the child's face bitmask by routing parent-face and
     * internal-sibling bits down to the correct children.
     *
     * <p>Along each axis, a child on the negative side ({@code c=0})
     * keeps the parent's negative face bit and gets the positive face
     * bit when its sibling across that axis holds a trigger; a child on
     * the positive side ({@code c=1}) keeps the parent's positive face
     * bit and gets the negative face bit when its sibling holds a
     * trigger.</p>
     */
    static int computeChildFaceMask(int octant, int parentMask, boolean[] childHasTrigger) {
        // Worked example: octant 5 (x high, y low, z high), parentMask 0x3F, and only
        // childHasTrigger[4] true. negX = 1*1 = 0x01 from the x sibling, posX = 0x02 and negY =
        // 0x04 from the parent, posY = 0 and negZ = 0 because their siblings hold no trigger, and
        // posZ = 0x20. The result is 0x27.
        int cx = octant & 1, cy = (octant >> 1) & 1;
        int xSib = childHasTrigger[octant ^ 1] ? 1 : 0;
        int ySib = childHasTrigger[octant ^ 2] ? 1 : 0;
        int zSib = childHasTrigger[octant ^ 4] ? 1 : 0;
        int negX = (1 - cx) * (parentMask & 0x01) + cx * xSib;
        int posX = cx * (parentMask & 0x02) + (1 - cx) * (xSib << 1);
        int negY = (1 - cy) * (parentMask & 0x04) + cy * (ySib << 2);
        int posY = cy * (parentMask & 0x08) + (1 - cy) * (ySib << 3);
        int cz = (octant >> 2) & 1;
        int negZ = (1 - cz) * (parentMask & 0x10) + cz * (zSib << 4);
        int posZ = cz * (parentMask & 0x20) + (1 - cz) * (zSib << 5);
        return negX | posX | negY | posY | negZ | posZ;
    }

    /**
     * One whole-subtree scan per child through anyMatchWholeTree, so a null child yields false.
     */
    private boolean[] precomputeChildTrigger(OctreeNode node, VoxelPredicate trigger) {
        boolean[] result = new boolean[8];
        for (int i = 0; i < 8; i++) {
            result[i] = anyMatchWholeTree(node.getChild(i), trigger);
        }
        return result;
    }

    /**
     * Only bits facing a sibling are examined, and parent-face bits pass through unchanged.
     * Example: for octant 0 (x low), xBit is 0x02 and the sibling is octant 1. The bit survives
     * only if octant 1 has a trigger on its low-x face, side 0. half is passed because each
     * sibling spans half the parent.
     */
    private int tightenInternalFaces(int mask, int octant, OctreeNode parent,
                                     int half, VoxelPredicate trigger,
                                     boolean[] childHasTrigger) {
        int result = mask;
        int cx = octant & 1;
        int cy = (octant >> 1) & 1;
        int cz = (octant >> 2) & 1;

        int xBit = (cx == 0) ? 0x02 : 0x01;
        if ((result & xBit) != 0 && childHasTrigger[octant ^ 1]) {
            if (!anyMatchAtFace(parent.getChild(octant ^ 1), 0, cx, half, trigger))
                result &= ~xBit;
        }

        int yBit = (cy == 0) ? 0x08 : 0x04;
        if ((result & yBit) != 0 && childHasTrigger[octant ^ 2]) {
            if (!anyMatchAtFace(parent.getChild(octant ^ 2), 1, cy, half, trigger))
                result &= ~yBit;
        }

        int zBit = (cz == 0) ? 0x20 : 0x10;
        if ((result & zBit) != 0 && childHasTrigger[octant ^ 4]) {
            if (!anyMatchAtFace(parent.getChild(octant ^ 4), 2, cz, half, trigger))
                result &= ~zBit;
        }

        return result;
    }

    /**
     * axis 0, 1 and 2 select x, y and z, matching octant bits 0, 1 and 2; side 0 is the low face
     * and 1 the high face. A uniform leaf's state covers its faces, a compact node contributes its
     * four octants on that side, and other nodes recurse into only the four children touching the
     * face.
     */
    private boolean anyMatchAtFace(OctreeNode node, int axis, int side, int nodeSize,
                                   VoxelPredicate pred) {
        if (node.isLeaf()) {
            byte[] data = node.getDenseData();
            if (data != null) {
                return anyMatchDenseFace(data, axis, side, pred);
            }
            return pred.test(node.getState());
        }

        if (node.isCompact()) {
            for (int octant = 0; octant < 8; octant++) {
                if (((octant >> axis) & 1) != side) continue;
                if (pred.test(node.getCompactChild(octant))) {
                    return true;
                }
            }
            return false;
        }

        int half = nodeSize / 2;
        for (int octant = 0; octant < 8; octant++) {
            if (((octant >> axis) & 1) != side) continue;
            if (anyMatchAtFace(node.getChild(octant), axis, side, half, pred)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the single ls by ls plane on the chosen side of a dense leaf. For the z axis that
     * plane is one contiguous block starting at z*lsq.
     */
    private boolean anyMatchDenseFace(byte[] data, int axis, int side, VoxelPredicate pred) {
        int ls = leafSize, lsq = ls * ls;
        if (axis == 0) {
            int x = (side == 0) ? 0 : ls - 1;
            for (int z = 0; z < ls; z++)
                for (int y = 0; y < ls; y++)
                    if (pred.test(data[z * lsq + y * ls + x])) return true;
        } else if (axis == 1) {
            int y = (side == 0) ? 0 : ls - 1;
            for (int z = 0; z < ls; z++)
                for (int x = 0; x < ls; x++)
                    if (pred.test(data[z * lsq + y * ls + x])) return true;
        } else {
            int z = (side == 0) ? 0 : ls - 1;
            int base = z * lsq;
            for (int y = 0; y < ls; y++)
                for (int x = 0; x < ls; x++)
                    if (pred.test(data[base + y * ls + x])) return true;
        }
        return false;
    }

    /**
     * faceNeighborChunks is indexed by face bit: 0 for −X, 1 for +X, 2 for −Y, 3 for +Y, 4 for −Z
     * and 5 for +Z. A null entry leaves its bit set. Probes cover only the node's overlap with the
     * volume's bounding box in the two axes along the face.
     */
    private int tightenBoundaryFaces(int mask, int nodeX, int nodeY, int nodeZ, int nodeSize,
                                     int originX, int originY, int originZ,
                                     Chunk[] faceNeighborChunks, VoxelPredicate trigger,
                                     int vx0, int vx1, int vy0, int vy1, int vz0, int vz1) {
        int ax0 = originX + nodeX, ay0 = originY + nodeY, az0 = originZ + nodeZ;
        int ax1 = ax0 + nodeSize - 1, ay1 = ay0 + nodeSize - 1, az1 = az0 + nodeSize - 1;

        int cx0 = Math.max(ax0, vx0), cx1 = Math.min(ax1, vx1);
        int cy0 = Math.max(ay0, vy0), cy1 = Math.min(ay1, vy1);
        int cz0 = Math.max(az0, vz0), cz1 = Math.min(az1, vz1);
        // A node with no overlap with the volume's bounding box gets an empty mask.
        if (cx0 > cx1 || cy0 > cy1 || cz0 > cz1) return 0;

        int result = mask;
        for (int bit = 0; bit < 6; bit++) {
            if ((result & (1 << bit)) == 0) continue;
            Chunk neighbor = faceNeighborChunks[bit];
            if (neighbor == null) continue;

            // Only faces lying on the chunk edge border another chunk; faces inside the chunk keep
            // their bit here.
            boolean isBoundary = switch (bit) {
                case 0 -> nodeX == 0;
                case 1 -> nodeX + nodeSize == size;
                case 2 -> nodeY == 0;
                case 3 -> nodeY + nodeSize == size;
                case 4 -> nodeZ == 0;
                default -> nodeZ + nodeSize == size;
            };
            if (!isBoundary) continue;

            // The probe is an absolute one-voxel-thick box just past the face, limited to the
            // overlap in the other two axes. The neighbour's origin is this origin shifted by size
            // along the face normal. Example: size 32, origin (0, 0, 0) and the −X face of a node
            // at x 0 probe x = −1 in a neighbour with origin x −32.
            int nox = originX, noy = originY, noz = originZ;
            Volume neighborRegion;
            switch (bit) {
                case 0 -> { nox -= size; neighborRegion = Volumes.box(ax0 - 1, cy0, cz0, ax0 - 1, cy1, cz1); }
                case 1 -> { nox += size; neighborRegion = Volumes.box(ax1 + 1, cy0, cz0, ax1 + 1, cy1, cz1); }
                case 2 -> { noy -= size; neighborRegion = Volumes.box(cx0, ay0 - 1, cz0, cx1, ay0 - 1, cz1); }
                case 3 -> { noy += size; neighborRegion = Volumes.box(cx0, ay1 + 1, cz0, cx1, ay1 + 1, cz1); }
                case 4 -> { noz -= size; neighborRegion = Volumes.box(cx0, cy0, az0 - 1, cx1, cy1, az0 - 1); }
                default -> { noz += size; neighborRegion = Volumes.box(cx0, cy0, az1 + 1, cx1, cy1, az1 + 1); }
            }
            // Uses the neighbour's locking anyMatch, and the bit is cleared when no trigger lies
            // in the probe box.
            if (!neighbor.anyMatch(neighborRegion, trigger, nox, noy, noz)) {
                result &= ~(1 << bit);
            }
        }
        return result;
    }

    /**
     * Returns the state at local coordinates without acquiring any lock.
     * The caller <em>must</em> already hold the chunk's read lock.
     */
    public byte getUnderReadLock(int lx, int ly, int lz) {
        // No lock and no optimistic validation; results are only consistent while the caller keeps
        // writers out.
        return getInternal(lx, ly, lz);
    }

    /**
     * Walks the octree to the leaf containing {@code (lx,ly,lz)} and
     * returns the leaf's dense data array, or {@code null} if there is
     * no dense leaf there.  The caller must hold the chunk's read lock.
     */
    public byte[] findDenseLeafData(int lx, int ly, int lz) {
        if (root == null) return null;
        return findDenseLeafDataFromTree(root, lx, ly, lz, size);
    }

    /**
     * Walks the octree to the leaf containing {@code (lx,ly,lz)} and
     * returns the leaf's uniform state (ignores dense data).
     * The caller must hold the chunk's read lock.
     */
    public byte findLeafState(int lx, int ly, int lz) {
        if (root == null) return uniformState;
        return findLeafStateFromTree(root, lx, ly, lz, size);
    }

    private byte[] findDenseLeafDataFromTree(OctreeNode node, int x, int y, int z, int nodeSize) {
        if (node == null) return null;
        // At leaf size, returns the node's dense data, which is null for a uniform leaf. Above
        // leaf size, a uniform leaf or compact node yields null without further descent.
        if (nodeSize == leafSize) return node.getDenseData();
        if (node.isLeaf() || node.isCompact()) return null;
        int half = nodeSize / 2;
        int octant = OctreeNode.octantFor(x, y, z, half);
        return findDenseLeafDataFromTree(node.getChild(octant), x % half, y % half, z % half, half);
    }

    /**
     * Unlike getFromTree, a missing child reports uniformState instead of 0. A leaf-size node
     * reports getState even when it holds dense data.
     */
    private byte findLeafStateFromTree(OctreeNode node, int x, int y, int z, int nodeSize) {
        if (node == null) return uniformState;
        if (nodeSize == leafSize) return node.getState();
        if (node.isLeaf()) return node.getState();
        if (node.isCompact()) {
            int half = nodeSize / 2;
            return node.getCompactChild(OctreeNode.octantFor(x, y, z, half));
        }
        int half = nodeSize / 2;
        int octant = OctreeNode.octantFor(x, y, z, half);
        return findLeafStateFromTree(node.getChild(octant), x % half, y % half, z % half, half);
    }

    public int getLeafSizeShift() { return leafSizeShift; }

    /**
     * Counts every octree node currently allocated in this chunk's
     * internal tree. A uniform chunk without a tree returns {@code 0}.
     */
    public int countNodes() {
        // The count runs once optimistically and is repeated under the read lock if a write
        // intervened.
        long stamp = lock.tryOptimisticRead();
        int result = root != null ? root.countNodes() : 0;
        if (lock.validate(stamp)) return result;

        stamp = lock.readLock();
        try {
            return root != null ? root.countNodes() : 0;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    /**
     * Reports only whether a tree exists. A tree whose voxels all happen to be equal but that has
     * not coalesced still reports false.
     */
    public boolean isUniform() {
        long stamp = lock.tryOptimisticRead();
        boolean result = root == null;
        if (lock.validate(stamp)) return result;

        stamp = lock.readLock();
        try {
            return root == null;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    /**
     * Reads the field without any lock. The value describes the voxels only while isUniform is
     * true.
     */
    public byte getUniformState() {
        return uniformState;
    }

    /**
     * Runs inside the calling write path, under its lock or the caller's exclusion. A root that is
     * a non-dense leaf holds one state for the whole chunk, so the tree is dropped and that state
     * moved into uniformState. Dense, compact and split roots stay.
     */
    private void tryCollapseRoot() {
        if (root != null && root.isLeaf() && !root.isDenseLeaf()) {
            uniformState = root.getState();
            root = null;
        }
    }
}
