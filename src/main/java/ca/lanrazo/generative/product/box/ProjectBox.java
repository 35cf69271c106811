package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.geometry.Crown;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.joinery.Carcass;
import ca.lanrazo.generative.joinery.CutSpec;
import ca.lanrazo.generative.joinery.TabLayout;
import ca.lanrazo.generative.joinery.TabbedBottom;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.mark.MakerMark;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.generative.product.SizePreset;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Project box — an open-top carcass built from separate parts: two long walls, two end
 * walls with a stacking crown and an optional handle, and a tabbed bottom joined to the
 * walls by mortise-and-tab. The LID param adds lid slots to the long walls and, for a
 * full cover, a cover part.
 *
 * <p>{@link #build} returns the cut list: the bottom, two long walls, two end walls and,
 * when LID is "full", the cover.
 */
public final class ProjectBox implements Product {

    @Override
    public String id() {
        return "project_box";
    }

    @Override
    public String title() {
        return "Project Box";
    }

    @Override
    public ParamSchema schema() {
        String box = "Box";
        List<ParamSpec> ps = new ArrayList<>(BoxSupport.envelopeParams());
        ps.add(new ChoiceParam("LID", box, "Lid", "lid style",
            List.of("none", "slots", "full"),
            List.of("None", "Cover slots", "Full cover"),
            "none"));
        ps.addAll(ProductSupport.identityParams());
        ps.addAll(BoxSupport.brandingFlags());
        return new ParamSchema(ps);
    }

    @Override
    public List<SizePreset> sizePresets() {
        return StandardBoxSizes.presets();
    }

    @Override
    public void validate(Params p) {
        var d = new Dimensions(p);
        // Rejects a wall thickness that leaves no positive inside length, width or height.
        BoxSupport.requireInteriorPositive("box", "internal size", d.t, d.internalLength, d.internalWidth, d.internalHeight);
        // The end wall must be wide enough for the crown indent and, when present, the handle
        // beside it.
        BoxSupport.requireWidthForCrownHandle(d.width, d.sw, d.handleW, d.handle, d.cr);
    }

    @Override
    public List<Readout> readouts(Params p) {
        var d = new Dimensions(p);
        return BoxSupport.outsideInside(d.length, d.width, d.height,
            d.internalLength, d.internalWidth, d.internalHeight);
    }

    /**
     * 3D placement of the built parts with the decals applied ({@link BoxCarcass3D}); the
     * cover is included only when LID is "full".
     */
    @Override
    public Optional<SpatialAssembly> assemble3D(ca.lanrazo.generative.param.Params p,
                                                List<Decal> decals) {
        var d = new Dimensions(p);
        Assembly a = Decals.apply(build(p), DecalMetrics.fill(decals, this, p));
        // Without a full lid there is no cover part, so named would throw; the lid is therefore
        // looked up only for "full".
        Part lid = "full".equals(d.lidMode) ? named(a, "cover") : null;
        return Optional.of(new SpatialAssembly(BoxCarcass3D.place(
            named(a, "long_wall"), named(a, "end_wall"), named(a, "bottom"), lid,
            d.length, d.width, d.t, d.botZ, d.height)));
    }

    private static Part named(Assembly a, String name) {
        return a.parts().stream()
            .filter(pi -> name.equals(pi.part().name()))
            .findFirst().orElseThrow()
            .part();
    }

    @Override
    public Assembly build(ca.lanrazo.generative.param.Params p) {
        var d = new Dimensions(p);
        Carcass carcass = new Carcass(d.height, d.spec, d.fingerCount, Grain.NONE);
        // Slots are cut wider than the tabs by the mating clearance so the bottom can be fitted.
        double slotWidth = d.tabW + d.spec.matingClearance();

        // Height of the bottom's slot band on the walls.
        double band = d.botZ + d.t / 2.0;
        List<PartInstance> parts = new ArrayList<>();
        parts.add(new PartInstance(bottom(carcass, d, p), 1));
        // Long walls are left unchanged when there is no lid; both "slots" and "full" cut lid
        // slots.
        UnaryOperator<Polygon> lidGraft = "none".equals(d.lidMode)
            ? UnaryOperator.identity()
            : side -> addLidSlots(side, d.length, d);
        parts.add(new PartInstance(carcass.mortisedWall("long_wall", d.length, true,
            lidGraft, TabLayout.insetSpread(d.ltabInset, d.length, d.ntabL), band, slotWidth, d.slotThickness), 2));
        Part endWall = carcass.mortisedWall("end_wall", d.width, false,
            side -> addCrown(side, d.width, d), d.endTabCenters, band, slotWidth, d.slotThickness);
        if (d.handle) {
            // The handle is cut before the face flip, so it is positioned in unflipped wall
            // coordinates.
            endWall = Handle.cutInto(endWall, d.width / 2.0, d.height, d.width);
        }
        // The end wall's face is flipped about its centre line.
        parts.add(new PartInstance(Geometry.flipFace(endWall, d.width / 2.0), 2));
        if ("full".equals(d.lidMode)) {
            parts.add(new PartInstance(
                Lid.cover(d.length - 2.0 * d.t, d.width - 2.0 * d.t, d.t,
                    d.lidSlotW, d.t, d.rtab, Grain.NONE), 1));
        }
        return new Assembly(parts);
    }

    /**
     * The stacking crown on the end wall: a centred arc of width SW indented into the bottom
     * edge and a matching raised arc on the top edge, so stacked boxes nest.
     */
    private static Polygon addCrown(Polygon fingered, double span, Dimensions d) {
        double uc = span / 2, hw = d.sw / 2;
        // Only the second value from indentFor is used as the indent depth; the indent is sized
        // with STACK_FIT, while the raised crown uses SD alone.
        double idep = Crown.indentFor(hw, d.sd, d.stackFit)[1];
        double h = d.height;

        double eps = 1e-6;
        List<Point> verts = fingered.vertices();
        int n = verts.size();
        List<Point> outV = new ArrayList<>();
        List<EdgeArc> outE = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point p = verts.get(i);
            Point q = verts.get((i + 1) % n);
            outV.add(p);
            // Only a bottom edge that fully spans the indent, running left to right, is split; if
            // fingers cross that range the indent is not cut.
            if (Math.abs(p.y()) < eps && Math.abs(q.y()) < eps
                && p.x() < uc - hw && q.x() > uc + hw) {
                outE.add(null);
                outV.add(new Point(uc - hw, 0));               // left end of the indent
                // The indent arc and the crown arc use opposite direction flags because the bottom
                // edge runs left to right and the top edge runs right to left.
                outE.add(new EdgeArc(Crown.center(uc, 0, hw, idep), true));
                outV.add(new Point(uc + hw, 0));               // right end of the indent
                outE.add(null);
            } else if (Math.abs(p.y() - h) < eps && Math.abs(q.y() - h) < eps
                && p.x() > uc + hw && q.x() < uc - hw) {
                outE.add(null);
                outV.add(new Point(uc + hw, h));               // right end of the crown
                outE.add(new EdgeArc(Crown.center(uc, h, hw, d.sd), false));
                outV.add(new Point(uc - hw, h));               // left end of the crown
                outE.add(null);
            } else {
                // Other edges keep their original arcs.
                outE.add(fingered.edgeArc(i));
            }
        }
        return new Polygon(outV, outE);
    }

    /**
     * The lid slots: two notches LID_SLOT_W wide and t deep cut into the long wall's top
     * edge, each starting 2t in from its end.
     */
    private static Polygon addLidSlots(Polygon fingered, double span, Dimensions d) {
        double h = d.height, hw = d.lidSlotW / 2, floor = h - d.t;
        // Slot centres sit at 2t + hw from each end; with t = 5 and a 10 mm slot on a 300 mm wall
        // they fall at 15 and 285.
        double cl = 2 * d.t + hw, cr = span - 2 * d.t - hw;
        double eps = 1e-6;

        List<Point> verts = fingered.vertices();
        int n = verts.size();
        List<Point> outV = new ArrayList<>();
        List<EdgeArc> outE = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point p = verts.get(i);
            Point q = verts.get((i + 1) % n);
            outV.add(p);
            if (Math.abs(p.y() - h) < eps && Math.abs(q.y() - h) < eps
                && p.x() > cr + hw && q.x() < cl - hw) {
                // The top edge runs right to left: right slot first, then the left one.
                notch(outV, outE, cr, hw, h, floor);
                notch(outV, outE, cl, hw, h, floor);
                // This null is the arc of the remaining top edge from the left slot to the next
                // vertex.
                outE.add(null);
            } else {
                // Other edges keep their original arcs.
                outE.add(fingered.edgeArc(i));
            }
        }
        return new Polygon(outV, outE);
    }

    /** One rectangular notch over [cx−hw, cx+hw] from the top edge down to floor, walked
     *  right to left. */
    private static void notch(List<Point> verts, List<EdgeArc> edges,
                              double cx, double hw, double h, double floor) {
        // The points run right edge down, across the floor and up the left edge, so the outline
        // keeps the winding of the top edge.
        edges.add(null); verts.add(new Point(cx + hw, h));
        edges.add(null); verts.add(new Point(cx + hw, floor));
        edges.add(null); verts.add(new Point(cx - hw, floor));
        edges.add(null); verts.add(new Point(cx - hw, h));
    }

    /**
     * The tabbed bottom: tabs on each edge at the matching wall slot centres, with the size
     * table and bottom branding applied.
     */
    private Part bottom(Carcass carcass, Dimensions d, ca.lanrazo.generative.param.Params p) {
        double bx = d.length - 2 * d.t;
        double by = d.width - 2 * d.t;
        double prot = d.spec.protrusion();
        List<Double> xs = TabLayout.shiftedSpread(d.ltabInset, d.length, d.ntabL, d.t);
        // End wall tab centres are in wall coordinates; shifting by t puts them in bottom
        // coordinates, since the bottom starts inside the walls.
        List<Double> ys = d.endTabCenters.stream().map(c -> c - d.t).toList();
        List<TabbedBottom.Edge> edges = TabbedBottom.rectEdges(bx, by, xs, ys, prot);

        // Outside size, inside size and capacity.
        List<MakerMark.Row> table = BottomBranding.sizeTable(
            BottomBranding.sizeCaption(d.length, d.width, d.height),
            BottomBranding.sizeCaption(d.internalLength, d.internalWidth, d.internalHeight),
            BoxSupport.capacityLabel(d.internalLength, d.internalWidth, d.internalHeight));

        UnaryOperator<Part> branding = part ->
            BottomBranding.apply(part, bx, by, table, p);
        return carcass.captureBottom("bottom", edges, d.tabW, d.rtab, branding);
    }

    /**
     * The params, defaults and derived dimensions shared by build, validate, readouts and
     * the 3D placement.
     */
    private static final class Dimensions {
        private final double length, width, height, t, clr;
        private final double internalLength, internalWidth, internalHeight;
        private final double cr, botZ, tabW, rtab, slotThickness, btabInset, ltabInset;
        private final int ntabL, ntabW, fingerCount;
        private final List<Double> endTabCenters;
        private final boolean handle;
        private final double handleW, sw, sd, stackFit;
        private final String lidMode;
        private final double lidSlotW;
        private final CutSpec spec;

        Dimensions(ca.lanrazo.generative.param.Params p) {
            length = p.getDouble("L", 300);
            width = p.getDouble("W", 200);
            height = p.getDouble("H", 100);
            t = p.getDouble("T", 5);
            clr = p.getDouble("CLR", 0.2);
            double tool = p.getDouble("TOOL", 3.175);
            // Tab recess clamped to [0, t/2].
            double recess = Math.max(0.0, Math.min(p.getDouble("TAB_RECESS", 1.0), t / 2.0));
            boolean snug = "yes".equals(p.getString("SNUG", "no"));
            spec = CutSpec.router(t, tool / 2, clr).withTabRecess(recess).withSnugJoints(snug);

            double ec = spec.matingClearance();
            internalLength = length - 2 * t;
            internalWidth = width - 2 * t;
            // For a 200 x 100 box this is 100 / 12, about 8.3 mm.
            cr = Math.min(width, height) / 12.0;
            sw = p.getDouble("SW", 80);
            stackFit = p.getDouble("STACK_FIT", 0.4);
            slotThickness = BoxSupport.slotThickness(t, ec, tool);
            botZ = BoxSupport.webBottomZ(t, slotThickness, tool);
            // The inside height is measured from the top of the bottom panel, which sits at botZ
            // with thickness t.
            internalHeight = height - botZ - t;
            sd = BoxSupport.stackCrownHeight(botZ, t);
            rtab = p.getDouble("RTAB", 2);
            double fullTabW = BoxSupport.bottomTabWidth(t, length, width);
            btabInset = BoxSupport.cornerSafeTabInset(p.getDouble("BTAB_INSET", 45), fullTabW, t);
            ltabInset = BoxSupport.cornerSafeTabInset(p.getDouble("LTAB_INSET", 75), fullTabW, t);
            // End tabs must fit beside the crown indent; when they fit, their width caps the
            // tab width of the whole bottom, otherwise the end edges get no tabs.
            double indentHalf = sw / 2.0;
            double endMargin = 1.0 * tool;
            double endMax = BoxSupport.endTabMaxWidth(width, btabInset, indentHalf, clr, endMargin);
            // End tabs narrower than the tool cannot be cut, so the end edges then get no tabs.
            boolean hasEndTabs = endMax >= tool;
            tabW = hasEndTabs ? Math.min(fullTabW, endMax) : fullTabW;
            // A pitch of twice the tab width keeps the gap between tabs at least one tab wide.
            double pitch = 2 * tabW;
            ntabL = BoxSupport.cornerSafeTabCount(
                TabLayout.countForSpan(length - 2 * ltabInset, pitch, 3), length, ltabInset, tabW);
            ntabW = BoxSupport.cornerSafeTabCount(
                TabLayout.countForSpan(width - 2 * btabInset, pitch, 2), width, btabInset, tabW);
            endTabCenters = hasEndTabs
                ? BoxSupport.centersClearOfIndent(
                    TabLayout.insetSpread(btabInset, width, ntabW), width, indentHalf, tabW, clr, endMargin)
                : List.of();
            // Finger count from the finger pitch, at least 3.
            fingerCount = (int) Math.max(3, Math.round(height / p.getDouble("FINGER_PITCH", 18)));
            handle = "yes".equals(p.getString("HANDLE", "yes"));
            handleW = ca.lanrazo.generative.product.box.Handle.width(width);
            lidMode = p.getString("LID", "none");
            lidSlotW = p.getDouble("LID_SLOT_W", 10);
        }
    }

}
