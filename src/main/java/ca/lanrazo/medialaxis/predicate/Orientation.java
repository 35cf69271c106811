package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.arith.RobustFma;
import ca.lanrazo.polygon.Point;

import java.math.BigDecimal;

/**
 * Orientation test with an exact sign.
 *
 * <p>The three-point form first evaluates the determinant in double precision with an error
 * bound; only when the value lies within that bound is it recomputed exactly with
 * {@link BigDecimal} (every double converts to BigDecimal without loss).
 */
public final class Orientation {

    /** Relative error bound of the double evaluation of the three-point determinant. */
    private static final double ORIENT_ERROR_BOUND = (3.0 + 16.0 * Math.ulp(1.0)) * Math.ulp(1.0);

    private Orientation() {
    }

    /**
     * Maps the sign of a determinant to an orientation: negative is RIGHT, zero COLLINEAR,
     * positive LEFT.
     */
    public static OrientationType eval(double value) {
        if (RobustFma.isZero(value)) {
            return OrientationType.COLLINEAR;
        }
        return RobustFma.isNeg(value) ? OrientationType.RIGHT : OrientationType.LEFT;
    }

    /**
     * Orientation of the vector (dx2, dy2) relative to (dx1, dy1): LEFT when the second vector
     * turns counter-clockwise from the first.
     */
    public static OrientationType eval(double dx1, double dy1, double dx2, double dy2) {
        return eval(RobustFma.robustCrossProduct(dx1, dy1, dx2, dy2));
    }

    /**
     * Turn made at point2 when going point1, point2, point3: LEFT for counter-clockwise, RIGHT for
     * clockwise, COLLINEAR when the three points lie on one line.
     */
    public static OrientationType eval(Point point1, Point point2, Point point3) {
        // Both differences are taken from point2, so det is (point1 - point2) x (point2 - point3).
        // For (0,0), (1,0), (1,1) this gives dx1 = -1, dy2 = -1, det = 1, so the result is LEFT.
        double dx1 = point1.x() - point2.x();
        double dy1 = point1.y() - point2.y();
        double dx2 = point2.x() - point3.x();
        double dy2 = point2.y() - point3.y();
        double det = dx1 * dy2 - dy1 * dx2;
        // The bound grows with the size of the two products, so a small det that may come from
        // cancellation goes to the exact path.
        double bound = ORIENT_ERROR_BOUND * (Math.abs(dx1 * dy2) + Math.abs(dy1 * dx2));
        if (Math.abs(det) > bound) {
            return eval(det);
        }
        // signum() gives -1, 0 or 1, which widens to a double that eval maps by sign.
        return eval(exactDeterminant(point1, point2, point3).signum());
    }

    private static BigDecimal exactDeterminant(Point point1, Point point2, Point point3) {
        // Each double converts to BigDecimal exactly, and BigDecimal subtraction and
        // multiplication are exact, so the sign of the result is exact.
        BigDecimal dx1 = new BigDecimal(point1.x()).subtract(new BigDecimal(point2.x()));
        BigDecimal dy1 = new BigDecimal(point1.y()).subtract(new BigDecimal(point2.y()));
        BigDecimal dx2 = new BigDecimal(point2.x()).subtract(new BigDecimal(point3.x()));
        BigDecimal dy2 = new BigDecimal(point2.y()).subtract(new BigDecimal(point3.y()));
        return dx1.multiply(dy2).subtract(dy1.multiply(dx2));
    }
}
