/*
 * Builds a drawer box as a product, both as flat parts for cutting and as a placed 3D version.
 * Each public method resolves a fresh Dimensions from the params. Besides the schema's keys, that
 * resolver reads unlisted keys (thickness, clearance, tool, tab settings) with fallbacks. build
 * makes one tabbed bottom and two each of front_back and side walls mortised for its tabs.
 * assemble3D decorates those parts with decals and hands them to BoxCarcass3D with the outside
 * sizes, thickness and bottom lift.
 */
package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.joinery.Carcass;
import ca.lanrazo.generative.joinery.CutSpec;
import ca.lanrazo.generative.joinery.TabLayout;
import ca.lanrazo.generative.joinery.TabbedBottom;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.generative.product.box.BoxCarcass3D;
import ca.lanrazo.generative.product.box.BoxSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * The drawer BOX --- a tabbed carcass ({@link Carcass#mortisedWall} walls around a tabbed
 * bottom set above the walls' base). The front is {@link Front}'s concern.
 */
public final class Drawer implements Product {

    @Override
    public String id() {
        return "drawer";
    }

    @Override
    public ParamSchema schema() {
        final String G = "Drawer";
        // Only W, D, H and FINGER_PITCH are exposed; their first numbers 400, 300, 100 and 18
        // match the fallbacks Dimensions uses when a key is absent.
        return ProductSupport.schema(List.of(
                new NumberParam("W", G, "External width (mm)", "outside width", 400, 60, 3000),
                new NumberParam("D", G, "External depth (mm)", "outside depth", 300, 60, 3000),
                new NumberParam(
                        "H", G, "External height (mm)", "outside height", 100, 30, 1000),
                new NumberParam(
                        "FINGER_PITCH",
                        G,
                        "Finger pitch (mm)",
                        "target corner-finger spacing up the height",
                        18,
                        8,
                        120)));
    }

    @Override
    public void validate(Params params) {
        // Rejects sizes whose inside dimensions are not positive; W = 60 with T = 5 leaves 50
        // inside, and H must exceed botZ + t.
        Dimensions d = new Dimensions(params);
        BoxSupport.requireInteriorPositive(
                "drawer",
                "inside size",
                d.t,
                d.internalWidth,
                d.internalDepth,
                d.internalHeight);
    }

    @Override
    public List<Readout> readouts(Params params) {
        Dimensions d = new Dimensions(params);
        return BoxSupport.outsideInside(
                d.width, d.depth, d.height,
                d.internalWidth, d.internalDepth, d.internalHeight);
    }

    /** The bottom, a front/back pair and a side pair, the walls mortised for the bottom's tabs. */
    @Override
    public Assembly build(Params params) {
        Dimensions d = new Dimensions(params);
        // The bottom and both wall kinds are all cut through this one Carcass, so their joints
        // share one cut spec and finger count.
        Carcass carcass = new Carcass(d.height, d.spec, d.fingerCount, Grain.NONE);
        double band = d.botZ + d.t / 2.0; // centre line of the bottom panel's thickness
        // Each slot is the tab width plus the spec's mating clearance, so a tab enters with that
        // play.
        double slotWidth = d.tabW + d.spec.matingClearance();
        List<PartInstance> parts = new ArrayList<>();
        // The second PartInstance argument is the count: one bottom, and two of each wall kind.
        parts.add(new PartInstance(bottom(carcass, d), 1));
        // front_back walls span the outside width and sides the outside depth. Both get slots at
        // the same band height, spread with the same inset and count the bottom uses for its tabs
        // on that axis.
        parts.add(
                new PartInstance(
                        carcass.mortisedWall(
                                "front_back",
                                d.width,
                                true,
                                UnaryOperator.identity(),
                                TabLayout.insetSpread(d.insetX, d.width, d.nx),
                                band,
                                slotWidth,
                                d.slotThickness),
                        2));
        parts.add(
                new PartInstance(
                        carcass.mortisedWall(
                                "side",
                                d.depth,
                                false,
                                UnaryOperator.identity(),
                                TabLayout.insetSpread(d.insetY, d.depth, d.ny),
                                band,
                                slotWidth,
                                d.slotThickness),
                        2));
        return new Assembly(parts);
    }

    /**
     * The assembled box: the decorated parts placed by {@link BoxCarcass3D}, the bottom raised
     * by {@code botZ}.
     */
    @Override
    public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
        Dimensions d = new Dimensions(params);
        // Runs build again and applies the decals before placement, so the placed parts carry
        // them.
        Assembly decorated = Decals.apply(build(params), DecalMetrics.fill(decals, this, params));
        // Walls and bottom are looked up by name; null fills BoxCarcass3D's fourth part slot, and
        // botZ sets the bottom lift.
        return Optional.of(
                new SpatialAssembly(
                        BoxCarcass3D.place(
                                named(decorated, "front_back"), named(decorated, "side"),
                                named(decorated, "bottom"), null,
                                d.width, d.depth, d.t, d.botZ, d.height)));
    }

    /**
     * Returns the first instance with that name; a missing name throws NoSuchElementException from
     * orElseThrow.
     */
    private static Part named(Assembly assembly, String name) {
        return assembly.parts().stream()
                .filter(p -> name.equals(p.part().name()))
                .findFirst()
                .orElseThrow()
                .part();
    }

    // ---- operations -------------------------------------------------------

    private Part bottom(Carcass carcass, Dimensions d) {
        double prot = d.spec.protrusion();
        // The bottom's tab positions come from shiftedSpread with t added, while the walls use
        // insetSpread over the outside span. Both use the same inset and count, and the bottom's
        // edges are the inside size.
        List<Double> xs = TabLayout.shiftedSpread(d.insetX, d.width, d.nx, d.t);
        List<Double> ys = TabLayout.shiftedSpread(d.insetY, d.depth, d.ny, d.t);
        List<TabbedBottom.Edge> edges =
                TabbedBottom.rectEdges(d.internalWidth, d.internalDepth, xs, ys, prot);
        // captureBottom takes the tab width and the rtab value, with no transform.
        return carcass.captureBottom("bottom", edges, d.tabW, d.rtab, UnaryOperator.identity());
    }

    /** The drawer's dimensions, resolved once from its parameters. */
    private static final class Dimensions {
        private final double width, depth, height;
        private final double t, clr;
        private final double internalWidth, internalDepth, internalHeight, botZ;
        private final CutSpec spec;
        private final double tabW, rtab, slotThickness, insetX, insetY;
        private final int nx, ny, fingerCount;

        /**
         * Fields are computed in dependency order: spec before the slot sizes, tabW before the
         * insets, and insets before the tab counts.
         */
        Dimensions(Params p) {
            width = p.getDouble("W", 400);
            depth = p.getDouble("D", 300);
            height = p.getDouble("H", 100);
            t = p.getDouble("T", 5); // stock thickness
            clr = p.getDouble("CLR", 0.2);
            // Tab recess clamped to [0, t/2].
            double recess =
                    Math.max(0, Math.min(p.getDouble("TAB_RECESS", 1.0), t / 2.0));
            // Only the exact string "yes" turns snug joints on.
            boolean snug = "yes".equals(p.getString("SNUG", "no"));
            // TOOL is halved for the router radius (3.175 gives 1.5875), while slotThickness below
            // takes it whole.
            double cutterRadius = p.getDouble("TOOL", 3.175) / 2.0;
            spec =
                    CutSpec.router(t, cutterRadius, clr)
                            .withTabRecess(recess)
                            .withSnugJoints(snug);
            // The mating clearance that sizes the wall slots.
            double ec = spec.matingClearance();
            // Inside sizes.
            internalWidth = width - 2.0 * t;
            internalDepth = depth - 2.0 * t;
            botZ = BoxSupport.bottomRecess(height);
            // The inside height excludes the recess below the bottom and the bottom's thickness: H
            // = 100 and t = 5 gives 95 − botZ.
            internalHeight = height - botZ - t;
            tabW = BoxSupport.bottomTabWidth(t, width, depth);
            rtab = p.getDouble("RTAB", 2.0);
            slotThickness = BoxSupport.slotThickness(t, ec, p.getDouble("TOOL", 3.175));
            // Both insets start from a fallback of 45 and pass through cornerSafeTabInset with the
            // tab width and t.
            insetX = BoxSupport.cornerSafeTabInset(p.getDouble("WTAB_INSET", 45), tabW, t);
            insetY = BoxSupport.cornerSafeTabInset(p.getDouble("DTAB_INSET", 45), tabW, t);
            double tabSpacing = p.getDouble("TAB_SPACING", 150);
            // Tab counts come from the span between the insets at TAB_SPACING (default 150), then
            // pass through cornerSafeTabCount; W = 400 with inset 45 gives a span of 310.
            nx = BoxSupport.cornerSafeTabCount(
                    TabLayout.countForSpan(width - 2 * insetX, tabSpacing, 2), width, insetX, tabW);
            ny = BoxSupport.cornerSafeTabCount(
                    TabLayout.countForSpan(depth - 2 * insetY, tabSpacing, 2), depth, insetY, tabW);
            // One finger per pitch of height, rounded and never under 3: H = 100 with pitch 18
            // gives round(5.56) = 6, and H = 30 gives 2, raised to 3.
            fingerCount = (int) Math.max(3, Math.round(height / p.getDouble("FINGER_PITCH", 18)));
        }
    }
}
