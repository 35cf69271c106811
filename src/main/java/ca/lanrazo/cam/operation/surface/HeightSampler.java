package ca.lanrazo.cam.operation.surface;

/**
 * A handle that samples the stock-placed surface height at an XY footprint point.
 */
@FunctionalInterface
public interface HeightSampler {

    /** The placed surface Z above {@code (x, y)}, or {@code NaN} where the point is off the surface. */
    double heightAt(double x, double y);
}
