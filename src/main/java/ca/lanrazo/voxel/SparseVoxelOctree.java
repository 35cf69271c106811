/*
 * Stores one byte state per integer voxel inside a fixed box, keeping dense chunks of 2^shift
 * voxels per edge in a concurrent map keyed by packed chunk coordinates; an absent chunk means
 * every voxel in it holds the default state. Coordinates are made relative to the box's min
 * corner, then split by shift and mask into a chunk key and a chunk-local offset. Region
 * operations clamp the region to the box and walk findAffectedChunks in key order. Writes go
 * through writeChunk, or straight to a chunk followed by tryRemoveUniformChunk, so chunks left
 * uniform at the default are dropped. Neighbor queries read a 3x3x3 block of chunks through
 * CachedNeighborhood.
 */
package ca.lanrazo.voxel;

import ca.lanrazo.voxel.internal.Chunk;
import ca.lanrazo.voxel.internal.PackedCoord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A sparse voxel octree with fixed dense chunks for efficient storage.
 * Chunk size is configurable.
 */
public final class SparseVoxelOctree {

    public static final int DEFAULT_CHUNK_SIZE_SHIFT = 7; // 128x128x128

    /**
     * Keys are PackedCoord values of chunk coordinates measured from (minX, minY, minZ), not world
     * coordinates. A missing key reads as defaultState everywhere in that chunk, so removing a
     * chunk that is uniform at the default loses nothing. The concurrent map lets compute and
     * computeIfPresent serialize writes per key.
     */
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

    /**
     * Inclusive bounds; contains, clamping and every per-chunk origin are measured from the min
     * corner.
     */
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Edge of the smallest power-of-two cube at least as long as the longest axis; in this class
     * it feeds only the voxel total reported by getStatistics.
     */
    private final int size;
    private final byte defaultState;

    private final int chunkSizeShift;
    private final int chunkSize;
    /**
     * Equals chunkSize - 1, so (local & chunkMask) gives the offset inside a chunk; for shift 7 it
     * is 127, and local 300 maps to offset 44 in chunk 2.
     */
    private final int chunkMask;

    public SparseVoxelOctree(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, byte defaultState) {
        this(minX, minY, minZ, maxX, maxY, maxZ, defaultState, DEFAULT_CHUNK_SIZE_SHIFT);
    }

    /**
     * Bounds and shift are checked before any field is set, so a bad argument throws
     * IllegalArgumentException and no object is built.
     */
    public SparseVoxelOctree(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, byte defaultState, int chunkSizeShift) {
        validateBounds(minX, minY, minZ, maxX, maxY, maxZ);
        validateChunkSize(chunkSizeShift);

        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.defaultState = defaultState;
        this.chunkSizeShift = chunkSizeShift;
        this.chunkSize = 1 << chunkSizeShift;
        this.chunkMask = chunkSize - 1;

        int rangeX = maxX - minX + 1;
        int rangeY = maxY - minY + 1;
        int rangeZ = maxZ - minZ + 1;
        int maxRange = Math.max(rangeX, Math.max(rangeY, rangeZ));
        // Rounds the longest extent up to a power of two: for a range of 100, highestOneBit(99) is
        // 64, shifted to 128; a range of exactly 128 gives highestOneBit(127) << 1 = 128, and a
        // single-voxel range gives 1.
        this.size = maxRange <= 1 ? 1 : Integer.highestOneBit(maxRange - 1) << 1;
    }

    /** Creates a deep copy of another octree. */
    public SparseVoxelOctree(SparseVoxelOctree other) {
        this.minX = other.minX;
        this.minY = other.minY;
        this.minZ = other.minZ;
        this.maxX = other.maxX;
        this.maxY = other.maxY;
        this.maxZ = other.maxZ;
        this.size = other.size;
        this.defaultState = other.defaultState;
        this.chunkSizeShift = other.chunkSizeShift;
        this.chunkSize = other.chunkSize;
        this.chunkMask = other.chunkMask;

        // Each chunk is rebuilt through Chunk's copy constructor, so the two trees never hold the
        // same Chunk instance.
        for (Map.Entry<Long, Chunk> entry : other.chunks.entrySet()) {
            this.chunks.put(entry.getKey(), new Chunk(entry.getValue()));
        }
    }

    /**
     * A point outside the box, like a voxel in an absent chunk, reads as defaultState rather than
     * failing.
     */
    public byte get(int x, int y, int z) {
        if (!contains(x, y, z)) return defaultState;

        int lx = x - minX, ly = y - minY, lz = z - minZ;
        // The chunk key comes from the box-relative coordinates shifted right by chunkSizeShift,
        // while the masked low bits select the voxel inside the chunk.
        long key = chunkKey(lx, ly, lz);
        Chunk chunk = chunks.get(key);
        if (chunk == null) return defaultState;

        return chunk.get(lx & chunkMask, ly & chunkMask, lz & chunkMask);
    }

    /**
     * Writes outside the box are dropped without notice. Setting a voxel back to the default can
     * make writeChunk remove its whole chunk.
     */
    public void set(int x, int y, int z, byte state) {
        if (!contains(x, y, z)) return;

        int lx = x - minX, ly = y - minY, lz = z - minZ;
        long key = chunkKey(lx, ly, lz);
        writeChunk(key, chunk -> chunk.set(lx & chunkMask, ly & chunkMask, lz & chunkMask, state));
    }

    /**
     * op reads and replaces the voxel within one writeChunk call, so another write through
     * writeChunk to the same chunk cannot fall between the read and the write. Points outside the
     * box are ignored.
     */
    public void update(int x, int y, int z, ByteUnaryOperator op) {
        if (!contains(x, y, z)) return;

        int lx = x - minX, ly = y - minY, lz = z - minZ;
        long key = chunkKey(lx, ly, lz);
        writeChunk(key, chunk -> chunk.update(lx & chunkMask, ly & chunkMask, lz & chunkMask, op));
    }

    /**
     * Each affected chunk receives the whole clamped region plus its own world origin, and
     * Chunk.fill limits the work to the part of the region inside that chunk. A region that misses
     * the box gives no affected chunks and no writes.
     */
    public void fill(Volume region, byte state) {
        Volume clamped = clampToBounds(region);
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            // chunkInfo holds the chunk's local origin; adding the min corner turns it back into
            // world coordinates, which is what the Chunk methods take alongside world-space
            // volumes.
            int originX = (int) chunkInfo[1] + minX;
            int originY = (int) chunkInfo[2] + minY;
            int originZ = (int) chunkInfo[3] + minZ;

            writeChunk(key, chunk -> chunk.fill(clamped, state, originX, originY, originZ));
        }
    }

    /**
     * Same walk as fill, but op maps each existing state inside the region, so absent chunks are
     * first created with the default state and op then runs on that state.
     */
    public void update(Volume region, ByteUnaryOperator op) {
        Volume clamped = clampToBounds(region);
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            int originX = (int) chunkInfo[1] + minX;
            int originY = (int) chunkInfo[2] + minY;
            int originZ = (int) chunkInfo[3] + minZ;

            writeChunk(key, chunk -> chunk.update(clamped, op, originX, originY, originZ));
        }
    }

    /** Batch fill multiple volume ranges with the same state. */
    public void fillBatch(List<Volume> volumes, byte state) {
        // Volumes are applied one at a time in list order; where two overlap, the voxels are
        // simply written twice and the later write wins.
        for (Volume v : volumes) {
            fill(v, state);
        }
    }

    /** Batch update multiple volume ranges with the same operator. */
    public void updateBatch(List<Volume> volumes, ByteUnaryOperator op) {
        for (Volume v : volumes) {
            update(v, op);
        }
    }

    /**
     * Clearing first makes every voxel default at once; only a non-default state needs the box
     * fill, which then stores a chunk for every chunk position the box touches.
     */
    public void fill(byte state) {
        chunks.clear();
        if (state != defaultState) {
            fill(Volumes.box(minX, minY, minZ, maxX, maxY, maxZ), state);
        }
    }

    /**
     * Present chunks count their own voxels. An absent chunk contributes only when the predicate
     * accepts the default state, and then countDefaultVoxels counts how many of its voxels lie in
     * the region.
     */
    public long count(Volume region, VoxelPredicate predicate) {
        Volume clamped = clampToBounds(region);
        long total = 0;

        List<long[]> affectedChunks = findAffectedChunks(clamped);
        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            int originX = (int) chunkInfo[1] + minX;
            int originY = (int) chunkInfo[2] + minY;
            int originZ = (int) chunkInfo[3] + minZ;

            Chunk chunk = chunks.get(key);
            if (chunk != null) {
                total += chunk.count(clamped, predicate, originX, originY, originZ);
            } else if (predicate.test(defaultState)) {
                // Absent chunk: every voxel in it holds the default, so only the number of region
                // voxels it covers matters.
                total += countDefaultVoxels(clamped, originX, originY, originZ);
            }
        }
        return total;
    }

    /** Checks if any voxel in the region matches the predicate, with early exit. */
    public boolean anyMatch(Volume region, VoxelPredicate predicate) {
        // Stops at the first chunk that reports a match. An absent chunk whose default passes the
        // predicate counts as a match as soon as its cube overlaps the region at all, since every
        // voxel there holds the default.
        Volume clamped = clampToBounds(region);
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            int originX = (int) chunkInfo[1] + minX;
            int originY = (int) chunkInfo[2] + minY;
            int originZ = (int) chunkInfo[3] + minZ;

            Chunk chunk = chunks.get(key);
            if (chunk != null) {
                if (chunk.anyMatch(clamped, predicate, originX, originY, originZ)) {
                    return true;
                }
            } else if (predicate.test(defaultState)) {
                // Tests the chunk's full cube against the region: anything other than OUTSIDE
                // means at least one region voxel lies in this chunk.
                Containment ct = clamped.test(originX, originY, originZ,
                    originX + chunkSize - 1, originY + chunkSize - 1, originZ + chunkSize - 1);
                if (ct != Containment.OUTSIDE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Visits region voxels chunk by chunk in key order; a null filter visits every voxel. Absent
     * chunks whose default passes are walked through a temporary default-filled chunk that is
     * never stored, so visiting never adds chunks to the map.
     */
    public void forEach(Volume region, VoxelPredicate filter, VoxelVisitor visitor) {
        Volume clamped = clampToBounds(region);
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            int originX = (int) chunkInfo[1] + minX;
            int originY = (int) chunkInfo[2] + minY;
            int originZ = (int) chunkInfo[3] + minZ;

            Chunk chunk = chunks.get(key);
            if (chunk != null) {
                chunk.forEach(clamped, filter, visitor, originX, originY, originZ);
            } else if (filter == null || filter.test(defaultState)) {
                Chunk temp = new Chunk(chunkSizeShift, defaultState);
                temp.forEach(clamped, filter, visitor, originX, originY, originZ);
            }
        }
    }

    /**
     * Same walk as forEach, but the visitor also receives a Neighborhood positioned at each voxel.
     * Chunks that chunkMatchesFilter rejects are skipped whole, before any neighborhood is built
     * for them.
     */
    public void forEachWithNeighbors(Volume region, VoxelPredicate filter, NeighborVoxelVisitor visitor) {
        Volume clamped = clampToBounds(region);
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            long key = chunkInfo[0];
            Chunk chunk = chunks.get(key);

            if (!chunkMatchesFilter(chunk, filter)) {
                continue;
            }

            visitChunkWithNeighbors(chunkInfo, chunk, clamped, filter, visitor);
        }
    }

    private void visitChunkWithNeighbors(long[] chunkInfo, Chunk chunk, Volume clamped,
                                          VoxelPredicate filter, NeighborVoxelVisitor visitor) {
        int originX = (int) chunkInfo[1] + minX;
        int originY = (int) chunkInfo[2] + minY;
        int originZ = (int) chunkInfo[3] + minZ;

        // Chunk coordinates come from the local origin shifted right; they centre the 3x3x3 block
        // that buildChunkNeighborhood gathers around this chunk.
        int cx = (int) chunkInfo[1] >> chunkSizeShift;
        int cy = (int) chunkInfo[2] >> chunkSizeShift;
        int cz = (int) chunkInfo[3] >> chunkSizeShift;

        // Leaves are 2^min(4, shift) voxels per edge, so 16 for the default shift and 2 for shift
        // 1; CachedNeighborhood caches one leaf at a time.
        int leafSizeShift = Math.min(4, chunkSizeShift);
        CachedNeighborhood neighborhood = new CachedNeighborhood(
            buildChunkNeighborhood(cx, cy, cz),
            originX, originY, originZ, leafSizeShift, defaultState, false);

        // setCurrent must run before each visit, since the neighborhood's offsets and cached leaf
        // are relative to the current voxel.
        VoxelVisitor wrapper = (x, y, z, state) -> {
            neighborhood.setCurrent(x, y, z);
            visitor.visit(x, y, z, state, neighborhood);
        };

        if (chunk != null) {
            chunk.forEach(clamped, filter, wrapper, originX, originY, originZ);
        } else {
            Chunk temp = new Chunk(chunkSizeShift, defaultState);
            temp.forEach(clamped, filter, wrapper, originX, originY, originZ);
        }
    }

    /**
     * Runs without a trigger predicate, so every affected chunk is processed with all six face
     * bits set and nothing is skipped.
     */
    public void updateByNeighbor(Volume region, VoxelPredicate filter, NeighborPredicate condition, ByteUnaryOperator op) {
        updateByNeighbor(region, filter, condition, op, null, false);
    }

    /** Updates matching voxels using pre-built cache for fast chunk filtering. */
    public void updateByNeighbor(Volume region, VoxelPredicate filter, NeighborPredicate condition, ByteUnaryOperator op, VoxelPredicate conditionTrigger) {
        updateByNeighbor(region, filter, condition, op, conditionTrigger, false);
    }

    /** Updates matching voxels with optional single-pass and skip optimizations. */
    public void updateByNeighbor(Volume region, VoxelPredicate filter, NeighborPredicate condition, ByteUnaryOperator op, VoxelPredicate conditionTrigger, boolean singlePass) {
        // When conditionTrigger is given, chunks whose own contents and six face neighbors hold no
        // voxel satisfying it are skipped entirely; singlePass selects the in-place update paths
        // in processChunkForUpdate.
        Volume clamped = clampToBounds(region);

        // Absent chunks, including positions outside the box, hold only the default, so whether
        // they count as holding a trigger is decided once here.
        boolean defaultHasTrigger = conditionTrigger != null && conditionTrigger.test(defaultState);
        // The cache is taken over all stored chunks before any chunk is updated, so writes made
        // during this call do not change which chunks are skipped.
        Map<Long, Boolean> triggerCache = conditionTrigger != null ? buildTriggerCache(conditionTrigger) : null;

        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            int cx = (int) chunkInfo[1] >> chunkSizeShift;
            int cy = (int) chunkInfo[2] >> chunkSizeShift;
            int cz = (int) chunkInfo[3] >> chunkSizeShift;

            // 0x3F sets all six face bits, meaning every face is treated as needing checks when no
            // trigger is supplied.
            int faceMask = 0x3F;
            if (triggerCache != null) {
                faceMask = computeChunkFaceMask(cx, cy, cz, triggerCache, defaultHasTrigger);
                boolean centerHasTrigger = chunkHasTrigger(chunkInfo[0], triggerCache, defaultHasTrigger);
                // Skipped because, by the trigger cache, neither this chunk nor any face-adjacent
                // chunk holds a trigger voxel.
                if (faceMask == 0 && !centerHasTrigger) {
                    continue;
                }
            }

            processChunkForUpdate(chunkInfo, clamped, filter, condition, op, singlePass, conditionTrigger, faceMask);
        }
    }

    /**
     * Maps each stored chunk's key to whether any voxel in the whole chunk satisfies the trigger;
     * keys missing from the map are absent chunks and fall back to the default's answer.
     */
    private Map<Long, Boolean> buildTriggerCache(VoxelPredicate conditionTrigger) {
        Map<Long, Boolean> cache = new HashMap<>();
        for (Map.Entry<Long, Chunk> entry : chunks.entrySet()) {
            cache.put(entry.getKey(), entry.getValue().anyMatchWhole(conditionTrigger));
        }
        return cache;
    }

    /**
     * Offsets of the six face neighbors in the order -X, +X, -Y, +Y, -Z, +Z. Bit i of every face
     * mask in this class refers to row i, so 1 is -X, 2 is +X, 4 is -Y, 8 is +Y, 0x10 is -Z and
     * 0x20 is +Z.
     */
    private static final int[][] FACE_OFFSETS = {
        {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}
    };

    /**
     * Sets bit i when the chunk across face i holds a trigger per the cache; for example, a
     * trigger only in the chunk at cx + 1 sets bit 1 and gives mask 2.
     */
    private int computeChunkFaceMask(int cx, int cy, int cz, Map<Long, Boolean> triggerCache, boolean defaultHasTrigger) {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            long neighborKey = PackedCoord.pack(cx + FACE_OFFSETS[i][0], cy + FACE_OFFSETS[i][1], cz + FACE_OFFSETS[i][2]);
            if (chunkHasTrigger(neighborKey, triggerCache, defaultHasTrigger)) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * A null lookup means the chunk is absent, so the answer is whether the default state is a
     * trigger.
     */
    private boolean chunkHasTrigger(long key, Map<Long, Boolean> triggerCache, boolean defaultHasTrigger) {
        Boolean hasTrigger = triggerCache.get(key);
        return hasTrigger != null ? hasTrigger : defaultHasTrigger;
    }

    /**
     * Picks one of three update paths for one chunk; a chunk that chunkMatchesFilter rejects is
     * left untouched. Each path that writes ends with writeChunk or tryRemoveUniformChunk, so a
     * chunk left uniform at the default does not stay in the map.
     */
    private void processChunkForUpdate(long[] chunkInfo, Volume clamped, VoxelPredicate filter,
            NeighborPredicate condition, ByteUnaryOperator op, boolean singlePass,
            VoxelPredicate trigger, int faceMask) {
        long key = chunkInfo[0];
        Chunk chunk = chunks.get(key);
        // Computed before the filter check; a null chunk counts as uniform because it holds only
        // the default.
        boolean isUniform = chunkIsUniform(chunk);

        if (!chunkMatchesFilter(chunk, filter)) {
            return;
        }

        int cx = (int) chunkInfo[1] >> chunkSizeShift;
        int cy = (int) chunkInfo[2] >> chunkSizeShift;
        int cz = (int) chunkInfo[3] >> chunkSizeShift;

        Chunk[] neighborChunks = buildChunkNeighborhood(cx, cy, cz);
        int leafSizeShift = Math.min(4, chunkSizeShift);
        int originX = (int) chunkInfo[1] + minX;
        int originY = (int) chunkInfo[2] + minY;
        int originZ = (int) chunkInfo[3] + minZ;

        // noLock is true here, so cross-chunk reads use getUnderReadLock rather than get.
        CachedNeighborhood neighborhood = new CachedNeighborhood(
            neighborChunks, originX, originY, originZ, leafSizeShift, defaultState, true);

        // This branch dereferences chunk directly, so absent chunks take the collecting path below.
        if (singlePass && trigger != null && chunk != null) {
            processChunkSinglePassWithSkip(key, chunk, clamped, filter, condition, op,
                neighborhood, trigger, faceMask, originX, originY, originZ);
        } else if (singlePass && !isUniform) {
            processChunkSinglePass(key, chunk, clamped, filter, condition, op,
                neighborhood, originX, originY, originZ);
        } else {
            // Matches are collected first and applied in one writeChunk call, so each condition
            // test in this chunk sees states from before this call's writes to the chunk.
            List<int[]> localMatches = collectMatchingVoxels(chunk, isUniform, clamped, filter,
                condition, neighborhood, trigger, faceMask, originX, originY, originZ);

            // An empty list leaves the chunk untouched and avoids creating an absent chunk.
            if (!localMatches.isEmpty()) {
                writeChunk(key, target -> target.updateBatch(localMatches, op));
            }
        }
    }

    /**
     * The decider moves the neighborhood to each visited voxel before testing the condition, since
     * neighborhood offsets are relative to the current voxel. The chunk is written directly, not
     * through writeChunk, so tryRemoveUniformChunk runs afterwards to drop it if it collapsed to
     * the default.
     */
    private void processChunkSinglePass(long key, Chunk chunk, Volume clamped,
            VoxelPredicate filter, NeighborPredicate condition, ByteUnaryOperator op,
            CachedNeighborhood neighborhood, int originX, int originY, int originZ) {
        Chunk.VoxelUpdateDecider decider = (x, y, z, state) -> {
            neighborhood.setCurrent(x, y, z);
            return condition.test(neighborhood);
        };
        chunk.forEachAndUpdate(clamped, filter, decider, op, originX, originY, originZ);
        tryRemoveUniformChunk(key, chunk);
    }

    /**
     * Handles a present chunk when a trigger is known, using faceMask from the trigger cache.
     * Faces whose neighbor chunk is entirely a trigger state are updated in bulk without
     * evaluating the condition; the remaining faces, the region's inner slabs or the whole chunk
     * are then scanned with the decider, depending on which case applies.
     */
    private void processChunkSinglePassWithSkip(long key, Chunk chunk, Volume clamped,
            VoxelPredicate filter, NeighborPredicate condition, ByteUnaryOperator op,
            CachedNeighborhood neighborhood, VoxelPredicate trigger, int faceMask,
            int originX, int originY, int originZ) {

        // Fast case: the chunk holds one non-trigger state, some face neighbor holds a trigger,
        // the filter accepts the state and op would change it. If any of these fails, control
        // falls through to the general path below.
        if (chunk.isUniform() && faceMask != 0 && !trigger.test(chunk.getUniformState())) {
            byte state = chunk.getUniformState();
            if (filter == null || filter.test(state)) {
                byte newState = op.apply(state);
                if (newState != state) {
                    int cx = (originX - minX) >> chunkSizeShift;
                    int cy = (originY - minY) >> chunkSizeShift;
                    int cz = (originZ - minZ) >> chunkSizeShift;
                    // Bit i is set only where the neighbor across face i is entirely a trigger
                    // state, either absent with a trigger default or uniform at a trigger state.
                    int uniformMask = computeUniformTriggerFaceMask(cx, cy, cz, trigger);

                    // On those faces the chunk's face layer, within the region, is set to newState
                    // directly; for example, bulkMask 2 fills only the +X layer at x = ox +
                    // chunkSize - 1.
                    int bulkMask = faceMask & uniformMask;
                    if (bulkMask != 0) {
                        fillChunkFaceSlabs(chunk, bulkMask, clamped, newState, originX, originY, originZ);
                    }

                    // Faces with a trigger neighbor that is not uniformly a trigger need per-voxel
                    // tests; only those neighbor chunks are looked up, and the other slots of
                    // faceNbrs stay null.
                    int remainingMask = faceMask & ~uniformMask;
                    if (remainingMask != 0) {
                        Chunk.VoxelUpdateDecider decider = (x, y, z, s) -> {
                            neighborhood.setCurrent(x, y, z);
                            return condition.test(neighborhood);
                        };

                        Chunk[] faceNbrs = new Chunk[6];
                        for (int i = 0; i < 6; i++) {
                            if ((remainingMask & (1 << i)) != 0) {
                                long neighborKey = PackedCoord.pack(
                                    cx + FACE_OFFSETS[i][0], cy + FACE_OFFSETS[i][1], cz + FACE_OFFSETS[i][2]);
                                faceNbrs[i] = chunks.get(neighborKey);
                            }
                        }
                        chunk.forEachAndUpdateWithSkip(clamped, filter, decider, op, trigger,
                            remainingMask, originX, originY, originZ, faceNbrs);
                    }
                    // Returns without reaching the general path below.
                    tryRemoveUniformChunk(key, chunk);
                    return;
                }
            }
        }

        // General path, taken by non-uniform chunks and by uniform ones that failed the fast-case
        // test.
        int cx = (originX - minX) >> chunkSizeShift;
        int cy = (originY - minY) >> chunkSizeShift;
        int cz = (originZ - minZ) >> chunkSizeShift;
        int uniformMask = computeUniformTriggerFaceMask(cx, cy, cz, trigger);

        int bulkMask = faceMask & uniformMask;
        // Wraps op so the bulk face updates still honor the filter: states the filter rejects are
        // returned unchanged.
        ByteUnaryOperator conditionalOp = s -> (filter == null || filter.test(s)) ? op.apply(s) : s;

        if (bulkMask != 0) {
            updateChunkFaceSlabs(chunk, bulkMask, clamped, conditionalOp, originX, originY, originZ);
        }

        // bulkMask is a subset of faceMask, so this equals faceMask & ~uniformMask.
        int remainingMask = faceMask & ~bulkMask;

        // Bits mark region bounds that fall strictly inside this chunk's span, with the same bit
        // layout as the face masks.
        int internalMask = computeInternalSurfaceMask(clamped, originX, originY, originZ, chunkSize);
        Chunk.VoxelUpdateDecider decider = (x, y, z, state) -> {
            neighborhood.setCurrent(x, y, z);
            return condition.test(neighborhood);
        };
        // If the region is a box holding no trigger voxel and no chunk face remains to check, only
        // voxels on the region's inner boundary slabs can border a trigger; those meeting the
        // condition are updated, and the function returns.
        if (internalMask != 0 && remainingMask == 0
                && clamped.test(clamped.minX(), clamped.minY(), clamped.minZ(),
                        clamped.maxX(), clamped.maxY(), clamped.maxZ()) == Containment.INSIDE
                && !chunk.anyMatchUnlocked(clamped, trigger, originX, originY, originZ)) {
            updateInternalSurfaceSlabs(chunk, internalMask, clamped, filter, decider, op, originX, originY, originZ);
            tryRemoveUniformChunk(key, chunk);
            return;
        }

        // No faces remain to check and the chunk holds no trigger, so the chunk is only checked
        // for removal.
        if (remainingMask == 0 && internalMask == 0 && !chunk.anyMatchWhole(trigger)) {
            tryRemoveUniformChunk(key, chunk);
            return;
        }

        // Left null when no face remains, in which case forEachAndUpdateWithSkip receives no
        // neighbor array.
        Chunk[] faceNeighborChunks = null;
        if (remainingMask != 0) {
            faceNeighborChunks = new Chunk[6];
            for (int i = 0; i < 6; i++) {
                if ((remainingMask & (1 << i)) != 0) {
                    long neighborKey = PackedCoord.pack(
                        cx + FACE_OFFSETS[i][0],
                        cy + FACE_OFFSETS[i][1],
                        cz + FACE_OFFSETS[i][2]
                    );
                    faceNeighborChunks[i] = chunks.get(neighborKey);
                }
            }
        }

        // Reached when a face still needs per-voxel checks, or when the chunk's contents or the
        // region's shape ruled out the shortcuts above.
        chunk.forEachAndUpdateWithSkip(clamped, filter, decider, op, trigger,
            remainingMask, originX, originY, originZ, faceNeighborChunks);

        tryRemoveUniformChunk(key, chunk);
    }

    /**
     * Unlike computeChunkFaceMask, this reads the neighbors' current contents rather than the
     * cache, and only a neighbor that is entirely one trigger state sets its bit; a non-uniform
     * neighbor never does, even if it holds triggers.
     */
    private int computeUniformTriggerFaceMask(int cx, int cy, int cz, VoxelPredicate trigger) {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            long neighborKey = PackedCoord.pack(
                cx + FACE_OFFSETS[i][0],
                cy + FACE_OFFSETS[i][1],
                cz + FACE_OFFSETS[i][2]
            );
            Chunk neighbor = chunks.get(neighborKey);
            boolean uniformTrigger;
            if (neighbor == null) {
                uniformTrigger = trigger.test(defaultState);
            } else if (neighbor.isUniform()) {
                uniformTrigger = trigger.test(neighbor.getUniformState());
            } else {
                uniformTrigger = false;
            }
            if (uniformTrigger) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * Each selected face becomes a one-voxel-thick box on the chunk's boundary plane, cut to the
     * region's extent on the other two axes. A face is skipped when its plane lies outside the
     * region or the cut leaves nothing; with chunkSize 16 and ox 32, the +X plane is x = 47 and is
     * filled only if 47 <= clamped.maxX().
     */
    private void fillChunkFaceSlabs(Chunk chunk, int bulkMask, Volume clamped, byte newState, int ox, int oy, int oz) {
        int span = chunkSize;
        int y0 = Math.max(oy, clamped.minY()), y1 = Math.min(oy + span - 1, clamped.maxY());
        int z0 = Math.max(oz, clamped.minZ()), z1 = Math.min(oz + span - 1, clamped.maxZ());
        int x0 = Math.max(ox, clamped.minX()), x1 = Math.min(ox + span - 1, clamped.maxX());

        if ((bulkMask & 1) != 0 && ox >= clamped.minX() && y0 <= y1 && z0 <= z1)
            chunk.fillUnlocked(Volumes.box(ox, y0, z0, ox, y1, z1), newState, ox, oy, oz);
        if ((bulkMask & 2) != 0) {
            int px = ox + span - 1;
            if (px <= clamped.maxX() && y0 <= y1 && z0 <= z1)
                chunk.fillUnlocked(Volumes.box(px, y0, z0, px, y1, z1), newState, ox, oy, oz);
        }
        if ((bulkMask & 4) != 0 && oy >= clamped.minY() && x0 <= x1 && z0 <= z1)
            chunk.fillUnlocked(Volumes.box(x0, oy, z0, x1, oy, z1), newState, ox, oy, oz);
        if ((bulkMask & 8) != 0) {
            int py = oy + span - 1;
            if (py <= clamped.maxY() && x0 <= x1 && z0 <= z1)
                chunk.fillUnlocked(Volumes.box(x0, py, z0, x1, py, z1), newState, ox, oy, oz);
        }
        if ((bulkMask & 0x10) != 0 && oz >= clamped.minZ() && x0 <= x1 && y0 <= y1)
            chunk.fillUnlocked(Volumes.box(x0, y0, oz, x1, y1, oz), newState, ox, oy, oz);
        if ((bulkMask & 0x20) != 0) {
            int pz = oz + span - 1;
            if (pz <= clamped.maxZ() && x0 <= x1 && y0 <= y1)
                chunk.fillUnlocked(Volumes.box(x0, y0, pz, x1, y1, pz), newState, ox, oy, oz);
        }
    }

    /**
     * Same slab layout as fillChunkFaceSlabs, but op maps each voxel's current state instead of
     * writing one fixed state.
     */
    private void updateChunkFaceSlabs(Chunk chunk, int bulkMask, Volume clamped,
            ByteUnaryOperator op, int ox, int oy, int oz) {
        int span = chunkSize;
        int y0 = Math.max(oy, clamped.minY()), y1 = Math.min(oy + span - 1, clamped.maxY());
        int z0 = Math.max(oz, clamped.minZ()), z1 = Math.min(oz + span - 1, clamped.maxZ());
        int x0 = Math.max(ox, clamped.minX()), x1 = Math.min(ox + span - 1, clamped.maxX());

        if ((bulkMask & 1) != 0 && ox >= clamped.minX() && y0 <= y1 && z0 <= z1)
            chunk.update(Volumes.box(ox, y0, z0, ox, y1, z1), op, ox, oy, oz);
        if ((bulkMask & 2) != 0) {
            int px = ox + span - 1;
            if (px <= clamped.maxX() && y0 <= y1 && z0 <= z1)
                chunk.update(Volumes.box(px, y0, z0, px, y1, z1), op, ox, oy, oz);
        }
        if ((bulkMask & 4) != 0 && oy >= clamped.minY() && x0 <= x1 && z0 <= z1)
            chunk.update(Volumes.box(x0, oy, z0, x1, oy, z1), op, ox, oy, oz);
        if ((bulkMask & 8) != 0) {
            int py = oy + span - 1;
            if (py <= clamped.maxY() && x0 <= x1 && z0 <= z1)
                chunk.update(Volumes.box(x0, py, z0, x1, py, z1), op, ox, oy, oz);
        }
        if ((bulkMask & 0x10) != 0 && oz >= clamped.minZ() && x0 <= x1 && y0 <= y1)
            chunk.update(Volumes.box(x0, y0, oz, x1, y1, oz), op, ox, oy, oz);
        if ((bulkMask & 0x20) != 0) {
            int pz = oz + span - 1;
            if (pz <= clamped.maxZ() && x0 <= x1 && y0 <= y1)
                chunk.update(Volumes.box(x0, y0, pz, x1, y1, pz), op, ox, oy, oz);
        }
    }

    /**
     * Example: chunkSize 16, ox 0 and a region x from 5 to 15 set bit 1 only, since 5 > 0 while 15
     * equals the chunk's last column; region bounds equal to or beyond the chunk edge set no bit.
     */
    private static int computeInternalSurfaceMask(Volume clamped, int ox, int oy, int oz, int chunkSz) {
        int mask = 0;
        if (clamped.minX() > ox) mask |= 1;
        if (clamped.maxX() < ox + chunkSz - 1) mask |= 2;
        if (clamped.minY() > oy) mask |= 4;
        if (clamped.maxY() < oy + chunkSz - 1) mask |= 8;
        if (clamped.minZ() > oz) mask |= 0x10;
        if (clamped.maxZ() < oz + chunkSz - 1) mask |= 0x20;
        return mask;
    }

    /**
     * Updates the voxels of the region's own boundary layers, on the faces selected by mask, that
     * pass the filter and the decider. Where two selected faces meet, the edge voxels may get op
     * applied more than once.
     */
    private static void updateInternalSurfaceSlabs(Chunk chunk, int mask, Volume clamped, VoxelPredicate filter,
            Chunk.VoxelUpdateDecider decider, ByteUnaryOperator op, int ox, int oy, int oz) {
        // Uses the full clamped bounds; each box is one voxel thick on the selected axis and spans
        // the whole region on the other two.
        int y0 = clamped.minY(), y1 = clamped.maxY();
        int z0 = clamped.minZ(), z1 = clamped.maxZ();
        int x0 = clamped.minX(), x1 = clamped.maxX();
        if ((mask & 1) != 0) chunk.forEachAndUpdate(Volumes.box(x0, y0, z0, x0, y1, z1), filter, decider, op, ox, oy, oz);
        if ((mask & 2) != 0) chunk.forEachAndUpdate(Volumes.box(x1, y0, z0, x1, y1, z1), filter, decider, op, ox, oy, oz);
        if ((mask & 4) != 0) chunk.forEachAndUpdate(Volumes.box(x0, y0, z0, x1, y0, z1), filter, decider, op, ox, oy, oz);
        if ((mask & 8) != 0) chunk.forEachAndUpdate(Volumes.box(x0, y1, z0, x1, y1, z1), filter, decider, op, ox, oy, oz);
        if ((mask & 0x10) != 0) chunk.forEachAndUpdate(Volumes.box(x0, y0, z0, x1, y1, z0), filter, decider, op, ox, oy, oz);
        if ((mask & 0x20) != 0) chunk.forEachAndUpdate(Volumes.box(x0, y0, z1, x1, y1, z1), filter, decider, op, ox, oy, oz);
    }

    /**
     * Returns chunk-local (x, y, z) offsets of voxels whose neighborhood meets the condition; x -
     * minX & chunkMask parses as (x - minX) & chunkMask because subtraction binds tighter than &.
     */
    private List<int[]> collectMatchingVoxels(Chunk chunk, boolean isUniform, Volume clamped,
            VoxelPredicate filter, NeighborPredicate condition, CachedNeighborhood neighborhood,
            VoxelPredicate trigger, int faceMask, int originX, int originY, int originZ) {
        List<int[]> localMatches = new ArrayList<>();
        VoxelVisitor wrapper = (x, y, z, state) -> {
            neighborhood.setCurrent(x, y, z);
            if (condition.test(neighborhood)) {
                localMatches.add(new int[]{x - minX & chunkMask, y - minY & chunkMask, z - minZ & chunkMask});
            }
        };
        // A uniform or absent chunk is walked only on its six boundary layers inside the region,
        // with every visited voxel reported as the uniform state; the filter was already checked
        // against that state by chunkMatchesFilter.
        if (isUniform) {
            byte state = chunk != null ? chunk.getUniformState() : defaultState;
            iterateChunkFaces(clamped, state, wrapper, originX, originY, originZ);
        } else if (trigger != null) {
            chunk.forEachWithSkip(clamped, filter, wrapper, trigger, faceMask, originX, originY, originZ);
        } else {
            chunk.forEach(clamped, filter, wrapper, originX, originY, originZ);
        }
        return localMatches;
    }

    /**
     * Each boundary voxel within the region is visited exactly once: X faces take full layers, Y
     * faces drop the x = 0 and x = maxLocal columns, and Z faces drop both x and y edges. For
     * chunkSize 4 that is 32 + 16 + 8 = 56 voxels, which is 64 minus the 8 interior ones.
     */
    private void iterateChunkFaces(Volume clamped, byte state, VoxelVisitor visitor,
            int originX, int originY, int originZ) {
        int maxLocal = chunkSize - 1;
        // Clamp bounds are chunk-local, from 0 to maxLocal; a face layer outside them is skipped
        // by the face loops.
        int clampMinX = Math.max(clamped.minX(), originX) - originX;
        int clampMaxX = Math.min(clamped.maxX(), originX + maxLocal) - originX;
        int clampMinY = Math.max(clamped.minY(), originY) - originY;
        int clampMaxY = Math.min(clamped.maxY(), originY + maxLocal) - originY;
        int clampMinZ = Math.max(clamped.minZ(), originZ) - originZ;
        int clampMaxZ = Math.min(clamped.maxZ(), originZ + maxLocal) - originZ;

        iterateXFaces(state, visitor, originX, originY, originZ, maxLocal,
            clampMinX, clampMaxX, clampMinY, clampMaxY, clampMinZ, clampMaxZ);
        iterateYFaces(state, visitor, originX, originY, originZ, maxLocal,
            clampMinX, clampMaxX, clampMinY, clampMaxY, clampMinZ, clampMaxZ);
        iterateZFaces(state, visitor, originX, originY, originZ, maxLocal,
            clampMinX, clampMaxX, clampMinY, clampMaxY, clampMinZ, clampMaxZ);
    }

    private void iterateXFaces(byte state, VoxelVisitor visitor,
            int originX, int originY, int originZ, int maxLocal,
            int clampMinX, int clampMaxX, int clampMinY, int clampMaxY, int clampMinZ, int clampMaxZ) {
        // The two candidate layers are local 0 and maxLocal; with chunkSize 2 they are columns 0
        // and 1.
        for (int face : new int[]{0, maxLocal}) {
            if (face < clampMinX || face > clampMaxX) continue;
            int absX = originX + face;
            for (int ly = clampMinY; ly <= clampMaxY; ly++) {
                for (int lz = clampMinZ; lz <= clampMaxZ; lz++) {
                    visitor.visit(absX, originY + ly, originZ + lz, state);
                }
            }
        }
    }

    private void iterateYFaces(byte state, VoxelVisitor visitor,
            int originX, int originY, int originZ, int maxLocal,
            int clampMinX, int clampMaxX, int clampMinY, int clampMaxY, int clampMinZ, int clampMaxZ) {
        int innerMinX = Math.max(clampMinX, 1);
        int innerMaxX = Math.min(clampMaxX, maxLocal - 1);
        for (int face : new int[]{0, maxLocal}) {
            if (face < clampMinY || face > clampMaxY) continue;
            int absY = originY + face;
            for (int lx = innerMinX; lx <= innerMaxX; lx++) {
                for (int lz = clampMinZ; lz <= clampMaxZ; lz++) {
                    visitor.visit(originX + lx, absY, originZ + lz, state);
                }
            }
        }
    }

    private void iterateZFaces(byte state, VoxelVisitor visitor,
            int originX, int originY, int originZ, int maxLocal,
            int clampMinX, int clampMaxX, int clampMinY, int clampMaxY, int clampMinZ, int clampMaxZ) {
        int innerMinX = Math.max(clampMinX, 1);
        int innerMaxX = Math.min(clampMaxX, maxLocal - 1);
        int innerMinY = Math.max(clampMinY, 1);
        int innerMaxY = Math.min(clampMaxY, maxLocal - 1);
        for (int face : new int[]{0, maxLocal}) {
            if (face < clampMinZ || face > clampMaxZ) continue;
            int absZ = originZ + face;
            for (int lx = innerMinX; lx <= innerMaxX; lx++) {
                for (int ly = innerMinY; ly <= innerMaxY; ly++) {
                    visitor.visit(originX + lx, originY + ly, absZ, state);
                }
            }
        }
    }

    /**
     * Slot (dz+1)*9 + (dy+1)*3 + (dx+1) holds the chunk at that offset, so slot 13 is the center
     * chunk and slot 14 the +X neighbor; absent chunks, such as those past the box, stay null.
     */
    private Chunk[] buildChunkNeighborhood(int cx, int cy, int cz) {
        Chunk[] neighborChunks = new Chunk[27];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long nkey = PackedCoord.pack(cx + dx, cy + dy, cz + dz);
                    neighborChunks[(dz + 1) * 9 + (dy + 1) * 3 + (dx + 1)] = chunks.get(nkey);
                }
            }
        }
        return neighborChunks;
    }

    /** Counts voxels where no neighbor matches the predicate. */
    public long countWithNoMatchingNeighbor(Volume region, VoxelPredicate filter, VoxelPredicate neighborPred) {
        // Counts region voxels that pass the filter and have no 26-neighbor satisfying
        // neighborPred; a null filter accepts every state.
        Volume clamped = clampToBounds(region);
        if (filter == null) {
            filter = s -> true;
        }

        // If the default itself matches, absent chunks and positions outside the box count as
        // matching neighbors, so chunk-level pruning is not used and every voxel is checked.
        if (neighborPred.test(defaultState)) {
            return countWithNoMatchingNeighborSlow(clamped, filter, neighborPred);
        }

        Set<Long> neighborPredChunks = new HashSet<>();
        for (Map.Entry<Long, Chunk> entry : chunks.entrySet()) {
            if (entry.getValue().anyMatchWhole(neighborPred)) {
                neighborPredChunks.add(entry.getKey());
            }
        }

        // No stored chunk holds a match and the default does not match, so no voxel can have a
        // matching neighbor and the answer is the plain filtered count.
        if (neighborPredChunks.isEmpty()) {
            return count(clamped, filter);
        }

        long total = 0;
        List<long[]> affectedChunks = findAffectedChunks(clamped);

        for (long[] chunkInfo : affectedChunks) {
            int cx = (int) chunkInfo[1] >> chunkSizeShift;
            int cy = (int) chunkInfo[2] >> chunkSizeShift;
            int cz = (int) chunkInfo[3] >> chunkSizeShift;

            // A chunk with no match in itself or in any of its 26 surrounding chunks cannot have a
            // matching neighbor for any voxel, so its voxels are counted without neighbor checks.
            if (!anyNeighborChunkInSet(cx, cy, cz, neighborPredChunks)) {
                total += countChunkDirect(chunkInfo[0], clamped, filter,
                    (int) chunkInfo[1] + minX, (int) chunkInfo[2] + minY, (int) chunkInfo[3] + minZ);
                continue;
            }

            total += countChunkWithNeighborCheck(chunkInfo[0], chunkInfo, clamped, filter,
                neighborPred, cx, cy, cz);
        }
        return total;
    }

    /**
     * Counts filtered voxels in one chunk; an absent chunk contributes its region voxels only if
     * the default passes the filter.
     */
    private long countChunkDirect(long key, Volume clamped, VoxelPredicate filter,
            int originX, int originY, int originZ) {
        Chunk chunk = chunks.get(key);
        if (chunk != null) {
            return chunk.count(clamped, filter, originX, originY, originZ);
        }
        if (filter.test(defaultState)) {
            return countDefaultVoxels(clamped, originX, originY, originZ);
        }
        return 0;
    }

    /**
     * Checks the chunk itself and all 26 surrounding chunk positions against the set.
     */
    private boolean anyNeighborChunkInSet(int cx, int cy, int cz, Set<Long> chunkKeys) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (chunkKeys.contains(PackedCoord.pack(cx + dx, cy + dy, cz + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The one-element array lets the lambda increment a counter it captures.
     */
    private long countWithNoMatchingNeighborSlow(Volume region, VoxelPredicate filter, VoxelPredicate neighborPred) {
        long[] count = {0};
        forEachWithNeighbors(region, filter, (x, y, z, state, neighbors) -> {
            if (!neighbors.anyMatch26(neighborPred)) {
                count[0]++;
            }
        });
        return count[0];
    }

    /**
     * Per-voxel path for a chunk beside a matching chunk; a chunk rejected whole by
     * chunkMatchesFilter contributes 0, and an absent chunk is walked through a temporary default
     * chunk.
     */
    private long countChunkWithNeighborCheck(long key, long[] chunkInfo, Volume region, VoxelPredicate filter,
            VoxelPredicate neighborPred, int cx, int cy, int cz) {
        Chunk chunk = chunks.get(key);
        if (!chunkMatchesFilter(chunk, filter)) {
            return 0;
        }

        int originX = (int) chunkInfo[1] + minX;
        int originY = (int) chunkInfo[2] + minY;
        int originZ = (int) chunkInfo[3] + minZ;

        int leafSizeShift = Math.min(4, chunkSizeShift);
        CachedNeighborhood neighborhood = new CachedNeighborhood(
            buildChunkNeighborhood(cx, cy, cz), originX, originY, originZ, leafSizeShift, defaultState, false);

        long[] count = {0};
        VoxelVisitor wrapper = (x, y, z, state) -> {
            neighborhood.setCurrent(x, y, z);
            if (!neighborhood.anyMatch26(neighborPred)) {
                count[0]++;
            }
        };

        if (chunk != null) {
            chunk.forEach(region, filter, wrapper, originX, originY, originZ);
        } else {
            Chunk temp = new Chunk(chunkSizeShift, defaultState);
            temp.forEach(region, filter, wrapper, originX, originY, originZ);
        }
        return count[0];
    }

    /** Local neighborhood implementation that caches leaf dense arrays for O(1) 6-neighbor queries. */
    private class CachedNeighborhood implements Neighborhood {
        /**
         * Lives for one chunk's visit, holding the 3x3x3 chunk block, the current voxel's
         * chunk-local position and a cache of the center chunk's leaf around it. Reads inside the
         * cached leaf come from its dense array or single state; other reads go to the center
         * chunk or, across a chunk boundary, to the matching chunk in the block, with null chunks
         * reading as neighborDefaultState.
         */
        private final Chunk[] neighborChunks;
        private final int chunkOriginX, chunkOriginY, chunkOriginZ;
        private final int leafSizeShift;
        private final int leafSize;
        private final int leafMask;
        private final byte neighborDefaultState;
        /**
         * When true, cross-chunk reads call getUnderReadLock instead of get.
         */
        private final boolean noLock;

        private int localX, localY, localZ;

        /**
         * Dense data for the cached leaf, or null when the leaf has none; the code then treats
         * cachedLeafState as the state of every voxel in that leaf.
         */
        private byte[] cachedLeafData;
        private byte cachedLeafState;
        /**
         * -1 never equals a leaf base, which is always a non-negative multiple of leafSize, so the
         * first setCurrent always loads the cache.
         */
        private int cachedLeafBaseX = -1, cachedLeafBaseY = -1, cachedLeafBaseZ = -1;

        CachedNeighborhood(Chunk[] neighborChunks, int originX, int originY, int originZ,
                           int leafSizeShift, byte neighborDefault, boolean noLock) {
            // Cloned so later changes to the caller's array do not alter this neighborhood's
            // block.
            this.neighborChunks = neighborChunks.clone();
            this.chunkOriginX = originX;
            this.chunkOriginY = originY;
            this.chunkOriginZ = originZ;
            this.leafSizeShift = leafSizeShift;
            this.leafSize = 1 << leafSizeShift;
            this.leafMask = leafSize - 1;
            this.neighborDefaultState = neighborDefault;
            this.noLock = noLock;
        }

        /**
         * World coordinates become chunk-local offsets; the leaf cache reloads only when the voxel
         * moves into a different leaf, so a traversal staying within one leaf reuses one lookup.
         */
        void setCurrent(int x, int y, int z) {
            this.localX = (x - chunkOriginX) & chunkMask;
            this.localY = (y - chunkOriginY) & chunkMask;
            this.localZ = (z - chunkOriginZ) & chunkMask;

            // Clearing the low bits rounds down to the leaf's corner: with leafSize 16, local 37
            // gives base 32.
            int leafBaseX = localX & ~leafMask;
            int leafBaseY = localY & ~leafMask;
            int leafBaseZ = localZ & ~leafMask;

            if (leafBaseX != cachedLeafBaseX || leafBaseY != cachedLeafBaseY || leafBaseZ != cachedLeafBaseZ) {
                cachedLeafBaseX = leafBaseX;
                cachedLeafBaseY = leafBaseY;
                cachedLeafBaseZ = leafBaseZ;

                Chunk center = neighborChunks[13];
                if (center != null) {
                    cachedLeafData = center.findDenseLeafData(localX, localY, localZ);
                    if (cachedLeafData == null) {
                        cachedLeafState = center.findLeafState(localX, localY, localZ);
                    }
                } else {
                    clearLeafCache();
                }
            }
        }

        private void clearLeafCache() {
            cachedLeafData = null;
            cachedLeafState = neighborDefaultState;
        }

        /**
         * x varies fastest, then y, then z: with leafSize 16, (1, 2, 3) maps to 3*256 + 2*16 + 1 =
         * 801.
         */
        private int denseIdx(int lx, int ly, int lz) {
            return (lz << (leafSizeShift << 1)) | (ly << leafSizeShift) | lx;
        }

        private boolean isLeafInterior() {
            if (cachedLeafData == null) return false;
            return isInteriorCoord();
        }

        /**
         * True when the current voxel is at least one step from every face of its leaf, so all ±1
         * offsets stay inside it; with leafSize 16 each relative coordinate must be 1 to 14, and
         * with leafSize 2 no voxel qualifies.
         */
        private boolean isInteriorCoord() {
            int relX = localX - cachedLeafBaseX;
            int relY = localY - cachedLeafBaseY;
            int relZ = localZ - cachedLeafBaseZ;
            return relX > 0 && relX < leafSize - 1
                && relY > 0 && relY < leafSize - 1
                && relZ > 0 && relZ < leafSize - 1;
        }

        @Override
        public byte get(int dx, int dy, int dz) {
            int nlx = localX + dx, nly = localY + dy, nlz = localZ + dz;

            // The OR of the three is negative if any one is negative, so this single test covers
            // all three lower bounds.
            if (((nlx | nly | nlz) >= 0) && nlx < chunkSize && nly < chunkSize && nlz < chunkSize) {
                return getSameChunk(nlx, nly, nlz);
            }
            // Offsets reaching past the chunk are resolved in the neighboring chunk of the block.
            return getCrossChunk(nlx, nly, nlz);
        }

        private byte getSameChunk(int nlx, int nly, int nlz) {
            int relX = nlx - cachedLeafBaseX;
            int relY = nly - cachedLeafBaseY;
            int relZ = nlz - cachedLeafBaseZ;

            // Inside the cached leaf the answer needs no chunk lookup.
            if (((relX | relY | relZ) >= 0) && relX < leafSize && relY < leafSize && relZ < leafSize) {
                if (cachedLeafData != null) {
                    return cachedLeafData[denseIdx(relX, relY, relZ)];
                }
                return cachedLeafState;
            }

            Chunk center = neighborChunks[13];
            // Outside the cached leaf but within the same chunk, the center chunk is read
            // directly; an absent center reads as the default.
            if (center != null) return center.getUnderReadLock(nlx, nly, nlz);
            return neighborDefaultState;
        }

        /**
         * Wraps each axis by at most one chunk and picks the block slot from the resulting chunk
         * offsets; for chunkSize 16, local x = -1 becomes x = 15 in the -X chunk, slot 12. Offsets
         * must stay within one chunk span of the current chunk.
         */
        private byte getCrossChunk(int nlx, int nly, int nlz) {
            int dcx = 0, dcy = 0, dcz = 0;
            int lx = nlx, ly = nly, lz = nlz;

            if (lx < 0) { dcx = -1; lx += chunkSize; }
            else if (lx >= chunkSize) { dcx = 1; lx -= chunkSize; }

            if (ly < 0) { dcy = -1; ly += chunkSize; }
            else if (ly >= chunkSize) { dcy = 1; ly -= chunkSize; }

            if (lz < 0) { dcz = -1; lz += chunkSize; }
            else if (lz >= chunkSize) { dcz = 1; lz -= chunkSize; }

            Chunk chunk = neighborChunks[(dcz + 1) * 9 + (dcy + 1) * 3 + (dcx + 1)];
            if (chunk == null) return neighborDefaultState;

            return noLock ? chunk.getUnderReadLock(lx, ly, lz) : chunk.get(lx, ly, lz);
        }

        @Override
        public boolean anyMatch6(VoxelPredicate predicate) {
            // Three tiers: an interior voxel of a dense leaf reads its neighbors from the cached
            // array; an interior voxel of a single-state leaf has every neighbor in that state, so
            // one test decides; otherwise each neighbor goes through get.
            if (isLeafInterior()) {
                return anyMatch6FromLeaf(predicate);
            }
            if (cachedLeafData == null && isInteriorCoord()) {
                return predicate.test(cachedLeafState);
            }
            // || stops at the first matching neighbor, so later reads are skipped.
            return predicate.test(get(-1, 0, 0)) ||
                   predicate.test(get(1, 0, 0)) ||
                   predicate.test(get(0, -1, 0)) ||
                   predicate.test(get(0, 1, 0)) ||
                   predicate.test(get(0, 0, -1)) ||
                   predicate.test(get(0, 0, 1));
        }

        /**
         * Called only when isLeafInterior holds, so every ±1 index stays inside the leaf array.
         */
        private boolean anyMatch6FromLeaf(VoxelPredicate predicate) {
            int relX = localX - cachedLeafBaseX;
            int relY = localY - cachedLeafBaseY;
            int relZ = localZ - cachedLeafBaseZ;
            return predicate.test(cachedLeafData[denseIdx(relX - 1, relY, relZ)]) ||
                   predicate.test(cachedLeafData[denseIdx(relX + 1, relY, relZ)]) ||
                   predicate.test(cachedLeafData[denseIdx(relX, relY - 1, relZ)]) ||
                   predicate.test(cachedLeafData[denseIdx(relX, relY + 1, relZ)]) ||
                   predicate.test(cachedLeafData[denseIdx(relX, relY, relZ - 1)]) ||
                   predicate.test(cachedLeafData[denseIdx(relX, relY, relZ + 1)]);
        }

        /**
         * Same three tiers as anyMatch6, over all 26 surrounding voxels.
         */
        @Override
        public boolean anyMatch26(VoxelPredicate predicate) {
            if (isLeafInterior()) {
                return anyMatch26FromLeaf(predicate);
            }
            if (cachedLeafData == null && isInteriorCoord()) {
                return predicate.test(cachedLeafState);
            }
            return anyMatch26General(predicate);
        }

        private boolean anyMatch26FromLeaf(VoxelPredicate predicate) {
            int relX = localX - cachedLeafBaseX;
            int relY = localY - cachedLeafBaseY;
            int relZ = localZ - cachedLeafBaseZ;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // dx, dy and dz are each -1, 0 or 1, so the OR is zero only for the center
                        // voxel, which is skipped.
                        if ((dx | dy | dz) == 0) continue;
                        if (predicate.test(cachedLeafData[denseIdx(relX + dx, relY + dy, relZ + dz)])) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private boolean anyMatch26General(VoxelPredicate predicate) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx | dy | dz) == 0) continue;
                        if (predicate.test(get(dx, dy, dz))) return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Inclusive at both ends on every axis.
     */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }
    public int getSize() { return size; }
    public byte getDefaultState() { return defaultState; }
    public int getChunkSizeShift() { return chunkSizeShift; }

    /** Octree statistics. */
    public static final class Statistics {
        private final int chunks;
        private final int nodes;
        private final long estimatedBytes;
        private final long totalVoxels;

        Statistics(int chunks, int nodes, long estimatedBytes, long totalVoxels) {
            this.chunks = chunks;
            this.nodes = nodes;
            this.estimatedBytes = estimatedBytes;
            this.totalVoxels = totalVoxels;
        }

        public int getChunks() { return chunks; }
        public int getNodes() { return nodes; }
        public long getEstimatedBytes() { return estimatedBytes; }
        public long getTotalVoxels() { return totalVoxels; }

        /**
         * Average voxels per node over the whole power-of-two cube; 0.0 when there are no nodes,
         * avoiding division by zero.
         */
        public double getCompressionRatio() {
            return nodes == 0 ? 0.0 : (double) totalVoxels / nodes;
        }

        /**
         * One byte per voxel over the cube, the size a flat array would take.
         */
        public long getFlatArrayBytes() { return totalVoxels; }

        /**
         * Compares the estimate to one byte per voxel: 1,048,576 estimated bytes against 2,097,152
         * voxels gives 50.0 percent. The result is negative when the estimate exceeds the voxel
         * count.
         */
        public double getMemorySavingsPercent() {
            return totalVoxels == 0 ? 0.0 : (1.0 - (double) estimatedBytes / totalVoxels) * 100.0;
        }

        @Override
        public String toString() {
            // Memory is shown in whole kilobytes by integer division, so 1,500 bytes shows as 1KB.
            return String.format(
                "chunks=%,d  nodes=%,d  memory=%,dKB  voxels=%,d  compression=%.1f:1  savings=%.1f%%",
                chunks, nodes, estimatedBytes / 1024, totalVoxels,
                getCompressionRatio(), getMemorySavingsPercent()
            );
        }
    }

    /**
     * Each stored chunk is estimated at 64 bytes plus 40 per node, so two chunks with 10 and 30
     * nodes give 128 + 1,600 = 1,728 bytes; totalVoxels is size cubed, so a 100 x 50 x 20 box with
     * size 128 reports 2,097,152.
     */
    public Statistics getStatistics() {
        int totalChunks = chunks.size();
        int totalNodes = 0;
        long totalBytes = 0;

        for (Chunk chunk : chunks.values()) {
            int nodes = chunk.countNodes();
            totalNodes += nodes;
            // The 40L literal keeps the product in long arithmetic.
            totalBytes += 64L + nodes * 40L;
        }

        // Casting the first factor makes the whole product long, so size 2048 yields 8,589,934,592
        // without int overflow.
        long totalVoxels = (long) size * size * size;
        return new Statistics(totalChunks, totalNodes, totalBytes, totalVoxels);
    }

    public int countNodes() {
        int total = 0;
        for (Chunk chunk : chunks.values()) {
            total += chunk.countNodes();
        }
        return total;
    }

    public int countChunks() {
        return chunks.size();
    }

    /**
     * Same per-chunk estimate as getStatistics, computed on its own.
     */
    public long estimateMemoryBytes() {
        long bytes = 0;
        for (Chunk chunk : chunks.values()) {
            bytes += 64L;
            int nodes = chunk.countNodes();
            bytes += nodes * 40L;
        }
        return bytes;
    }

    /** Remove storage for chunks containing only the default state. */
    public void compact() {
        // Each chunk is rechecked under the map's per-key lock, so a write made through compute
        // on the same key cannot overlap the removal.
        for (Long key : chunks.keySet()) {
            // Returning null from computeIfPresent removes the entry; chunks uniform at a
            // non-default state are kept because absence would read as the default. Iterating the
            // concurrent map's key set while entries are removed does not throw.
            chunks.computeIfPresent(key, (k, chunk) ->
                chunk.isUniform() && chunk.getUniformState() == defaultState ? null : chunk);
        }
    }

    /**
     * Equal min and max is allowed and gives a one-voxel-thick axis.
     */
    private static void validateBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException("Inverted bounds: max must be >= min");
        }
    }

    /**
     * Allowed shifts give chunk edges from 2 to 1,024 voxels.
     */
    private static void validateChunkSize(int chunkSizeShift) {
        if (chunkSizeShift < 1 || chunkSizeShift > 10) {
            throw new IllegalArgumentException("chunkSizeShift must be 1-10, got: " + chunkSizeShift);
        }
    }

    /**
     * Takes box-relative coordinates, which are never negative for in-box points, so the right
     * shift gives the chunk index: with shift 4, local (17, 0, 40) lies in chunk (1, 0, 2).
     */
    private long chunkKey(int lx, int ly, int lz) {
        int cx = lx >> chunkSizeShift, cy = ly >> chunkSizeShift, cz = lz >> chunkSizeShift;
        return PackedCoord.pack(cx, cy, cz);
    }

    /**
     * Applies a write to the chunk at {@code key}, created when absent. The write and the removal
     * check run under the map's per-key lock, so another write to this chunk cannot land in a
     * chunk that has already been dropped. If the write leaves the chunk uniform at defaultState,
     * the chunk is removed. This keeps the map sparse and preserves the rule that absent means
     * default.
     */
    private void writeChunk(long key, Consumer<Chunk> write) {
        chunks.compute(key, (k, chunk) -> {
            Chunk target = chunk != null ? chunk : new Chunk(chunkSizeShift, defaultState);
            write.accept(target);
            // Returning null from compute removes the entry, or never inserts it when the chunk
            // was created by this call.
            return target.isUniform() && target.getUniformState() == defaultState ? null : target;
        });
    }

    /** Drops the chunk when it has collapsed to a uniform default state. */
    private void tryRemoveUniformChunk(long key, Chunk chunk) {
        // remove(key, chunk) drops the entry only while the key still maps to this chunk, so a
        // chunk stored there in the meantime is kept.
        if (chunk.isUniform() && chunk.getUniformState() == defaultState) {
            chunks.remove(key, chunk);
        }
    }

    /**
     * Absent chunks hold only the default, so they count as uniform.
     */
    private boolean chunkIsUniform(Chunk chunk) {
        return chunk == null || chunk.isUniform();
    }

    /**
     * Returns false only when the whole chunk is known to hold one state that the filter rejects;
     * a non-uniform chunk may still have matching voxels, so it passes.
     */
    private boolean chunkMatchesFilter(Chunk chunk, VoxelPredicate filter) {
        if (filter == null) return true;
        if (chunk == null) return filter.test(defaultState);
        if (chunk.isUniform()) return filter.test(chunk.getUniformState());
        return true;
    }

    /**
     * Shared zero-length marker; callers test its length rather than its identity.
     */
    private static final int[] EMPTY_BOUNDS = new int[0];

    /** Returns local bounds {minX,minY,minZ,maxX,maxY,maxZ}, or EMPTY_BOUNDS if no intersection. */
    private int[] clampVolumeToLocalBounds(Volume volume) {
        // Example: with minX -10 and maxX 100, a volume spanning x -20 to 5 gives local 0 to 15.
        int vMinX = Math.max(volume.minX(), minX) - minX;
        int vMinY = Math.max(volume.minY(), minY) - minY;
        int vMinZ = Math.max(volume.minZ(), minZ) - minZ;
        int vMaxX = Math.min(volume.maxX(), maxX) - minX;
        int vMaxY = Math.min(volume.maxY(), maxY) - minY;
        int vMaxZ = Math.min(volume.maxZ(), maxZ) - minZ;

        if (vMinX > vMaxX || vMinY > vMaxY || vMinZ > vMaxZ) {
            return EMPTY_BOUNDS;
        }
        return new int[]{vMinX, vMinY, vMinZ, vMaxX, vMaxY, vMaxZ};
    }

    /** Returns {chunkKey, localOriginX, localOriginY, localOriginZ} for each affected chunk, sorted by key. */
    private List<long[]> findAffectedChunks(Volume volume) {
        // Chunk indices come from the clamped local bounds shifted right: with shift 4, local x
        // from 5 to 40 covers chunks 0 to 2. Origins stay local, and callers add the min corner to
        // get world coordinates.
        int[] local = clampVolumeToLocalBounds(volume);
        if (local.length == 0) return List.of();

        int cMinX = local[0] >> chunkSizeShift;
        int cMaxX = local[3] >> chunkSizeShift;
        int cMinY = local[1] >> chunkSizeShift;
        int cMaxY = local[4] >> chunkSizeShift;
        int cMinZ = local[2] >> chunkSizeShift;
        int cMaxZ = local[5] >> chunkSizeShift;

        List<long[]> result = new ArrayList<>();
        for (int cz = cMinZ; cz <= cMaxZ; cz++) {
            for (int cy = cMinY; cy <= cMaxY; cy++) {
                for (int cx = cMinX; cx <= cMaxX; cx++) {
                    long key = PackedCoord.pack(cx, cy, cz);
                    result.add(new long[]{key, cx << chunkSizeShift, cy << chunkSizeShift, cz << chunkSizeShift});
                }
            }
        }
        // Sorting by packed key fixes the order in which callers process chunks, whatever the loop
        // nesting above.
        result.sort((a, b) -> Long.compare(a[0], b[0]));
        return result;
    }

    /**
     * The intersection with the box keeps iteration inside it and is also the volume handed to the
     * chunk methods.
     */
    private Volume clampToBounds(Volume volume) {
        return Volumes.intersection(volume, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Uses chunk-level containment test for O(1) resolution when fully inside or outside. */
    private long countDefaultVoxels(Volume volume, int originX, int originY, int originZ) {
        // INSIDE yields the full cube, 128^3 = 2,097,152 voxels for the default shift; a partial
        // overlap counts through a temporary default chunk whose predicate accepts every voxel in
        // it, so only region membership decides the count.
        Containment ct = volume.test(
            originX, originY, originZ,
            originX + chunkSize - 1, originY + chunkSize - 1, originZ + chunkSize - 1
        );

        if (ct == Containment.OUTSIDE) return 0;

        if (ct == Containment.INSIDE) {
            return (long) chunkSize * chunkSize * chunkSize;
        }

        Chunk temp = new Chunk(chunkSizeShift, defaultState);
        return temp.count(volume, s -> s == defaultState, originX, originY, originZ);
    }
}
