package ca.lanrazo.generative.geometry;

import ca.lanrazo.polygon.Point;

/**
 * Circular-arc crown helpers: the circle through a crown that rises
 * {@code height} over a span of {@code half} on each side of its crest.
 *
 * <p>Coordinates are x rightward, y upward.
 */
public final class Crown {

    private Crown() {
    }

    /**
     * Circle radius for a crown tall {@code height} over a span that is
     * {@code half} on each side of centre.
     */
    public static double radius(double half, double height) {
        if (half <= 0 || height <= 0) {
            throw new IllegalArgumentException("half and height must be > 0");
        }
        // From r² = half² + (r − height)²; half 3, height 1 gives r = 10 / 2 = 5.
        return (half * half + height * height) / (2 * height);
    }

    /**
     * The half-span and the sagitta (rise over the chord) of an arc over the same
     * half-span whose radius is the crown radius plus {@code clearance}, as
     * {@code {half, sagitta}}.
     *
     * @param clearance amount added to the crown radius
     */
    public static double[] indentFor(double half, double height, double clearance) {
        double r = radius(half, height) + clearance;
        // Sagitta of a chord of half-length half; with r 5 and half 3 it is 5 − 4 = 1, so zero
        // clearance gives back height.
        double sagitta = r - Math.sqrt(r * r - half * half);
        return new double[] { half, sagitta };
    }

    /** Center of the crown arc: straight below the crest at {@code crestX}, one radius down from it. */
    public static Point center(double crestX, double baseY, double half, double height) {
        // The crest sits at baseY + height, so the centre lies r below it; half 3, height 1 puts
        // it 4 below baseY.
        return new Point(crestX, baseY + height - radius(half, height));
    }
}
