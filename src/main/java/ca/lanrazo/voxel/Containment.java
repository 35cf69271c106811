package ca.lanrazo.voxel;

/**
 * Containment classification for a volume against an octree node's AABB.
 * <ul>
 *   <li>{@link #OUTSIDE} - node AABB entirely outside the volume; prune the subtree.</li>
 *   <li>{@link #INSIDE}  - node AABB entirely inside the volume; treat as uniform.</li>
 *   <li>{@link #PARTIAL} - node AABB straddles the boundary; recurse.</li>
 * </ul>
 */
public enum Containment {
    /**
     * Order matters only to callers that switch on these; OUTSIDE means skip, INSIDE means
     * uniform, PARTIAL means recurse.
     */
    OUTSIDE, INSIDE, PARTIAL
}
