package ca.lanrazo.medialaxis.arith;

/**
 * Sign-exact floating point helpers built on fused multiply-add.
 *
 * <p>{@link #robustCrossProduct} evaluates {@code a1 * b2 - b1 * a2} with Kahan's FMA scheme: the
 * rounding error of one product is recovered exactly, so the result is within two ulps of the
 * exact value and, in particular, has the exact sign (and is exactly zero when the exact value
 * is zero).
 */
public final class RobustFma {

    private RobustFma() {
    }

    /**
     * Returns {@code a1 * b2 - b1 * a2} with the exact sign.
     *
     * @param a1 x of the first vector
     * @param b1 y of the first vector
     * @param a2 x of the second vector
     * @param b2 y of the second vector
     * @return the cross product of (a1, b1) and (a2, b2)
     */
    public static double robustCrossProduct(double a1, double b1, double a2, double b2) {
        // w keeps only the rounded product; the error it drops is recovered exactly below, which
        // keeps the sign exact even when both products nearly cancel.
        double w = b1 * a2;
        // e is the exact rounding error of w, so f + e is the product difference before the final
        // rounding.
        double e = Math.fma(-b1, a2, w);
        // One rounding only: the exact a1 * b2 minus the already rounded w.
        double f = Math.fma(a1, b2, -w);
        return f + e;
    }

    /** True for values below zero; {@code -0.0} and NaN are not negative. */
    public static boolean isNeg(double value) {
        return value < 0;
    }

    /** True for positive and negative zero. */
    public static boolean isZero(double value) {
        return value == 0;
    }
}
