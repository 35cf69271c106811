package ca.lanrazo.cam.operation.surface;

/**
 * Decides which of a surface finishing cutter's contact points are kept.
 *
 * <p>Filters per sample, e.g. by the surface slope angle so only shallow ground is rastered.
 */
@FunctionalInterface
public interface PointMask {

    /** Whether the cutter may cut where its contact point lies at {@code (x, y)}. */
    boolean keep(double x, double y);
}
