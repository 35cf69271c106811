package ca.lanrazo.generative.joinery;

import java.util.ArrayList;
import java.util.List;

/**
 * Where tabs land along an edge, and how many fit. Geometry-only: it divides a length into positions or
 * intervals and knows nothing about parts, tongues or pockets.
 *
 * <p>All lengths are in whatever units the caller's edge is in. {@link #centered} returns intervals as
 * {@code {start, end}} pairs measured from the edge's start, ascending.
 */
public final class TabLayout {

    private TabLayout() {
    }

    /**
     * {@code count} evenly-spaced values spanning {@code [a, b]}, the first at {@code a} and the last at
     * {@code b}. With one it sits at the midpoint; with two at the ends. Reversed ({@code a > b}) yields
     * descending values.
     */
    public static List<Double> spread(double a, double b, int count) {
        // A count below one has no layout; zero would also make the step below divide by zero when
        // count is 1.
        if (count < 1) {
            throw new IllegalArgumentException("count must be >= 1, got " + count);
        }
        // A single value cannot span both ends, so it takes the midpoint; for a=0, b=10 that is 5.
        if (count == 1) {
            return List.of((a + b) / 2.0);
        }
        // Worked number: a=0, b=10, count=3 gives step 5 and values 0, 5, 10. A negative step
        // yields descending values.
        double step = (b - a) / (count - 1);
        List<Double> centers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            centers.add(a + step * i);
        }
        return centers;
    }

    /**
     * {@code count} values spread along an edge of length {@code edgeLength}, inset by {@code cornerInset}
     * from each end.
     */
    public static List<Double> insetSpread(double cornerInset, double edgeLength, int count) {
        // An inset larger than half the edge reverses the range, and spread then returns
        // descending values.
        return TabLayout.spread(cornerInset, edgeLength - cornerInset, count);
    }

    /**
     * {@link #insetSpread(double, double, int)} with every value shifted back by {@code shiftFromEdgeStart}.
     */
    public static List<Double> shiftedSpread(double insetFromLocator, double edgeLength, int count,
                                             double shiftFromEdgeStart) {
        // For inset 5, edge 100, count 3 and shift 10 the values are -5, 40, 85. A shift past a
        // value gives a negative result.
        List<Double> out = new ArrayList<>(count);
        for (Double c : insetSpread(insetFromLocator, edgeLength, count)) {
            out.add(c - shiftFromEdgeStart);
        }
        return out;
    }

    /**
     * Evenly space {@code count} features of width {@code featureWidth} along an edge of length {@code length},
     * with the same gap at both ends as between neighbouring features. Throws if the features do not fit.
     */
    public static List<double[]> centered(double length, int count, double featureWidth) {
        if (count < 1) {
            throw new IllegalArgumentException("count must be >= 1, got " + count);
        }
        if (featureWidth <= 0) {
            throw new IllegalArgumentException("featureWidth must be > 0, got " + featureWidth);
        }
        // Count features leave count+1 gaps, ends included. Worked number: length 100, count 3,
        // width 20 gives gap 10 and intervals {10,30}, {40,60}, {70,90}.
        double gap = (length - count * featureWidth) / (count + 1);
        // An exact fit gives a gap of zero, so features then touch both ends and each other.
        if (gap < 0) {
            throw new IllegalArgumentException(count + " features of " + featureWidth
                    + "mm do not fit in " + length + "mm");
        }
        List<double[]> intervals = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double start = gap + i * (featureWidth + gap);
            intervals.add(new double[]{start, start + featureWidth});
        }
        return intervals;
    }

    /**
     * Number of tabs for a span: the span divided by {@code targetPitch}, rounded, plus one, but never fewer
     * than {@code minCount}. A span of {@code <= 0} gets a single tab.
     *
     * @param span length the tabs are spaced over
     * @param targetPitch the intended spacing between adjacent tabs
     * @param minCount lower bound on the count for a positive span
     */
    public static int countForSpan(double span, double targetPitch, int minCount) {
        // This guard runs before the division, so a non-positive span never reaches a zero pitch
        // and never gets raised to minCount.
        if (span <= 0) {
            return 1;
        }
        // Worked number: span 100 and pitch 30 round to 3, plus one gives 4 tabs. A zero pitch
        // divides to infinity, which casts to Integer.MAX_VALUE and then overflows to a negative
        // when one is added.
        return Math.max(minCount, (int) Math.round(span / targetPitch) + 1);
    }

    /**
     * Number of features for {@code length} at {@code targetPitch}, rounded and at least one, optionally
     * bumped to the next odd number.
     */
    public static int countForLength(double length, double targetPitch, boolean preferOdd) {
        if (targetPitch <= 0) {
            throw new IllegalArgumentException("targetPitch must be > 0, got " + targetPitch);
        }
        // A length of zero or below still gives one feature. Worked number: length 100 and pitch
        // 40 round to 3 (2.5 rounds up).
        int count = Math.max(1, (int) Math.round(length / targetPitch));
        // For 100 at pitch 25 the rounded count of 4 becomes 5.
        if (preferOdd && count % 2 == 0) {
            count++;
        }
        return count;
    }
}
