package ca.lanrazo.generative.assembly;

import ca.lanrazo.mesh.Vec3;

/**
 * An axis-aligned box in world coordinates, from its {@code min} to its {@code max} corner`(mm)`.
 *
 * @param min the corner with the least x, y and z
 * @param max the corner with the greatest x, y and z
 */
public record Box3(Vec3 min, Vec3 max) {

    /** The box's centre point. */
    public Vec3 centre() {
        // This is the midpoint on each axis. For example, min (0, 0, 0) and max (10, 4, 2) give
        // (5, 2, 1).
        return new Vec3((min.x() + max.x()) / 2, (min.y() + max.y()) / 2, (min.z() + max.z()) / 2);
    }

    /** Extent along x. */
    public double sizeX() {
        // The corners are not checked, so a min above max gives a negative extent.
        return max.x() - min.x();
    }

    /** Extent along y. */
    public double sizeY() {
        return max.y() - min.y();
    }

    /** Extent along z. */
    public double sizeZ() {
        return max.z() - min.z();
    }
}
