package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.model.Joint;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartPair;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;
import java.util.Objects;

/**
 * Mortise and tab: {@code tabCount} equal tabs along one tongue edge fit into {@code tabCount} rectangular
 * slots along the mating line.
 *
 * <p>Tabs are centered along the edge with equal gaps, laid out by {@link TabLayout#centered}.
 */
public final class TabSlot implements Joint {

    private final int tongueEdge;
    private final Edge mortiseLine;
    private final CutSpec spec;
    private final int tabCount;
    private final double tabWidth;

    /**
     * @param tongueEdge vertex index of the edge on the tongue outline that carries the tabs
     * @param mortiseLine the line on the mortised part the slots run along
     * @param tabCount how many tabs and how many slots
     * @param tabWidth each tab's width along the edge, in the edge's length units
     */
    public TabSlot(final int tongueEdge, final Edge mortiseLine, final CutSpec spec,
                   final int tabCount, final double tabWidth) {
        // Only the lower bound is checked here; the edge index is not checked against the outline
        // until apply runs.
        if (tongueEdge < 0) {
            throw new IllegalArgumentException("tongueEdge must be >= 0, got " + tongueEdge);
        }
        if (tabCount < 1) {
            throw new IllegalArgumentException("tabCount must be >= 1, got " + tabCount);
        }
        if (tabWidth <= 0.0) {
            throw new IllegalArgumentException("tabWidth must be > 0, got " + tabWidth);
        }
        this.tongueEdge = tongueEdge;
        this.mortiseLine = Objects.requireNonNull(mortiseLine, "mortiseLine");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.tabCount = tabCount;
        this.tabWidth = tabWidth;
    }

    @Override
    public PartPair apply(final Part tongue, final Part mortised) {
        final List<Point> verts = tongue.outline().vertices();
        final int n = verts.size();
        // The modulo wraps the last vertex back to vertex 0, closing the outline.
        final Edge edge = new Edge(verts.get(tongueEdge), verts.get((tongueEdge + 1) % n));
        final double edgeLen = edge.length();

        // Centered, not edge-to-edge: every corner keeps material.
        final List<double[]> spans = TabLayout.centered(edgeLen, tabCount, tabWidth);

        // The spans that place the tabs also place the slots below, so both parts stay in step.
        final Polygon tabbedOutline = Tabs.addTabs(
                tongue.outline(), tongueEdge, spans, spec.protrusion());

        // The part is rebuilt with only the outline replaced. Every other field is passed through
        // from the tongue.
        final Part a = new Part(tongue.name(), tabbedOutline, tongue.features(),
                tongue.engrave(), tongue.filled(), tongue.filledBlocks(), tongue.windows(),
                tongue.engraveStrokes(), tongue.engraveStrokeBlocks(), tongue.grain(), tongue.thickness());

        // The slots run along the mating line, at the same fractions as the tab centers on the tongue edge.
        final Point dir = mortiseLine.direction();
        // The slots are rotated to lie along the mating line, whatever the tongue edge's
        // orientation is.
        final double angle = Math.atan2(dir.y(), dir.x());
        // Slot height across the line is the material thickness plus clearance, so the mating
        // board passes through it.
        final double slotHeight = spec.materialThickness() + spec.matingClearance();
        Part b = mortised;
        for (double[] span : spans) {
            // The tab center is taken as a fraction of the tongue edge and mapped onto the mating
            // line, so the two lines may differ in length. Worked number: span {10,30} on edge 100
            // gives 0.2.
            final double fraction = ((span[0] + span[1]) / 2.0) / edgeLen;
            // Clearance is added once to the full width, so it is split between the two sides of
            // the slot.
            final double slotWidth = (span[1] - span[0]) + spec.matingClearance();
            final Point center = mortiseLine.pointAt(fraction);
            // Each slot is applied to the result of the one before, so all of them build up on one
            // part.
            b = new RectangularSlot(center, slotWidth, slotHeight, angle).applyTo(b);
        }
        return new PartPair(a, b);
    }
}
