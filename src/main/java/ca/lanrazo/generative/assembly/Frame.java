package ca.lanrazo.generative.assembly;

import ca.lanrazo.mesh.Vec3;

/**
 * A part frame: an {@code origin} plus the part-local axes {@code u} (the outline's X),
 * {@code v} (Y) and {@code w} (the extrusion axis, so the part's Z from 0 to thickness
 * maps to a 3D point along {@code w} from the {@code origin}).
 */
public record Frame(Vec3 origin, Vec3 u, Vec3 v, Vec3 w) {

    /** The world point for a part-local coordinate. */
    public Vec3 toWorld(double x, double y, double z) {
        // Maps linearly as origin + x·u + y·v + z·w. Lengths are scaled by the axes, so unit axes
        // keep part millimetres unchanged.
        return origin.add(u.scale(x)).add(v.scale(y)).add(w.scale(z));
    }

    /** This frame translated by {@code offset}. */
    public Frame translated(Vec3 offset) {
        // Only the origin moves, so orientation is kept. exploded relies on this.
        return new Frame(origin.add(offset), u, v, w);
    }
}
