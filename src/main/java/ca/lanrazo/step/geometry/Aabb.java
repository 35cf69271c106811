package ca.lanrazo.step.geometry;

/** An axis-aligned bounding box. */
public record Aabb(Vec3 min, Vec3 max) {
    /**
     * Extent along each axis; a box from (0,0,0) to (10,5,2) gives (10,5,2).
     */
    public Vec3 size() {
        return max.subtract(min);
    }
}
