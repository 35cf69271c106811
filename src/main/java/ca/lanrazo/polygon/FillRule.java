package ca.lanrazo.polygon;

/**
 * Fill rule for determining interior regions from polygon contours.
 *
 * <p>Each fill rule defines a predicate on the winding number {@code n}.
 *
 * <ul>
 *   <li>{@link #NON_ZERO} — interior where {@code n != 0}.</li>
 *   <li>{@link #EVEN_ODD} — interior where {@code |n|} is odd.</li>
 *   <li>{@link #POSITIVE} — interior where {@code n > 0}.</li>
 *   <li>{@link #NEGATIVE} — interior where {@code n < 0}.</li>
 * </ul>
 */
public enum FillRule {
    /**
     * For NEGATIVE and POSITIVE, contour orientation decides the sign of the winding number, so
     * reversing a contour changes the result.
     */
    NON_ZERO,
    EVEN_ODD,
    POSITIVE,
    NEGATIVE
}
