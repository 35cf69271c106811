package ca.lanrazo.mesh;

/** An axis-aligned 3D bounding box of a mesh. */
public record Aabb(Vec3 min, Vec3 max) {

    /** The smallest box holding both boxes. */
    public Aabb merge(Aabb o) {
        // Bounds are merged one axis at a time, so the merge is symmetric. Math.min and Math.max
        // return NaN if either side is NaN.
        return new Aabb(
                new Vec3(Math.min(min.x(), o.min.x()), Math.min(min.y(), o.min.y()), Math.min(min.z(), o.min.z())),
                new Vec3(Math.max(max.x(), o.max.x()), Math.max(max.y(), o.max.y()), Math.max(max.z(), o.max.z())));
    }
}
