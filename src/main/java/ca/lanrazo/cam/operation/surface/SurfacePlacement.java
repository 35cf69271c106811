package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Heightfield;

/**
 * Where the mesh's own coordinate frame sits along Z inside the stock: a single Z translation
 * added to every sampled surface height.
 */
public record SurfacePlacement(double translateZ) {

    /** No vertical shift. */
    public static final SurfacePlacement IDENTITY = new SurfacePlacement(0);

    /** Places the highest model point on the stock surface (Z = 0). */
    public static SurfacePlacement topFlush(Aabb worldBounds) {
        // Negating max Z puts the top of the model exactly at Z = 0. Example: max Z 12 gives
        // translateZ -12.
        return new SurfacePlacement(-worldBounds.max().z());
    }

    /** Wrap {@code base} so every surface height is lifted by {@link #translateZ}. */
    public HeightSampler place(HeightSampler base) {
        return (x, y) -> {
            double h = base.heightAt(x, y);
            // Off-surface NaN is passed through unshifted so callers can still detect it.
            return Double.isNaN(h) ? Double.NaN : h + translateZ;
        };
    }

    /** Convenience: place a {@link Heightfield} sampler. */
    public HeightSampler place(Heightfield field) {
        return place(field::heightAt);
    }

    /** The placed top of the part, as an absolute Z. */
    public double placedPeakZ(Aabb worldBounds) {
        // Uses the bounds' extreme Z, not the sampled heights, so it is exact only as far as the
        // bounds match the heightfield.
        return worldBounds.max().z() + translateZ;
    }

    /** The placed bottom of the part, as an absolute Z. */
    public double placedValleyZ(Aabb worldBounds) {
        return worldBounds.min().z() + translateZ;
    }
}
