package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.model.Joint;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartPair;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Wedged mortise & tenon: tenons (external tabs) on one part fit pockets on the other, and optionally one
 * chosen band carries a wedge slot.
 */
public final class WedgedTenon implements Joint {

    private final int tongueEdge;
    private final Edge pocketLine;
    private final CutSpec spec;
    private final List<TenonBand> bands;
    private final int wedgedBand;
    private final double protrusion;
    private final WedgeSlotDimensions wedgeSlot;

    /**
     * @param tongueEdge vertex index of the edge on the tenoned outline that carries the bands
     * @param pocketLine the line on the mating part the pockets run along
     * @param bands the tenon bands
     * @param wedgedBand index of the band that carries the wedge slot, or a negative value for none
     * @param protrusion how far the tenons stand proud of the edge
     * @param wedgeSlot the wedge slot dimensions; may be {@code null} when {@code wedgedBand} is negative
     */
    public WedgedTenon(int tongueEdge, Edge pocketLine, CutSpec spec,
                       List<TenonBand> bands, int wedgedBand, double protrusion,
                       WedgeSlotDimensions wedgeSlot) {
        if (tongueEdge < 0) throw new IllegalArgumentException("tongueEdge must be >= 0");
        Objects.requireNonNull(bands, "bands");
        if (bands.isEmpty()) throw new IllegalArgumentException("at least one tenon band is required");
        // Any negative value means no wedged band, so only the upper bound is an error.
        if (wedgedBand >= bands.size()) {
            throw new IllegalArgumentException("wedgedBand out of range: " + wedgedBand);
        }
        if (wedgedBand >= 0 && wedgeSlot == null) {
            throw new IllegalArgumentException("a wedged band needs wedgeSlot dimensions");
        }
        if (protrusion <= 0) throw new IllegalArgumentException("protrusion must be > 0");

        this.tongueEdge = tongueEdge;
        this.pocketLine = Objects.requireNonNull(pocketLine, "pocketLine");
        this.spec = Objects.requireNonNull(spec, "spec");
        // The bands are copied, so later changes by the caller cannot alter a built joint.
        this.bands = List.copyOf(bands);
        this.wedgedBand = wedgedBand;
        this.protrusion = protrusion;
        this.wedgeSlot = wedgeSlot;
    }

    @Override
    public PartPair apply(Part tenoned, Part pocketed) {
        List<Point> verts = tenoned.outline().vertices();
        int n = verts.size();
        // The edge is measured on the original outline. That fixes where the wedge slot goes even
        // after tenons are added.
        Edge edge = new Edge(verts.get(tongueEdge), verts.get((tongueEdge + 1) % n));

        // Tenons first, then the wedge slot on the tenoned part.
        Polygon outline = growTenons(tenoned.outline(), tongueEdge, bands, protrusion);

        // Only the outline changes. The other fields are passed through.
        Part a = new Part(tenoned.name(), outline, tenoned.features(),
                tenoned.engrave(), tenoned.filled(), tenoned.filledBlocks(), tenoned.windows(),
                tenoned.engraveStrokes(), tenoned.engraveStrokeBlocks(), tenoned.grain(), tenoned.thickness());
        // The wedge slot is oriented by the tongue edge's own direction and outward normal.
        if (wedgedBand >= 0) {
            TenonBand band = bands.get(wedgedBand);
            // The slot is centered at the band's center on the edge line, not at the tenon's outer
            // face.
            Point center = edge.pointAt(band.centerFraction());
            a = new WedgeSlot(center, edge.direction(), edge.outwardNormalCcw(), wedgeSlot).applyTo(a);
        }

        // The pocket depth is the material thickness. The clearance here is fitClearance, whereas
        // TabSlot uses matingClearance.
        return new PartPair(a, cutPockets(pocketed, pocketLine, bands, spec.fitClearance(), spec.materialThickness()));
    }

    /**
     * Adds one tenon per band on {@code outline}'s edge {@code edgeIndex}, each {@code band.height()} long and
     * centered at its fraction of the edge, all in a single {@link Tabs#addTabs} call.
     */
    public static Polygon growTenons(Polygon outline, int edgeIndex, List<TenonBand> bands,
                double protrusion) {
        List<Point> verts = outline.vertices();
        int n = verts.size();
        // Fractions become distances along the edge. Worked number: edge 100, fraction 0.3 and
        // height 20 give span {20, 40}.
        double len = new Edge(verts.get(edgeIndex), verts.get((edgeIndex + 1) % n)).length();
        List<double[]> spans = new ArrayList<>(bands.size());
        for (TenonBand band : bands) {
            double center = band.centerFraction() * len;
            spans.add(new double[]{center - band.height() / 2.0, center + band.height() / 2.0});
        }
        // Tabs.addTabs places spans in list order, so the bands are expected ascending and not
        // overlapping.
        return Tabs.addTabs(outline, edgeIndex, spans, protrusion);
    }

    /**
     * Cuts one {@link RectangularSlot} per band along {@code pocketLine}, {@code clearance} wider than the band
     * and {@code depth} deep, aligned with the line.
     */
    public static Part cutPockets(Part part, Edge pocketLine, List<TenonBand> bands,
                                  double clearance, double depth) {
        Point dir = pocketLine.direction();
        // All pockets share the line's angle, so their length runs along the line.
        double angle = Math.atan2(dir.y(), dir.x());
        Part out = part;
        for (TenonBand band : bands) {
            Point center = pocketLine.pointAt(band.centerFraction());
            // The clearance is added once to the band height, splitting it across both ends of the
            // pocket.
            out = new RectangularSlot(center, band.height() + clearance, depth, angle).applyTo(out);
        }
        return out;
    }
}
