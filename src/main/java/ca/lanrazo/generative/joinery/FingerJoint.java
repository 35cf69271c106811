package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.model.Joint;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartPair;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A finger / box / interlocking joint between two edges of two parts: along
 * the mating edge, alternating fingers protrude from one part and matching
 * pockets are left in the other.
 *
 * <p>Each side is built with {@link Tabs#addTabs}. Fit is one clearance,
 * {@link CutSpec#matingClearance()}, taken off the interior finger ends.</p>
 */
public final class FingerJoint implements Joint {
    /** Index of the jointed edge on part A. */
    private final int edgeA;
    /** Index of the jointed edge on part B. */
    private final int edgeB;
    /** The material/joinery specification (thickness + fit). */
    private final CutSpec spec;
    /** Finger segments along the mating edge; must be >= 2. */
    private final int fingerCount;

    /**
     * Edge indices are only checked for sign; an index past the outline's vertex count fails later
     * in crenellate.
     */
    public FingerJoint(int edgeA, int edgeB, CutSpec spec, int fingerCount) {
        if (edgeA < 0 || edgeB < 0) {
            throw new IllegalArgumentException("edge indices must be >= 0, got "
                    + edgeA + ", " + edgeB);
        }
        if (fingerCount < 2) {
            throw new IllegalArgumentException("fingerCount must be >= 2, got " + fingerCount);
        }
        this.edgeA = edgeA;
        this.edgeB = edgeB;
        this.spec = Objects.requireNonNull(spec, "spec");
        this.fingerCount = fingerCount;
    }

    @Override
    public PartPair apply(Part a, Part b) {
        // A takes even segments and B odd ones, so their fingers interleave along equal-length
        // edges.
        return new PartPair(
                crenellate(a, edgeA, true, spec, fingerCount),
                crenellate(b, edgeB, false, spec, fingerCount));
    }

    /**
     * Crenellate one edge: when {@code takesTab} is true the even-indexed
     * segments become tabs, otherwise the odd-indexed ones; the rest stay as
     * pockets.
     */
    public static Polygon crenellate(Polygon outline, int edgeIndex, boolean takesTab,
                                     CutSpec spec, int fingerCount) {
        // Rechecked here because this public static method can be called without a FingerJoint.
        if (fingerCount < 2) {
            throw new IllegalArgumentException("fingerCount must be >= 2, got " + fingerCount);
        }
        List<Point> verts = outline.vertices();
        int n = verts.size();
        // The edge runs from vertex edgeIndex to the next one, wrapping to vertex 0 after the
        // last.
        Edge edge = new Edge(verts.get(edgeIndex), verts.get((edgeIndex + 1) % n));
        double segment = edge.length() / fingerCount;
        double clearance = spec.matingClearance();
        // Each tab loses the whole clearance when inset on both sides, so the segment must be
        // wider than it; e.g. 60mm / 5 fingers = 12mm per segment, fine for 0.2mm.
        if (segment - clearance <= 0) {
            throw new IllegalArgumentException(fingerCount + " fingers leave a "
                    + segment + "mm segment, too small for the " + clearance + "mm fit clearance");
        }
        List<double[]> intervals = new ArrayList<>();
        for (int i = 0; i < fingerCount; i++) {
            // With takesTab true, segments 0, 2, 4... are tabs; with false, 1, 3, 5...
            boolean mine = (i % 2 == 0) == takesTab;
            if (mine) {
                // Interior ends are inset by half the clearance so the two
                // sides leave the full clearance between their fingers; the
                // end edges stay clean corners.
                double lo = i == 0 ? 0.0 : i * segment + clearance / 2;
                // Intervals are positions along the edge from its start vertex, in mm.
                double hi = i == fingerCount - 1 ? edge.length()
                        : (i + 1) * segment - clearance / 2;
                intervals.add(new double[] {lo, hi});
            }
        }
        // Tabs stand out by protrusion(), so a recessed tab sits short of the mating face.
        return Tabs.addTabs(outline, edgeIndex, intervals, spec.protrusion());
    }

    /**
     * A standing wall with fingers on both ends: a rectangle of the given
     * height, crenellated on its left end (edge 3) and right end (edge 1).
     *
     * @param evenPhase passed to {@link #crenellate} as the tab parity
     */
    public static Polygon wall(double span, double height, boolean evenPhase,
                               CutSpec spec, int fingerCount) {
        return wall(span, height, evenPhase, spec, fingerCount, true, true);
    }

    /**
     * {@link #wall} with a choice of which end edges get fingers; an end
     * without fingers is not inset.
     */
    public static Polygon wall(double span, double height, boolean evenPhase,
                               CutSpec spec, int fingerCount,
                               boolean fingerLow, boolean fingerHigh) {
        double t = spec.materialThickness();
        // Fingered ends are inset by the material thickness.
        double x0 = fingerLow ? t : 0.0;
        double x1 = fingerHigh ? span - t : span;
        Polygon rect = Sketch.startingAt(x0, 0).lineTo(x1, 0).lineTo(x1, height)
                .lineTo(x0, height).close();
        Polygon out = rect;
        if (fingerLow) {
            // Edge 3 runs from (x0, height) down to (x0, 0), the left end. Low is done first,
            // while the rectangle's indices are still 0..3.
            out = crenellate(out, 3, evenPhase, spec, fingerCount);
        }
        if (fingerHigh) {
            // Edge 1 is crenellated after edge 3 so the insertions at edge 3 do not shift edge 1's
            // index.
            out = crenellate(out, 1, evenPhase, spec, fingerCount);
        }
        return out;
    }

    /**
     * Unlike the public overload, this keeps all the part's features and engraving alongside the
     * new outline.
     */
    private static Part crenellate(Part part, int edgeIndex, boolean takesTab,
                                   CutSpec spec, int fingerCount) {
        // Preserve the grain + thickness metadata; the edit only swaps the outline.
        return new Part(part.name(),
                crenellate(part.outline(), edgeIndex, takesTab, spec, fingerCount),
                part.features(), part.engrave(), part.filled(),
                part.filledBlocks(), part.windows(), part.engraveStrokes(),
                part.engraveStrokeBlocks(), part.grain(), part.thickness());
    }
}
