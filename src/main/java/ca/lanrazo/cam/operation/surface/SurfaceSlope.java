package ca.lanrazo.cam.operation.surface;

/**
 * Slope angle (degrees from horizontal) of a heightfield at a point, from the
 * field gradient, computed over a {@code 2h}-wide central-difference stencil.
 */
public final class SurfaceSlope {

    private SurfaceSlope() {
    }

    /**
     * Slope angle at {@code (x, y)}, sampling at offset {@code h}.
     * {@link Double#NaN} where any of the stencil points is uncovered.
     */
    public static double angleDeg(HeightSampler field, double x, double y, double h) {
        double xp = field.heightAt(x + h, y);
        double xm = field.heightAt(x - h, y);
        double yp = field.heightAt(x, y + h);
        double ym = field.heightAt(x, y - h);
        if (Double.isNaN(xp) || Double.isNaN(xm) || Double.isNaN(yp) || Double.isNaN(ym)) {
            return Double.NaN;
        }
        // This is a central difference over the 2h span; h must be nonzero, or the division
        // produces infinity or NaN.
        double dzdx = (xp - xm) / (2 * h);
        double dzdy = (yp - ym) / (2 * h);
        // The gradient's magnitude gives the slope; for example, a gradient of 1 gives 45 degrees.
        return Math.toDegrees(Math.atan(Math.hypot(dzdx, dzdy)));
    }
}
