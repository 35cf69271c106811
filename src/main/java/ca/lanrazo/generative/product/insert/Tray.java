package ca.lanrazo.generative.product.insert;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.joinery.SlottedBoard;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.mark.MakerMark;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.IntListParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.box.BoxSupport;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Layout tray — a tray divided into <b>equal cross-width bays along its length</b>, each bay
 * divided independently into rows.
 *
 * <p>{@code LAYOUT} is a list of row counts, one per bay: {@code LAYOUT (2,3,1)} is a three-bay
 * tray — the first bay split into two rows, the second into three, the third left whole.
 *
 * <p>Parts: a floor, two long and two short walls, plus dividers built with {@link SlottedBoard};
 * every wall and divider drops its floor tenons into mortises in the floor:
 * <ol>
 *   <li><b>Cross dividers</b> — one board per boundary between bays, slotted in its top edge
 *       where the row dividers of both neighbouring bays cross it.</li>
 *   <li><b>Row dividers</b> — each bay with {@code N_i &gt; 1} rows gets {@code N_i − 1} of
 *       them, slotted in their bottom edge where they cross the cross dividers.</li>
 * </ol>
 */
public final class Tray implements Product {

    /** Width of every floor tenon and of the floor mortise it drops into. */
    static final double TAB_WIDTH = 15;

    @Override
    public String id() {
        return "tray";
    }

    @Override
    public ParamSchema schema() {
        final String g = "Tray";
        List<ParamSpec> specs = new ArrayList<>(List.of(
            new NumberParam("L", g, "External length (mm)", "outer tray length", 450, 50, 3000),
            new NumberParam("W", g, "External width (mm)", "outer tray width", 250, 50, 3000),
            new NumberParam("H", g, "Wall height (mm)", "wall and divider height", 60, 15, 500),
            new IntListParam("LAYOUT", g, "Layout (per bay)",
                "compartments in each bay along the length", List.of(2, 2, 2), 1, 50)));
        specs.addAll(ProductSupport.identityParams());
        specs.addAll(BottomBranding.params());
        return new ParamSchema(specs);
    }

    @Override
    public void validate(Params params) {
        Dimensions d = new Dimensions(params);
        if (d.internalLength <= 0 || d.internalWidth <= 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "tray is too small for its walls: internal footprint is %.0f × %.0f mm",
                d.internalLength, d.internalWidth));
        }
        // A bay of 30 mm or less is rejected. Example: 440 mm internal length over 15 bays gives
        // 29.3 mm per bay.
        if (d.bayLen <= 30) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "too many bays: each is only %.0f mm along the length", d.bayLen));
        }
        for (int rows : d.layout) {
            // This checks the row pitch inside each bay against the slot width. One row has no
            // divider, so it is skipped.
            if (rows > 1 && d.internalWidth / rows <= d.slotWidth) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "a bay split into %d is too fine: the %.1f mm slots overrun the %.1f mm row pitch",
                    rows, d.slotWidth, d.internalWidth / rows));
            }
        }
    }

    @Override
    public Assembly build(Params params) {
        Dimensions d = new Dimensions(params);
        List<PartInstance> parts = new ArrayList<>();
        parts.add(new PartInstance(floor(d, params), 1));
        // Long walls run the full outer length, and short walls fit between them at the internal
        // width.
        parts.add(new PartInstance(Part.of("long_wall", wall(d.length, d), Grain.NONE, d.t), 2));
        parts.add(new PartInstance(Part.of("short_wall", wall(d.internalWidth, d), Grain.NONE, d.t), 2));
        // Bays are numbered 0..bayCount-1, and boundaries 1..bayCount-1 sit between them. Each
        // boundary has its own cross divider, because the slots depend on both neighbouring bays.
        for (int i = 1; i < d.bayCount; i++) {
            parts.add(new PartInstance(Part.of("cross_divider_" + i, crossDivider(d, i), Grain.NONE, d.t), 1));
        }
        for (int k = 0; k < d.bayCount; k++) {
            int rows = d.layout.get(k);
            if (rows > 1) {
                // Each row divider in bay k is identical, so one part covers all of them with a
                // count of rows-1.
                parts.add(new PartInstance(
                    Part.of("row_divider_" + k, rowDivider(d, k), Grain.NONE, d.t), rows - 1));
            }
        }
        return new Assembly(parts);
    }

    @Override
    public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
        Dimensions d = new Dimensions(params);
        Assembly a = Decals.apply(build(params), DecalMetrics.fill(decals, this, params));
        return Optional.of(Tray3D.assemble(a, d));
    }

    // ---------------------------------------------------------------------------
    // Dividers
    // ---------------------------------------------------------------------------

    /** Cross divider {@code boundary} (1..bayCount-1) between bays boundary-1 and boundary,
     *  full internal width, slotted from the top for the row dividers of both bays. */
    private Polygon crossDivider(Dimensions d, int boundary) {
        // Slot centres along the divider (0 = inner face of the front wall).
        List<Double> slotYs = new ArrayList<>();
        for (double yc : d.rowCenters(boundary - 1)) {
            // Row centres are measured from the tray's outer edge. Taking t off puts them in
            // divider-local coordinates, where 0 is the inner face of the front wall.
            slotYs.add(yc - d.t);
        }
        for (double yc : d.rowCenters(boundary)) {
            slotYs.add(yc - d.t);
        }
        // Slots from the two neighbouring bays can overlap when their row lines fall close
        // together. Merging them stops two openings from overlapping along the same top edge.
        List<SlottedBoard.EdgeFeature> top = mergedSlots(slotYs, d.slotWidth, d.height / 2);
        // Floor tenons at 15% and 85% of the span.
        return SlottedBoard.board(d.internalWidth, d.height, floorTabs(d.internalWidth, d.t, 0.15, 0.85), top);
    }

    /** Row divider for bay {@code k}: spans its bay, reaching a wall thickness past each interior
     *  bay boundary (the outer ends stop at the end walls' faces), with a bottom slot where each
     *  neighbouring cross divider passes and floor tenons at 30% and 70% of its run. */
    private Polygon rowDivider(Dimensions d, int k) {
        double x0 = d.rowLeftEnd(k);
        double len = d.rowRightEnd(k) - x0;
        // Slots where the neighbouring cross dividers pass.
        List<Double> xs = new ArrayList<>();
        if (k > 0) {
            // The slot offsets are measured from this divider's own left end, which sits one
            // thickness before an interior boundary.
            xs.add(d.bayLeft(k) - x0);
        }
        if (k < d.bayCount - 1) {
            xs.add(d.bayRight(k) - x0);
        }
        List<SlottedBoard.EdgeFeature> bottom = new ArrayList<>();
        for (double x : xs) {
            bottom.add(new SlottedBoard.EdgeFeature(x, d.slotWidth, d.height / 2));
        }
        // The tab fractions here must match the 30% and 70% mortises in TrayFloor.rowMortises.
        bottom.addAll(floorTabs(len, d.t, 0.3, 0.7));
        return SlottedBoard.board(len, d.height, bottom, List.of());
    }

    // ---------------------------------------------------------------------------
    // Walls and floor
    // ---------------------------------------------------------------------------

    private Part floor(Dimensions d, Params params) {
        Polygon outline = Sketch.startingAt(0, 0).lineTo(d.length, 0).lineTo(d.length, d.width)
            .lineTo(0, d.width).close();
        Part floor = TrayFloor.mortises(Part.of("floor", outline, Grain.NONE, d.t), d);
        List<MakerMark.Row> table = BottomBranding.sizeTable(
            BottomBranding.sizeCaption(d.length, d.width, d.height),
            BottomBranding.sizeCaption(d.internalLength, d.internalWidth, d.height),
            BoxSupport.capacityLabel(d.internalLength, d.internalWidth, d.height));
        return BottomBranding.apply(floor, d.length, d.width, table, params);
    }

    /** Wall board of length {@code span}, with floor tenons at 20% and 80% of it. */
    private Polygon wall(double span, Dimensions d) {
        // The tab fractions must match wallMortises. For short walls, those are measured from y =
        // t.
        List<SlottedBoard.EdgeFeature> bottom = new ArrayList<>(floorTabs(span, d.t, 0.2, 0.8));
        return SlottedBoard.board(span, d.height, bottom, List.of());
    }

    /** Floor tenons for a board of {@code span}: a pair at span fractions f0/f1, unless those
     *  would sit under 17 mm apart — then one centred tenon. */
    private static List<SlottedBoard.EdgeFeature> floorTabs(double span, double t, double f0, double f1) {
        double c0 = f0 * span;
        double c1 = f1 * span;
        // The threshold works out to 17 mm for a 15 mm tab, so the tabs keep about 2 mm between
        // them. When they would be closer, a single centred tab is used instead.
        if (c1 - c0 < TAB_WIDTH * 17.0 / 15) {
            // A negative depth makes the feature a tenon that sticks out below the edge instead of
            // a slot cut into it.
            return List.of(new SlottedBoard.EdgeFeature(span / 2, TAB_WIDTH, -t));
        }
        return List.of(
            new SlottedBoard.EdgeFeature(c0, TAB_WIDTH, -t),
            new SlottedBoard.EdgeFeature(c1, TAB_WIDTH, -t));
    }

    /** Merges overlapping slot openings along one edge into single runs (one feature each). */
    private static List<SlottedBoard.EdgeFeature> mergedSlots(List<Double> centres, double width, double depth) {
        List<Double> sorted = new ArrayList<>(centres);
        sorted.sort(Double::compare);
        List<SlottedBoard.EdgeFeature> out = new ArrayList<>();
        double a = 0;
        double b = 0;
        boolean open = false;
        for (double c : sorted) {
            double a2 = c - width / 2;
            double b2 = c + width / 2;
            // Sorting lets each new opening merge only with the run that is currently open. The
            // 1e-9 tolerance treats openings that just touch as one run.
            if (!open || a2 > b + 1e-9) {
                if (open) {
                    out.add(new SlottedBoard.EdgeFeature((a + b) / 2, b - a, depth));
                }
                a = a2;
                b = b2;
                open = true;
            } else {
                b = Math.max(b, b2);
            }
        }
        if (open) {
            out.add(new SlottedBoard.EdgeFeature((a + b) / 2, b - a, depth));
        }
        return out;
    }

    /** Sizes resolved from the parameters. */
    static final class Dimensions {
        final double length;
        final double width;
        /** Wall height and divider height. */
        private final double height;
        final double t;
        private final double internalLength;
        /** Internal width, also the length of every cross divider. */
        final double internalWidth;
        private final double slotWidth;
        private final List<Integer> layout;
        final int bayCount;
        /** Bay length along x; boundary i sits at {@code t + i*bayLen}. */
        private final double bayLen;

        Dimensions(Params p) {
            this.length = p.getDouble("L", 450);
            this.width = p.getDouble("W", 250);
            this.height = p.getDouble("H", 60);
            this.t = p.getDouble("T", 5);
            this.internalLength = length - 2 * t;
            this.internalWidth = width - 2 * t;
            this.slotWidth = t + p.getDouble("CLR", 0.2);
            this.layout = p.getIntList("LAYOUT", List.of(2, 2, 2));
            this.bayCount = layout.size();
            // The internal length is split evenly. Example: 440 mm over 3 bays gives 146.7 mm per
            // bay.
            this.bayLen = internalLength / bayCount;
        }

        /** X of boundary {@code i}: 0 and {@code bayCount} are the end walls' inner faces. */
        double bayLeft(int i) {
            return t + i * bayLen;
        }

        private double bayRight(int i) {
            return t + (i + 1) * bayLen;
        }

        /** Ends of a bay-{@code k} row divider — a wall thickness past each interior bay
         *  boundary; the outer ends reach the end walls' faces. */
        double rowLeftEnd(int k) {
            // A non-first row divider starts one thickness before its left boundary, so it passes
            // through the cross divider there.
            return k == 0 ? t : bayLeft(k) - t;
        }

        double rowRightEnd(int k) {
            return k == bayCount - 1 ? length - t : bayRight(k) + t;
        }

        /** Y of each row divider in bay {@code k} (empty when the bay has one row or {@code k}
         *  is out of range): row r sits at {@code t + r*internalWidth/layout[k]}. */
        List<Double> rowCenters(int k) {
            if (k < 0 || k >= bayCount) {
                return List.of();
            }
            int rows = layout.get(k);
            List<Double> out = new ArrayList<>(Math.max(0, rows - 1));
            for (int j = 1; j < rows; j++) {
                // Example: with t 5, internal width 240 and 3 rows, the row lines sit at 85 and
                // 165.
                out.add(t + j * internalWidth / rows);
            }
            return out;
        }
    }
}
