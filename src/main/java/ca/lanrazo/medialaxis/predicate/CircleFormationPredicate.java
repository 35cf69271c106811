package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Predicate for circle formation with escalating precision strategy.
 *
 * <p><b>Precision Modes:</b>
 * <ul>
 *   <li>DOUBLE: Fast path using double-precision arithmetic</li>
 *   <li>BIG_DECIMAL: Slow path using arbitrary-precision arithmetic</li>
 *   <li>ADAPTIVE: Uses double when confident, verifies critical cases</li>
 * </ul>
 *
 * <p><b>Circle Formation Cases:</b>
 * <ul>
 *   <li>PPP: Three points</li>
 *   <li>PPS: Two points and one segment (three variants)</li>
 *   <li>PSS: One point and two segments (three variants)</li>
 *   <li>SSS: Three segments</li>
 * </ul>
 */
public final class CircleFormationPredicate {

    private static final Logger LOGGER = Logger.getLogger(CircleFormationPredicate.class.getName());

    /**
     * Precision mode for circle computation.
     */
    public enum PrecisionMode {
        /** Fast path using double-precision arithmetic. */
        DOUBLE,
        /** Slow path using arbitrary-precision arithmetic. */
        BIG_DECIMAL,
        /** Adaptive: uses double when confident, verifies critical cases. */
        ADAPTIVE
    }

    /**
     * Read once at class load; volatile so a mode set through setPrecisionMode is seen by later
     * eval calls on other threads without locking.
     */
    private static volatile PrecisionMode precisionMode = parseDefaultPrecisionMode();
    private static final String DEFAULT_PRECISION_MODE = "ADAPTIVE";

    /**
     * Tolerance for ADAPTIVE double-vs-BigDecimal agreement check.
     * Agreement within 1e-3 relative tolerance is accepted; otherwise BigDecimal wins.
     */
    static final double ADAPTIVE_AGREEMENT_TOLERANCE = 1e-3;

    /**
     * Runs during static initialization before DEFAULT_PRECISION_MODE is assigned in textual
     * order, but that constant is a compile-time string and is inlined, so valueOf sees "ADAPTIVE"
     * rather than null.
     */
    private static PrecisionMode parseDefaultPrecisionMode() {
        try {
            return PrecisionMode.valueOf(DEFAULT_PRECISION_MODE);
        } catch (IllegalArgumentException e) {
            LOGGER.warning("Invalid precision mode '" + DEFAULT_PRECISION_MODE + "', defaulting to ADAPTIVE");
            return PrecisionMode.ADAPTIVE;
        }
    }
    /**
     * Counts ADAPTIVE calls that used the BigDecimal result: every small-coordinate call plus
     * every double/BigDecimal disagreement or double-only rejection.
     */
    private static final AtomicLong adaptiveFallbackCount = new AtomicLong();

    /**
     * Threshold for detecting small coordinates where floating-point precision is inadequate.
     *
     * <p>When all coordinates have magnitude below this threshold, BigDecimal
     * precision is used automatically.
     */
    static final double SMALL_COORDINATE_THRESHOLD = 100.0;

    private CircleFormationPredicate() {
    }

    /**
     * Sets the precision mode for circle computation.
     *
     * @param mode the precision mode to use
     */
    public static void setPrecisionMode(PrecisionMode mode) {
        precisionMode = mode;
    }

    /**
     * Returns the current precision mode.
     */
    public static PrecisionMode getPrecisionMode() {
        return precisionMode;
    }

    /**
     * Returns the number of times ADAPTIVE mode used BigDecimal fallback.
     */
    public static long getAdaptiveFallbackCount() {
        return adaptiveFallbackCount.get();
    }

    /**
     * Resets the ADAPTIVE fallback counter.
     */
    public static void resetAdaptiveFallbackCount() {
        adaptiveFallbackCount.set(0);
    }

    /**
     * Checks if all coordinates are small enough to require high precision.
     *
     * @param site1 first site
     * @param site2 second site
     * @param site3 third site
     * @return true if BigDecimal should be preferred
     */
    private static boolean hasSmallCoordinates(SiteEvent site1, SiteEvent site2, SiteEvent site3) {
        // Checks both endpoints of every site, so a point site contributes its coordinates twice;
        // any single coordinate at or above 100 sends the call to the double-then-verify path.
        double maxMag = 0.0;
        maxMag = Math.max(maxMag, Math.abs(site1.x0()));
        maxMag = Math.max(maxMag, Math.abs(site1.y0()));
        maxMag = Math.max(maxMag, Math.abs(site1.x1()));
        maxMag = Math.max(maxMag, Math.abs(site1.y1()));
        maxMag = Math.max(maxMag, Math.abs(site2.x0()));
        maxMag = Math.max(maxMag, Math.abs(site2.y0()));
        maxMag = Math.max(maxMag, Math.abs(site2.x1()));
        maxMag = Math.max(maxMag, Math.abs(site2.y1()));
        maxMag = Math.max(maxMag, Math.abs(site3.x0()));
        maxMag = Math.max(maxMag, Math.abs(site3.y0()));
        maxMag = Math.max(maxMag, Math.abs(site3.x1()));
        maxMag = Math.max(maxMag, Math.abs(site3.y1()));
        // Strict comparison: a coordinate of exactly 100.0 counts as large.
        return maxMag < SMALL_COORDINATE_THRESHOLD;
    }

    /**
     * Checks if two values agree within the ADAPTIVE agreement tolerance.
     *
     * @param a first value
     * @param b second value
     * @return true if difference is below ADAPTIVE_AGREEMENT_TOLERANCE relative to scale
     */
    private static boolean valuesAgree(double a, double b) {
        double diff = Math.abs(a - b);
        double scale = Math.max(Math.abs(a), Math.abs(b));
        // Near zero a relative test would divide by a tiny scale, so both values below 1e-10 fall
        // back to an absolute test; for example 1e-12 against -1e-12 agree.
        if (scale < 1e-10) {
            return diff < 1e-10;
        }
        // Example: 1000.0 against 1000.5 gives 0.5 / 1000.5, about 5e-4, which agrees; 1000.0
        // against 1002.0 gives about 2e-3, which does not.
        return (diff / scale) < ADAPTIVE_AGREEMENT_TOLERANCE;
    }

    /**
     * Checks if double and BigDecimal results agree within the ADAPTIVE agreement tolerance.
     *
     * @param doubleResult the double-precision result
     * @param bdResult the BigDecimal result
     * @return true if results agree within ADAPTIVE_AGREEMENT_TOLERANCE
     */
    private static boolean resultsAgree(CircleEvent doubleResult, CircleEvent bdResult) {
        // Compares the center and lowerX; the radius is implied by lowerX minus x, so checking all
        // three also bounds it.
        return valuesAgree(doubleResult.x(), bdResult.x())
            && valuesAgree(doubleResult.y(), bdResult.y())
            && valuesAgree(doubleResult.lowerX(), bdResult.lowerX());
    }

    /**
     * Debug logging (only when FINE level enabled).
     */
    private static void debugLog(String msg) {
        LOGGER.fine("[CFP] " + msg);
    }

    /**
     * Checks if a segment is vertical with scaled tolerance.
     */
    private static boolean isVertical(SiteEvent site) {
        // Tolerance scales with the x magnitude, 1e-10 relative, looser than the 1e-12 used by
        // DistancePredicate and EventComparison; the 1e-30 floor keeps segments at x = 0 from
        // needing exact equality.
        double charScale = Math.max(
            Math.abs(site.point0().x()),
            Math.abs(site.point1().x())
        );
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);
        return Math.abs(site.point0().x() - site.point1().x()) < eps;
    }

    /**
     * Checks if circle center lies outside vertical segment bounds.
     * Returns true ONLY if y is meaningfully outside bounds (beyond tolerance).
     * Uses scaled tolerance based on the magnitude of y values.
     */
    private static boolean liesOutsideVerticalSegment(CircleEvent c, SiteEvent s) {
        if (!s.isSegment() || !isVertical(s)) return false;
        // Inverse sites store their endpoints swapped; reading them back in forward order keeps
        // the bounds the same whichever way the segment is stored, and min/max below make the
        // order irrelevant anyway.
        double y0 = s.isInverse() ? s.y1() : s.y0();
        double y1 = s.isInverse() ? s.y0() : s.y1();
        // Scale tolerance based on magnitude of coordinates
        double eps = Math.max(Constants.EPSILON_FLOOR, Math.max(Math.abs(y0), Math.max(Math.abs(y1), Math.abs(c.y()))) * Constants.GEOMETRIC_RELATIVE_TOLERANCE);
        double yMin = Math.min(y0, y1);
        double yMax = Math.max(y0, y1);
        return (yMin - c.y() > eps) || (c.y() - yMax > eps);
    }

    /** Validation result indicating why a circle was rejected (or VALID). */
    private enum ValidationResult { VALID, DEGENERATE, OUTSIDE_VERTICAL_SEG }

    /**
     * Validates a circle for degeneracy and geometric correctness.
     *
     * @return VALID if circle should be accepted, otherwise the rejection reason
     */
    private static ValidationResult validateCircle(CircleEvent circle, SiteEvent site1,
                                                   SiteEvent site2, SiteEvent site3) {
        // Reject degenerate circles
        if (circle.lowerX() == Double.NEGATIVE_INFINITY) {
            return ValidationResult.DEGENERATE;
        }

        // Reject circles whose center lies outside a vertical segment
        if (liesOutsideVerticalSegment(circle, site1) ||
            liesOutsideVerticalSegment(circle, site2) ||
            liesOutsideVerticalSegment(circle, site3)) {
            return ValidationResult.OUTSIDE_VERTICAL_SEG;
        }

        return ValidationResult.VALID;
    }

    /**
     * Case identification for circle computation.
     */
    private enum CaseType {
        PPP,         // Three points
        PPS_SEG1,    // site1 is segment (S, P, P)
        PPS_SEG2,    // site2 is segment (P, S, P)
        PPS_SEG3,    // site3 is segment (P, P, S)
        PSS_PT1,     // site1 is point (P, S, S)
        PSS_PT2,     // site2 is point (S, P, S)
        PSS_PT3,     // site3 is point (S, S, P)
        SSS          // Three segments
    }

    /**
     * Determines which case applies and runs existence check.
     *
     * @return the CaseType if existence check passes, null otherwise
     */
    private static CaseType determineCase(SiteEvent site1, SiteEvent site2, SiteEvent site3) {
        // Each branch reorders the sites so the existence check gets points before segments and
        // receives the original position of the odd site as an index; computeCircleDouble and
        // computeCircleBigDecimal must pass the same order for the same CaseType.
        if (!site1.isSegment()) {
            if (!site2.isSegment()) {
                if (!site3.isSegment()) {
                    return CircleExistence.ppp(site1, site2, site3) ? CaseType.PPP : null;
                } else {
                    return CircleExistence.pps(site1, site2, site3, 3) ? CaseType.PPS_SEG3 : null;
                }
            } else {
                if (!site3.isSegment()) {
                    return CircleExistence.pps(site1, site3, site2, 2) ? CaseType.PPS_SEG2 : null;
                } else {
                    return CircleExistence.pss(site1, site2, site3, 1) ? CaseType.PSS_PT1 : null;
                }
            }
        } else {
            if (!site2.isSegment()) {
                if (!site3.isSegment()) {
                    return CircleExistence.pps(site2, site3, site1, 1) ? CaseType.PPS_SEG1 : null;
                } else {
                    return CircleExistence.pss(site2, site1, site3, 2) ? CaseType.PSS_PT2 : null;
                }
            } else {
                if (!site3.isSegment()) {
                    return CircleExistence.pss(site3, site1, site2, 3) ? CaseType.PSS_PT3 : null;
                } else {
                    return CircleExistence.sss(site1, site2, site3) ? CaseType.SSS : null;
                }
            }
        }
    }

    /**
     * Computes circle using double-precision arithmetic.
     */
    private static void computeCircleDouble(CaseType caseType, SiteEvent site1, SiteEvent site2,
                                            SiteEvent site3, CircleEvent circle) {
        // Argument order per case mirrors determineCase exactly; changing one without the other
        // pairs the index with the wrong site.
        switch (caseType) {
            case PPP -> CircleFormation.ppp(site1, site2, site3, circle, true, true, true);
            case PPS_SEG1 -> CircleFormation.pps(site2, site3, site1, 1, circle, true, true, true);
            case PPS_SEG2 -> CircleFormation.pps(site1, site3, site2, 2, circle, true, true, true);
            case PPS_SEG3 -> CircleFormation.pps(site1, site2, site3, 3, circle, true, true, true);
            case PSS_PT1 -> CircleFormation.pss(site1, site2, site3, 1, circle, true, true, true);
            case PSS_PT2 -> CircleFormation.pss(site2, site1, site3, 2, circle, true, true, true);
            case PSS_PT3 -> CircleFormation.pss(site3, site1, site2, 3, circle, true, true, true);
            case SSS -> CircleFormation.sss(site1, site2, site3, circle, true, true, true);
        }
    }

    /**
     * Computes circle using BigDecimal arbitrary-precision arithmetic.
     */
    private static void computeCircleBigDecimal(CaseType caseType, SiteEvent site1, SiteEvent site2,
                                                SiteEvent site3, CircleEvent circle) {
        switch (caseType) {
            case PPP -> BigDecimalCircleFormation.ppp(site1, site2, site3, circle, true, true, true);
            case PPS_SEG1 -> BigDecimalCircleFormation.pps(site2, site3, site1, 1, circle, true, true, true);
            case PPS_SEG2 -> BigDecimalCircleFormation.pps(site1, site3, site2, 2, circle, true, true, true);
            case PPS_SEG3 -> BigDecimalCircleFormation.pps(site1, site2, site3, 3, circle, true, true, true);
            case PSS_PT1 -> BigDecimalCircleFormation.pss(site1, site2, site3, 1, circle, true, true, true);
            case PSS_PT2 -> BigDecimalCircleFormation.pss(site2, site1, site3, 2, circle, true, true, true);
            case PSS_PT3 -> BigDecimalCircleFormation.pss(site3, site1, site2, 3, circle, true, true, true);
            case SSS -> BigDecimalCircleFormation.sss(site1, site2, site3, circle, true, true, true);
        }
    }

    /**
     * Evaluates circle formation for three sites.
     *
     * @return true if a valid non-degenerate circle was formed
     */
    public static boolean eval(SiteEvent site1, SiteEvent site2, SiteEvent site3, CircleEvent circle) {
        // A null case means the existence check failed; circle is then left untouched and false is
        // returned.
        CaseType caseType = determineCase(site1, site2, site3);
        if (caseType == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog("Existence check failed");
            }
            return false;
        }

        // Tier decision order: fixed mode -> small coordinates -> double+verify with BigDecimal fallback
        PrecisionMode mode = precisionMode;

        // Fixed double-precision mode
        if (mode == PrecisionMode.DOUBLE) {
            computeCircleDouble(caseType, site1, site2, site3, circle);
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(caseType + " formed circle (double): center=(" + circle.x() + "," + circle.y() + ") lowerX=" + circle.lowerX());
            }
            ValidationResult validation = validateCircle(circle, site1, site2, site3);
            if (validation != ValidationResult.VALID) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    debugLog(caseType + " REJECTED: " + validation);
                }
                return false;
            }
            return true;
        }

        // Fixed BigDecimal-precision mode
        if (mode == PrecisionMode.BIG_DECIMAL) {
            computeCircleBigDecimal(caseType, site1, site2, site3, circle);
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(caseType + " formed circle (BigDecimal): center=(" + circle.x() + "," + circle.y() + ") lowerX=" + circle.lowerX());
            }
            ValidationResult validation = validateCircle(circle, site1, site2, site3);
            if (validation != ValidationResult.VALID) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    debugLog(caseType + " REJECTED: " + validation);
                }
                return false;
            }
            return true;
        }

        // ADAPTIVE mode: precision tier decisions

        // Small coordinates: use BigDecimal directly
        if (hasSmallCoordinates(site1, site2, site3)) {
            // Small coordinates skip the double computation entirely and still count as a
            // fallback.
            adaptiveFallbackCount.incrementAndGet();
            computeCircleBigDecimal(caseType, site1, site2, site3, circle);
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(caseType + " formed circle (BigDecimal, small coords): center=("
                        + circle.x() + "," + circle.y() + ") lowerX=" + circle.lowerX());
            }
            ValidationResult validation = validateCircle(circle, site1, site2, site3);
            if (validation != ValidationResult.VALID) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    debugLog(caseType + " REJECTED: " + validation);
                }
                return false;
            }
            return true;
        }

        // Normal coordinates: try double, verify with BigDecimal as ground truth
        computeCircleDouble(caseType, site1, site2, site3, circle);
        ValidationResult doubleValidation = validateCircle(circle, site1, site2, site3);

        // Separate event so the BigDecimal result does not overwrite the double result before they
        // are compared.
        CircleEvent bdCircle = new CircleEvent();
        computeCircleBigDecimal(caseType, site1, site2, site3, bdCircle);
        ValidationResult bdValidation = validateCircle(bdCircle, site1, site2, site3);

        // BigDecimal rejects the circle — authoritative, trust it
        if (bdValidation != ValidationResult.VALID) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(caseType + " REJECTED by BigDecimal ground truth: " + bdValidation);
            }
            return false;
        }

        // Both accept — agree? Use double result (already stored in circle)
        if (doubleValidation == ValidationResult.VALID && resultsAgree(circle, bdCircle)) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(caseType + " formed circle (double, verified): center=(" + circle.x() + "," + circle.y() + ") lowerX=" + circle.lowerX());
            }
            return true;
        }

        // Double was rejected OR results disagree — use BigDecimal
        adaptiveFallbackCount.incrementAndGet();
        // Copies only x, y and lowerX from the BigDecimal circle; any other state set on circle by
        // the double computation stays.
        circle.x(bdCircle.x());
        circle.y(bdCircle.y());
        circle.lowerX(bdCircle.lowerX());
        if (LOGGER.isLoggable(Level.FINE)) {
            debugLog(caseType + " formed circle (BigDecimal fallback): center=(" + circle.x() + "," + circle.y() + ") lowerX=" + circle.lowerX());
        }
        return true;
    }
}
