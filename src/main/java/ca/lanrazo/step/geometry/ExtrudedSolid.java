package ca.lanrazo.step.geometry;

import ca.lanrazo.polygon.BoundingBox;

import java.util.Objects;

/**
 * A solid formed by extruding a {@link Profile} <em>up</em> from the frame's {@code xy} plane along its
 * {@code +z} axis by {@code thickness}: the profile occupies {@code h = 0} and the cap {@code h = thickness}.
 *
 * @param profile        the cross-section swept upward
 * @param thickness      extrusion height along the frame's +z axis, must be positive and finite (mm)
 * @param frame          local {@code (u, v, h)} to world placement — supplies both the start origin
 *                       (its {@link Frame#origin()}) and the extrusion direction (its {@code zDir})
 */
public record ExtrudedSolid(Profile profile, double thickness, Frame frame) {

    public ExtrudedSolid {
        Objects.requireNonNull(profile, "profile must not be null");
        Objects.requireNonNull(frame, "frame must not be null");
        // Written as !(thickness > 0) so that NaN is rejected as well as zero and negative values.
        if (!(thickness > 0) || !Double.isFinite(thickness)) {
            throw new IllegalArgumentException(
                    "thickness must be a positive finite value, got " + thickness);
        }
    }

    /** Convenience: extrude from the world {@code xy} plane along {@code +z}. */
    public static ExtrudedSolid upright(Profile profile, double thickness) {
        return new ExtrudedSolid(profile, thickness, Frame.identity());
    }

    /** Profile area × thickness. */
    public double volume() {
        // Relies on Profile.area having already subtracted the holes; e.g. a 100 mm² net area at 3
        // mm thick gives 300 mm³.
        return profile.area() * thickness;
    }

    /**
     * World-space axis-aligned bounds, derived by transforming the profile bbox corners through the
     * frame and taking the component-wise min/max.
     */
    public Aabb bounds() {
        // Holes lie inside the outer ring, so only the outer bounds matter here.
        BoundingBox b = profile.outer().bounds();
        double[] us = {b.minX(), b.maxX()};
        double[] vs = {b.minY(), b.maxY()};
        double[] hs = {0.0, thickness};
        // Eight corners go through the frame because a rotated frame can put any corner at the
        // extreme; transforming only min and max would miss that.
        Vec3 min = null;
        Vec3 max = null;
        for (double u : us) {
            for (double v : vs) {
                for (double h : hs) {
                    var w = frame.toWorld(u, v, h);
                    // The first corner seeds both min and max, so neither is still null when the
                    // Aabb is built.
                    min = (min == null) ? w : componentMin(min, w);
                    max = (max == null) ? w : componentMax(max, w);
                }
            }
        }
        return new Aabb(min, max);
    }

    private static Vec3 componentMin(Vec3 a, Vec3 b) {
        return new Vec3(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
    }

    private static Vec3 componentMax(Vec3 a, Vec3 b) {
        return new Vec3(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }
}
