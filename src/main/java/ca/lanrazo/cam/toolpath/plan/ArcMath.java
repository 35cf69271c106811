package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Shared arc utility functions for arc fitting and splitting.
 *
 * <p>Arc center adjustment is bounded to 0.1 mm. Collinearity uses a
 * 0.001 mm distance + forward-dot check.</p>
 */
final class ArcMath {

    /** Maximum arc center adjustment before rejecting the arc geometry. */
    private static final double MAX_CENTER_ADJUSTMENT_MM = 0.1;
    private static final double MIN_ARC_RADIUS_MM = 0.001;
    private static final double COLLINEAR_TOLERANCE = 0.001;

    private ArcMath() {}

    /**
     * Adjusts the arc center so it is equidistant from the start and end point.
     * The center is projected onto the perpendicular bisector of the chord
     * from start to end.
     *
     * @return adjusted ArcInfo, or null if the arc is null or its radius is too small
     * @throws IllegalStateException if the required adjustment exceeds MAX_CENTER_ADJUSTMENT_MM
     */
    @Nullable
    static ArcInfo adjustArc(Point3D start, Point3D end,
                              @Nullable ArcInfo arc) {
        if (arc == null) return null;
        Point3D c = arc.center();

        // Perpendicular bisector direction of the chord.
        double midX = (start.x() + end.x()) / 2;
        double midY = (start.y() + end.y()) / 2;
        double chordDx = end.x() - start.x();
        double chordDy = end.y() - start.y();
        double chordLenSq = chordDx * chordDx + chordDy * chordDy;
        // Start and end coincide, so no bisector exists; the fitted center is kept but still has
        // to meet the minimum radius.
        if (chordLenSq < 1e-18) {
            // Degenerate chord (start == end): the perpendicular bisector is
            // undefined, so keep the fitted center as-is.
            double r0 = Math.hypot(start.x() - c.x(), start.y() - c.y());
            if (r0 < MIN_ARC_RADIUS_MM) return null;
            return new ArcInfo(c, arc.clockwise());
        }

        double invLen = 1.0 / Math.sqrt(chordLenSq);
        // Unit perpendicular direction (rotate chord direction by +90 degrees).
        double perpDx = -chordDy * invLen;
        double perpDy = chordDx * invLen;
        // Signed offset of c from the chord midpoint along the perpendicular.
        double signedOffset = (c.x() - midX) * perpDx + (c.y() - midY) * perpDy;
        Point3D adjusted = new Point3D(midX + signedOffset * perpDx,
                                        midY + signedOffset * perpDy,
                                        c.z());
        double shift = Math.hypot(adjusted.x() - c.x(), adjusted.y() - c.y());
        // A shift beyond 0.1 mm throws rather than returning null, so callers must expect an
        // exception for inconsistent arcs.
        if (shift > MAX_CENTER_ADJUSTMENT_MM) {
            throw new IllegalStateException(String.format(
                "Arc center adjustment %.4fmm exceeds maximum %.4fmm — arc geometry is invalid (start=%s, end=%s, center=%s)",
                shift, MAX_CENTER_ADJUSTMENT_MM, start, end, c));
        }
        double radius = Math.hypot(start.x() - adjusted.x(), start.y() - adjusted.y());
        if (radius < MIN_ARC_RADIUS_MM) {
            return null;
        }
        return new ArcInfo(adjusted, arc.clockwise());
    }

    /**
     * Checks if three points are collinear within the default {@link #COLLINEAR_TOLERANCE}.
     */
    static boolean isCollinear(Point3D a, Point3D b, Point3D c) {
        return isCollinear(a, b, c, COLLINEAR_TOLERANCE);
    }

    /**
     * 3D collinearity test. Two criteria:
     *
     * <ol>
     *   <li><b>Distance</b> — the perpendicular distance from {@code c} to the
     *       line through {@code a} and {@code b} is less than {@code toleranceMm}.</li>
     *   <li><b>Forward-monotonicity</b> — the dot product of {@code a→b}
     *       and {@code b→c} is non-negative, so the path does not turn back at
     *       {@code b}.</li>
     * </ol>
     */
    static boolean isCollinear(Point3D a, Point3D b, Point3D c, double toleranceMm) {
        // Cross product of (b-a) and (c-a) gives twice the triangle area;
        // the distance from c to the line a→b is |cross| / |b-a|.
        double abx = b.x() - a.x(), aby = b.y() - a.y(), abz = b.z() - a.z();
        double acx = c.x() - a.x(), acy = c.y() - a.y(), acz = c.z() - a.z();
        double cx = aby * acz - abz * acy;
        double cy = abz * acx - abx * acz;
        double cz = abx * acy - aby * acx;
        double crossMagSq = cx * cx + cy * cy + cz * cz;
        double abLenSq = abx * abx + aby * aby + abz * abz;

        // Degenerate: b ≈ a. Treat as collinear so the fitter
        // doesn't break on coincident consecutive points.
        if (abLenSq < 1e-12) return true;

        // Distance² = crossMagSq / abLenSq. Compare to tolerance².
        if (crossMagSq < toleranceMm * toleranceMm * abLenSq) {
            // Distance check passed. Now verify the path keeps going forward.
            // Dot(a→b, b→c) ≥ 0 in 3D.
            double bcx = c.x() - b.x(), bcy = c.y() - b.y(), bcz = c.z() - b.z();
            double dot = abx * bcx + aby * bcy + abz * bcz;
            // A zero dot still counts as forward, so c sitting exactly on b passes.
            return dot >= 0;
        }
        return false;
    }

    /** A pair of cutting lines produced by splitting a line at an interior point. */
    record LineSplit(CuttingLine before, CuttingLine after) {}

    /**
     * Splits a CuttingLine at an interior point, producing two CuttingLines that
     * share the splitPoint as their common boundary: the splitPoint becomes both
     * the end of the left piece and the start of the right piece.
     */
    static LineSplit splitLineAtPoint(CuttingLine line, int segIdx, Point3D splitPoint) {
        List<Seg> segs = line.segments();

        // Left half: indices [0, segIdx-1], plus (segIdx) with its end replaced by splitPoint.
        List<Seg> leftSegs = new ArrayList<>(segs.subList(0, segIdx));
        // The left piece keeps the original segment's kind (arc or line) and the original power.
        leftSegs.add(subSegment(segs.get(segIdx), segs.get(segIdx).start(), splitPoint));

        // Right half: (segIdx) with its start replaced by splitPoint, plus indices [segIdx+1, end].
        List<Seg> rightSegs = new ArrayList<>();
        rightSegs.add(subSegment(segs.get(segIdx), splitPoint, segs.get(segIdx).end()));
        rightSegs.addAll(segs.subList(segIdx + 1, segs.size()));

        return new LineSplit(CuttingLine.ofSegments(leftSegs),
                             CuttingLine.ofSegments(rightSegs));
    }

    /**
     * Splits a CuttingLoop at an interior point by splitting the containing segment
     * into two and re-rooting at the split point. The result is a CuttingLoop with
     * segments.size() == original.size() + 1 rotated to start at the split point.
     */
    static CuttingLoop splitLoopAtPoint(CuttingLoop loop, int segIdx, Point3D splitPoint) {
        List<Seg> segs = loop.segments();
        Seg target = segs.get(segIdx);

        List<Seg> newSegs = new ArrayList<>(segs.size() + 1);
        newSegs.addAll(segs.subList(0, segIdx));
        // Replace target with two pieces; subSegment dispatches on arc/line.
        newSegs.add(subSegment(target, target.start(), splitPoint));
        newSegs.add(subSegment(target, splitPoint, target.end()));
        newSegs.addAll(segs.subList(segIdx + 1, segs.size()));

        // The second half of the split sits at segIdx + 1, so rotating there makes the loop start
        // at the split point.
        return CuttingLoop.ofSegments(newSegs).rotateFrom(segIdx + 1);
    }

    private static Seg subSegment(Seg orig, Point3D start, Point3D end) {
        if (orig instanceof Seg.Arc a) {
            // Both pieces keep the original center and winding; only the endpoints change.
            return new Seg.Arc(start, end, a.center(), a.clockwise(), a.power());
        }
        return new Seg.Line(start, end, orig.power());
    }
}
