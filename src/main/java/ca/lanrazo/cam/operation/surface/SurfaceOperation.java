package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Heightfield;

import javax.annotation.Nullable;

/**
 * An operation that cuts a sampled imported-mesh {@link Heightfield}. The surface is bound
 * jointly with the model bounds it was sampled over.
 */
public interface SurfaceOperation {

    /** Bind the sampled heightfield together with the bounds it was rasterized over. */
    void setSurface(Heightfield surface, Aabb bounds);

    /** How the surface was produced, or {@code null} when unknown. */
    @Nullable
    SurfaceSource getSurfaceSource();

    /** Record the surface source; stored independently of the surface. */
    void setSurfaceSource(@Nullable SurfaceSource source);
}
