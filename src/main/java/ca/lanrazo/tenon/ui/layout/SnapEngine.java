package ca.lanrazo.tenon.ui.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Magnetic panel snapping. Given a moving rectangle, the other panels and the
 * board, it returns an adjusted position that snaps when close to a line.
 *
 * <p>Along each axis the moving panel's <em>leading edge</em> (near the origin)
 * and <em>trailing edge</em> (far side) are each tested against candidate
 * lines — the gap-inset sheet edges, the gap-separated edges of every other
 * panel, and the same-side edges of every other panel — and the closest line
 * within tolerance wins, so the panel can keep its gap from another or line up
 * flush with its edge. All values are in <b>inches</b>.
 */
public final class SnapEngine {

    private SnapEngine() {}

    /** An axis-aligned rectangle: top-left corner plus size, inches. */
    public record Rect(double x, double y, double w, double h) {}

    /**
     * @param moving        the rectangle being dragged or rotated
     * @param others        the other panels
     * @param boardWidth    sheet width, inches
     * @param boardLength   sheet length, inches
     * @param tolerance     snap distance, inches
     * @param gap           spacing a panel keeps from another
     * @return the snapped {@code [x, y]} top-left
     */
    public static double[] snap(Rect moving, List<Rect> others,
                                double boardWidth, double boardLength,
                                double tolerance, double gap) {
        // Each axis is snapped on its own, so x can snap to one panel while y snaps to another or
        // to the sheet, and an axis with nothing in reach keeps its dragged position.
        double x = moving.x() + bestShift(moving.x(), moving.x() + moving.w(),
                nearLines(others, gap, Rect::x, Rect::w),
                farLines(others, boardWidth, gap, Rect::x, Rect::w), tolerance);
        double y = moving.y() + bestShift(moving.y(), moving.y() + moving.h(),
                nearLines(others, gap, Rect::y, Rect::h),
                farLines(others, boardLength, gap, Rect::y, Rect::h), tolerance);
        return new double[] { x, y };
    }

    /**
     * Compute the shift that snaps an axis, or 0 if nothing is within
     * tolerance. Both edges are tested and the closer wins, so a panel snaps
     * by whichever of its ends approaches a line first.
     */
    private static double bestShift(double near, double far,
                                    List<Double> nearLines,
                                    List<Double> farLines,
                                    double tolerance) {
        double shift = 0;
        // Starting best at the tolerance makes anything farther than tolerance lose, and a line
        // exactly at tolerance still snaps because the test is <=.
        double best = tolerance;
        for (double line : nearLines) {
            double delta = line - near;
            if (Math.abs(delta) <= best) {
                best = Math.abs(delta);
                shift = delta;
            }
        }
        for (double line : farLines) {
            double delta = line - far;
            // Because the test is <= and far lines are scanned after near lines, a far-edge line
            // at the same distance as the best near-edge line wins the tie.
            if (Math.abs(delta) <= best) {
                best = Math.abs(delta);
                shift = delta;
            }
        }
        return shift;
    }

    /**
     * Lines a leading (near-origin) edge can land on: the left/top sheet gap,
     * the gap-separated clear of another panel's far edge, and the near edge
     * of another panel so the two line up flush.
     */
    private static List<Double> nearLines(List<Rect> others, double gap,
                                          ToDoubleFunction<Rect> near,
                                          ToDoubleFunction<Rect> extent) {
        List<Double> lines = new ArrayList<>();
        // The sheet edge at the origin is inset by the gap, so a panel snapped there keeps the
        // same clearance from the sheet as from another panel.
        lines.add(gap);
        for (Rect r : others) {
            // Leading edge clear of this panel's far side by the gap: a panel at x = 2 with w = 10
            // and gap 0.25 gives the line 12.25.
            lines.add(near.applyAsDouble(r) + extent.applyAsDouble(r) + gap);
            // Same-side edge, so the two leading edges line up flush with no gap.
            lines.add(near.applyAsDouble(r));
        }
        return lines;
    }

    /**
     * Lines a trailing (far) edge can land on: the right/bottom sheet gap,
     * another panel's near edge less the gap, and its far edge so the two
     * line up flush.
     */
    private static List<Double> farLines(List<Rect> others, double boardExtent,
                                         double gap,
                                         ToDoubleFunction<Rect> near,
                                         ToDoubleFunction<Rect> extent) {
        List<Double> lines = new ArrayList<>();
        // The far sheet line is inset by the gap, mirroring the leading-side line.
        lines.add(boardExtent - gap);
        for (Rect r : others) {
            // Trailing edge stops one gap short of this panel's leading edge: x = 20 with gap 0.25
            // gives 19.75.
            lines.add(near.applyAsDouble(r) - gap);
            // Trailing edges line up flush with no gap.
            lines.add(near.applyAsDouble(r) + extent.applyAsDouble(r));
        }
        return lines;
    }
}
