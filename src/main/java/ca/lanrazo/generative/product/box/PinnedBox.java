/*
 * Turns the box parameters into flat cut parts and a 3D placement of them. Each public entry point
 * builds a fresh Dimensions from the Params, so validate, readouts, build and assemble3D all work
 * from the same derived sizes. build grows hooked tenons on the long-wall ends and hooked tabs on
 * the bottom edges. It cuts matching slots and pockets into the walls, sizes one shared hook pin
 * and adds a cover for the "full" lid. assemble3D runs build, applies decals, looks the parts up
 * by name and places them, so the part names used in build must match the lookups there.
 */
package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.geometry.Crown;
import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.joinery.Edge;
import ca.lanrazo.generative.joinery.HookPin;
import ca.lanrazo.generative.joinery.HookSpec;
import ca.lanrazo.generative.joinery.HookedTenon;
import ca.lanrazo.generative.joinery.TabLayout;
import ca.lanrazo.generative.joinery.TenonBand;
import ca.lanrazo.generative.joinery.WedgedTenon;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.generative.product.SizePreset;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Box whose walls join at the corners with hooked tenons and whose bottom is held by tabs in the wall
 * slots, all retained by hook pins. Optionally carries a lid.
 */
public final class PinnedBox implements Product {

    @Override
    public String id() {
        return "pinned_box";
    }

    @Override
    public String title() {
        return "Pinned Project Box";
    }

    @Override
    public ParamSchema schema() {
        String box = "Box";
        // Copied into an ArrayList because List.of is immutable and the shared identity and
        // branding parameters are appended below.
        var specs = new ArrayList<>(List.<ParamSpec>of(
                new NumberParam("L", box, "External length (mm)", "external length", 450, 50, 3000),
                new NumberParam("W", box, "External width (mm)", "external width", 250, 50, 3000),
                new NumberParam("H", box, "External height (mm)", "external height", 120, 30, 1000),
                new ChoiceParam("HANDLE", box, "Handle", "cut a handle hole in the end walls",
                        List.of("yes", "no"), List.of("Handle", "No handle"), "yes"),
                new ChoiceParam("LID", box, "Lid", "lid style",
                        List.of("none", "slots", "full"), List.of("None", "Cover slots", "Full cover"), "none"),
                new NumberParam("HOOK_ANGLE", "Joinery", "Hook angle (deg)",
                        "corner ramp + pin scissor angle — shallower self-locks harder but is taller", 5, 3, 15)));
        specs.addAll(ProductSupport.identityParams());
        specs.addAll(BoxSupport.brandingFlags());
        return new ParamSchema(specs);
    }

    @Override
    public List<SizePreset> sizePresets() {
        return StandardBoxSizes.presets();
    }

    @Override
    public void validate(Params params) {
        var d = new Dimensions(params);
        BoxSupport.requireInteriorPositive("box", "internal size", d.t, d.internalLength, d.internalWidth,
                d.internalHeight);
        BoxSupport.requireWidthForCrownHandle(d.width, d.sw, d.handleW, d.handle, d.cr);
        // The handle's lower edge (height minus the rim gap minus the handle height) must stay
        // above the top face of the bottom panel, at botZ + t.
        if (d.handle && d.height - d.handleTop - d.handleH < d.botZ + d.t) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "H (%.0f mm) is too short for the %.0f mm handle; make it taller or turn the handle off",
                    d.height, d.handleH));
        }
        // With any lid the wall top is notched one thickness down; the top tenon must stay below it.
        if (!"none".equals(d.lidMode)) {
            // The last entry is the top tenon, because Dimensions lists the middle tenon before
            // it.
            var topTenon = d.tenons.get(d.tenons.size() - 1);
            // With the defaults (T 5, H 120, W 250) the top tenon is centred at 105 and 10 tall,
            // so its upper edge is 110. That is below the notch floor at 115, so the check passes.
            if (topTenon[0] + topTenon[1] / 2.0 > d.height - d.t) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "H (%.0f mm) is too short for a %.0f mm-thick lidded box; the top corner tenon "
                                + "collides with the cover-receiver notch — make it taller, thinner, or drop the lid",
                        d.height, d.t));
            }
        }
    }

    @Override
    public List<Readout> readouts(Params params) {
        var d = new Dimensions(params);
        return BoxSupport.outsideInside(d.length, d.width, d.height, d.internalLength, d.internalWidth,
                d.internalHeight);
    }

    /** Places the carcass parts, the optional cover and every hook pin, with decals applied to the parts. */
    @Override
    public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
        var d = new Dimensions(params);
        // The decals are filled in against this product and these params before they are applied
        // to the built parts, so every placed part carries its decals.
        var base = DecalMetrics.fill(decals, this, params);
        var assembly = Decals.apply(build(params), base);
        // Only the "full" lid builds a cover part. For "slots" a null cover is passed, because
        // named would throw when no part has the requested name.
        var cover = "full".equals(d.lidMode) ? named(assembly, "cover") : null;
        var placed = new ArrayList<PlacedPart>(BoxCarcass3D.place(
                named(assembly, "long_wall"), named(assembly, "end_wall"), named(assembly, "bottom"),
                cover, d.length, d.width, d.t, d.botZ, d.height));
        // One pin part serves every pin role; only the frames differ.
        var pin = named(assembly, "hook_pin");
        placeCornerPins(placed, pin, d);
        placeBottomPins(placed, pin, d);
        return Optional.of(new SpatialAssembly(placed));
    }

    /** The four corner pins, centred on the long walls' mid-planes and set below the top tenon. */
    private static void placeCornerPins(List<PlacedPart> placed, Part pin, Dimensions d) {
        // Centre of the top tenon; the pin origin is set three quarters of a pin height below it.
        // With t 5 the pin is 25 tall, so z0 = 105 − 18.75 = 86.25.
        double zTop = d.tenons.get(d.tenons.size() - 1)[0];
        double z0 = zTop - 0.75 * d.pinHeight;
        double half = d.pinWidth / 2.0;
        // pinWidth is 3t, so with t 5 the front pin starts at 2.5 − 7.5 = −5 and its centre lands
        // on the wall mid-plane y = t/2.
        double frontY = d.t / 2.0 - half;
        double backY = d.width - d.t / 2.0 - half;
        // The pin is cut from stock of thickness t, so these pins occupy x from −t to 0 on the
        // left and from length to length + t on the right.
        placed.add(pinAt("pin_fl", pin, -d.t, frontY, z0));
        placed.add(pinAt("pin_bl", pin, -d.t, backY, z0));
        placed.add(pinAt("pin_fr", pin, d.length, frontY, z0));
        placed.add(pinAt("pin_br", pin, d.length, backY, z0));
    }

    /** A corner pin: build X along +y, driven along +z, normal +x. */
    private static PlacedPart pinAt(String role, Part pin, double x, double y, double z) {
        return new PlacedPart(role, pin,
                new ca.lanrazo.generative.assembly.Frame(vec(x, y, z), vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0)));
    }

    /**
     * Bottom pins: one on each long edge at the middle tab, plus a centred pin per end-edge tab on
     * both end walls.
     */
    private static void placeBottomPins(List<PlacedPart> placed, Part pin, Dimensions d) {
        double t = d.t;
        // bx and by are the bottom panel's size; the panel sits one thickness in from the outside
        // on each side, hence the added t in the positions below.
        double bx = d.length - 2 * t;
        double by = d.width - 2 * t;
        // The pin's width runs along z here, so subtracting half of it centres the pin on the
        // bottom's mid-plane at botZ + t/2.
        double z0 = d.botZ + t / 2.0 - d.pinWidth / 2.0;
        double back = 0.75 * d.pinHeight;
        // Same calls and arguments as in bottom(), so each pin lands on the tab actually grown
        // there.
        var xs = TabLayout.shiftedSpread(d.ltabInset, d.length, d.ntabL, t);
        var ys = TabLayout.shiftedSpread(d.btabInset, d.width, d.ntabW, t);
        // Uses the same size/2 index as bottomEdgeHook, so the pin goes on the one hooked
        // long-edge tab; tabCount keeps the long-edge count odd where it can, making this the true
        // centre tab.
        int mid = xs.size() / 2;
        placed.add(bottomPin("pin_bf", pin, t + xs.get(mid) - back, -t, z0, vec(1, 0, 0), vec(0, 1, 0)));
        // Bottom edge 2 runs from (bx, by) back to (0, by), so a tab at fraction position p sits
        // at x = bx − p. The drive direction is reversed, which is why back is added rather than
        // subtracted.
        placed.add(bottomPin("pin_bb", pin, t + bx - xs.get(mid) + back, d.width + t, z0, vec(-1, 0, 0), vec(0, -1, 0)));

        // Pins on tabs past the middle of the end edge are driven the opposite way.
        double zc = d.botZ + t / 2.0;
        for (int i = 0; i < ys.size(); i++) {
            double pos = ys.get(i);
            // With by 240, a tab at 180 gives s = −1 and a tab at 60 gives s = 1, so the two
            // halves of the edge are driven towards opposite ends.
            double s = pos > by / 2.0 ? -1.0 : 1.0;
            // Bottom edge 3 runs from (0, by) down to (0, 0), so its tab positions are mirrored as
            // by − pos. Edge 1 runs upward, so the right wall uses pos directly.
            placed.add(centredPin("pin_bl" + i, pin, d, 0.0, t + by - pos, zc, vec(0, -s, 0), vec(-1, 0, 0)));
            placed.add(centredPin("pin_br" + i, pin, d, d.length, t + pos, zc, vec(0, s, 0), vec(1, 0, 0)));
        }
    }

    private static PlacedPart bottomPin(String role, Part pin, double x, double y, double z,
            Vec3 alongFinger, Vec3 insideOut) {
        return new PlacedPart(role, pin,
                new ca.lanrazo.generative.assembly.Frame(vec(x, y, z), vec(0, 0, 1), alongFinger, insideOut));
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** A pin whose centre lands on the given point; the frame origin is moved back to the pin's corner. */
    private static PlacedPart centredPin(String role, Part pin, Dimensions d, double cx, double cy, double cz,
            Vec3 across, Vec3 inside) {
        // The third frame axis comes from across × inside. For the right wall with s = 1, (0,1,0)
        // × (1,0,0) gives (0,0,−1).
        Vec3 out = cross(across, inside);
        double hw = d.pinWidth / 2.0;
        double hh = d.pinHeight / 2.0;
        // Steps from the centre back by half the width along out and half the height along across.
        // With t 5 and the right-wall case this gives (cx, cy − 12.5, cz + 7.5).
        Vec3 corner = vec(cx - hw * out.x() - hh * across.x(),
                cy - hw * out.y() - hh * across.y(), cz - hw * out.z() - hh * across.z());
        return new PlacedPart(role, pin,
                new ca.lanrazo.generative.assembly.Frame(corner, out, across, inside));
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        // Standard right-handed cross product.
        return vec(a.y() * b.z() - a.z() * b.y(),
                a.z() * b.x() - a.x() * b.z(),
                a.x() * b.y() - a.y() * b.x());
    }

    private static Part named(Assembly assembly, String name) {
        // Returns the first part with that name, and throws NoSuchElementException if none
        // matches.
        return assembly.parts().stream().filter(p -> name.equals(p.part().name())).findFirst().orElseThrow().part();
    }

    @Override
    public Assembly build(Params params) {
        var d = new Dimensions(params);
        var parts = new ArrayList<PartInstance>();

        // The second argument is how many identical copies of each part are cut.
        parts.add(new PartInstance(bottom(d, params), 1));
        parts.add(new PartInstance(longWall(d), 2));
        parts.add(new PartInstance(endWall(d), 2));
        parts.add(new PartInstance(hookPin(d), d.hookPinCount));   // 4 corner, 2 long-edge, 2 per end-edge tab
        if ("full".equals(d.lidMode)) {
            parts.add(new PartInstance(cover(d), 1));
        }
        return new Assembly(parts);
    }

    private Part longWall(Dimensions d) {
        var body = longWallBody(d);
        // Band centres become fractions of body.vTop, the height of the end edges the tenons grow
        // on. With no lid and H 120, the top tenon is at 105/120 = 0.875.
        List<TenonBand> rightBands = d.tenons.stream()
                .map(t -> new TenonBand(t[0] / body.vTop(), t[1]))
                .sorted(java.util.Comparator.comparingDouble(TenonBand::centerFraction)).toList();
        // The closing edge runs from the top of the left end down to (xl, 0), so its fractions are
        // measured from the top as 1 − f. The top tenon therefore becomes 0.125.
        List<TenonBand> leftBands = d.tenons.stream()
                .map(t -> new TenonBand(1.0 - t[0] / body.vTop(), t[1]))
                .sorted(java.util.Comparator.comparingDouble(TenonBand::centerFraction)).toList();
        // Index of the closing edge, from the last vertex back to (xl, 0).
        int closing = body.outline().size() - 1;
        // Only the top tenon on each end is hooked.
        var outline = HookedTenon.growEdges(body.outline(),
                List.of(
                        new HookedTenon.EdgeHook(closing, leftBands, List.of(0), d.hookSpec, false),
                        new HookedTenon.EdgeHook(1, rightBands, List.of(rightBands.size() - 1),
                                d.hookSpec, true)));
        var wall = Part.of("long_wall", outline, Grain.NONE, d.t);
        // The slots run along the length at the same inset spread as the bottom's long-edge tabs,
        // widened by the clearance and centred on the bottom's mid-plane.
        return BoxSupport.bottomTabSlots(wall, TabLayout.insetSpread(d.ltabInset, d.length, d.ntabL),
                d.botZ + d.t / 2.0, d.tabW + d.clr, d.slotThickness);
    }

    /**
     * The long wall's outline before tenons, and the height the tenon bands are measured against. With
     * a lid, both ends are lowered by one thickness over {@code lidSlotW}.
     */
    private LongWallBody longWallBody(Dimensions d) {
        double xl = d.t;
        double xr = d.length - d.t;
        double h = d.height;
        if ("none".equals(d.lidMode)) {
            return new LongWallBody(Sketch.startingAt(xl, 0).lineTo(xr, 0).lineTo(xr, h).lineTo(xl, h).close(), h);
        } else {
            double lw = d.lidSlotW;
            var p = Sketch.startingAt(xl, 0).lineTo(xr, 0)
                    .lineTo(xr, h - d.t).lineTo(xr - lw, h - d.t)
                    .lineTo(xr - lw, h).lineTo(xl + lw, h)
                    .lineTo(xl + lw, h - d.t)
                    .lineTo(xl, h - d.t).close();
            // vTop is h − t here because the end edges, where the tenons grow, stop at the notch
            // floor.
            return new LongWallBody(p, h - d.t);
        }
    }

    private record LongWallBody(Polygon outline, double vTop) {
    }

    private Part endWall(Dimensions d) {
        double w = d.width;
        double h = d.height;
        double uc = w / 2.0;
        double hw = d.sw / 2.0;
        // The second element of the returned array is used as the depth of the bottom crown
        // indent.
        double idep = Crown.indentFor(hw, d.sd, d.stackFit)[1];
        double cr = d.cr;
        // Rounded corners; a crown indent in the bottom edge and a crown arc on the top edge.
        var verts = new ArrayList<Point>();
        var edges = new ArrayList<EdgeArc>();
        // Vertices go anticlockwise from (cr, 0); each arc describes the edge leaving the vertex
        // on the same line. With the defaults cr = min(250, 120)/12 = 10.
        add(verts, edges, cr, 0, null);
        add(verts, edges, uc - hw, 0, new EdgeArc(Crown.center(uc, 0, hw, idep), true));
        add(verts, edges, uc + hw, 0, null);
        add(verts, edges, w - cr, 0, new EdgeArc(new Point(w - cr, cr), false));
        add(verts, edges, w, cr, null);
        add(verts, edges, w, h - cr, new EdgeArc(new Point(w - cr, h - cr), false));
        add(verts, edges, w - cr, h, null);
        // The top crown spans the same 2·hw as the bottom indent but rises by sd rather than the
        // indent depth.
        add(verts, edges, uc + hw, h, new EdgeArc(Crown.center(uc, h, hw, d.sd), false));
        add(verts, edges, uc - hw, h, null);
        add(verts, edges, cr, h, new EdgeArc(new Point(cr, h - cr), false));
        add(verts, edges, 0, h - cr, null);
        add(verts, edges, 0, cr, new EdgeArc(new Point(cr, cr), false));
        var wall = Part.of("end_wall", new Polygon(verts, edges), Grain.NONE, d.t);
        wall = BoxSupport.bottomTabSlots(wall, TabLayout.insetSpread(d.btabInset, w, d.ntabW),
                d.botZ + d.t / 2.0, d.tabW + d.clr, d.slotThickness);
        // Pockets for the long walls' tenons, at mx in from each side.
        List<TenonBand> pocketBands = d.tenons.stream()
                .map(t -> new TenonBand(t[0] / h, t[1])).toList();
        // One vertical pocket line at mx from each side, 16 mm by default, for the two long walls.
        for (double cut : List.of(d.mx, w - d.mx)) {
            wall = WedgedTenon.cutPockets(wall, new Edge(new Point(cut, 0), new Point(cut, h)), pocketBands,
                    d.clr, d.slotThickness);
        }
        return d.handle ? Handle.cutInto(wall, uc, h, w) : wall;
    }

    private Part bottom(Dimensions d, Params params) {
        double bx = d.length - 2 * d.t;
        double by = d.width - 2 * d.t;
        List<Double> xs = TabLayout.shiftedSpread(d.ltabInset, d.length, d.ntabL, d.t);
        List<Double> ys = TabLayout.shiftedSpread(d.btabInset, d.width, d.ntabW, d.t);
        // The panel's edges are numbered 0 bottom, 1 right, 2 top (running back), 3 left (running
        // down); the hooks below use those indices.
        var battach = Sketch.startingAt(0, 0).lineTo(bx, 0).lineTo(bx, by).lineTo(0, by).close();
        // Long edges hook only their middle tab; end edges hook every tab.
        List<HookedTenon.EdgeHook> hooks = List.of(
                bottomEdgeHook(0, xs, bx, false, d),
                bottomEdgeHook(1, ys, by, true, d),
                bottomEdgeHook(2, xs, bx, false, d),
                bottomEdgeHook(3, ys, by, true, d));
        var built = Part.of("bottom", HookedTenon.growEdges(battach, hooks), Grain.NONE, d.t);
        // The size table carries the outside and inside sizes plus a capacity label.
        var table = BottomBranding.sizeTable(BottomBranding.sizeCaption(d.length, d.width, d.height),
                BottomBranding.sizeCaption(d.internalLength, d.internalWidth, d.internalHeight),
                BoxSupport.capacityLabel(d.internalLength, d.internalWidth, d.internalHeight));
        return BottomBranding.apply(built, d.length - 2 * d.t, d.width - 2 * d.t, table, params);
    }

    /**
     * The tabs along one bottom edge. {@code allHooked} hooks every tab, otherwise only the middle one;
     * the flare cut is limited by the narrowest gap between neighbouring tabs.
     */
    private HookedTenon.EdgeHook bottomEdgeHook(int edgeIndex, List<Double> positions, double len, boolean allHooked,
            Dimensions d) {
        int mid = positions.size() / 2;
        // Each band is a tab centre as a fraction of the edge, with the tab's width.
        List<TenonBand> bands = new ArrayList<>(positions.size());
        List<Integer> hooked = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            bands.add(new TenonBand(positions.get(i) / len, d.tabW));
            if (allHooked || i == mid) {
                hooked.add(i);
            }
        }
        // With a single tab no gap is found and MAX_VALUE leaves the flare at the spec's own
        // value.
        double gap = Double.MAX_VALUE;
        for (int i = 1; i < positions.size(); i++) {
            gap = Math.min(gap, positions.get(i) - positions.get(i - 1));
        }
        HookSpec base = d.bottomHookSpec;
        // The flare may use half the free space between the closest tabs, less the clearance, but
        // never less than 0.5. For example, with t 5 the spec allows 7.5; a gap of 25 around a
        // 20-wide tab gives 2.3, and a gap of 60 keeps 7.5.
        double flare = Math.min(base.flareCut(), Math.max(0.5, (gap - d.tabW) / 2.0 - d.clr));
        var hookSpec = new HookSpec(
                base.wall(), base.protrusion(), base.rampAngleDeg(),
                flare,
                base.tipRound(), base.plainProtrusion());
        // Only the flare differs from the shared bottom hook spec.
        return new HookedTenon.EdgeHook(edgeIndex, bands, hooked, hookSpec, true, true);
    }

    /** The hook pin shared by every pin position in the box. */
    private Part hookPin(Dimensions d) {
        // Pin width 3t, height 5t and thickness t all scale with the material.
        return HookPin.of(d.pinWidth, d.pinHeight, d.pinVOpen, d.pinFlankDeg, d.pinApexRound, d.t, Grain.NONE);
    }

    /** The full-cover lid, sized to the inside of the walls. */
    private Part cover(Dimensions d) {
        // Sized to the inside of the walls, which matches the bottom panel.
        return Lid.cover(d.length - 2 * d.t, d.width - 2 * d.t, d.t, d.lidSlotW,
                0, d.rtab, Grain.NONE);
    }

    /** Appends a vertex and the edge that leaves it ({@code null} for a straight edge). */
    private static void add(List<Point> verts, List<EdgeArc> edges, double x, double y, EdgeArc arc) {
        // Both lists stay the same length, so edge i always leaves vertex i.
        verts.add(new Point(x, y));
        edges.add(arc);
    }

    /** Every derived quantity, computed once from {@link Params} and shared by validation, build and assembly. */
    private static final class Dimensions {
        private final double length;
        private final double width;
        private final double height;
        private final double internalLength;
        private final double internalWidth;
        private final double internalHeight;
        private final double t;
        private final double cr;
        private final double sw;
        private final double sd;
        private final double stackFit;
        private final double mx;
        private final double clr;
        private final double botZ;
        private final double tabW;
        private final double btabInset;
        private final double ltabInset;
        private final double recess;
        private final boolean handle;
        private final double handleW;
        private final double handleH;
        private final double handleTop;
        private final double rtab;
        private final double slotThickness;
        private final String lidMode;
        private final double lidSlotW;
        /**
         * Each entry is {centre z, height}, listed bottom to top; the top tenon is always last.
         */
        private final List<double[]> tenons;
        private final int ntabL;
        private final int ntabW;
        private final HookSpec hookSpec;
        private final HookSpec bottomHookSpec;
        private final double pinWidth;
        private final double pinHeight;
        private final double pinVOpen;
        private final double pinApexRound;
        private final double pinFlankDeg;
        private final int hookPinCount;

        Dimensions(Params p) {
            length = p.getDouble("L", 450);
            width = p.getDouble("W", 250);
            height = p.getDouble("H", 120);
            // Material thickness, which most of the other sizes below scale from.
            t = p.getDouble("T", 5);
            internalLength = length - 2 * t;
            internalWidth = width - 2 * t;
            cr = Math.min(width, height) / 12.0;   // end-wall corner radius
            tabW = BoxSupport.bottomTabWidth(t, length, width);
            handleW = Handle.width(width);
            sw = p.getDouble("SW", 80);
            stackFit = p.getDouble("STACK_FIT", 0.4);
            mx = p.getDouble("MX", 16);            // tenon pocket inset on the end walls
            clr = p.getDouble("CLR", 0.2);         // mating clearance
            btabInset = BoxSupport.cornerSafeTabInset(p.getDouble("BTAB_INSET", 45), tabW, t);
            ltabInset = BoxSupport.cornerSafeTabInset(p.getDouble("LTAB_INSET", 75), tabW, t);
            // Clamped to 0..t/2; for example, a recess of 4 with t 5 becomes 2.5. It shortens the
            // bottom tabs' plain protrusion to t − recess.
            recess = Math.max(0, Math.min(p.getDouble("TAB_RECESS", 1), t / 2.0));
            handle = "yes".equals(p.getString("HANDLE", "yes"));
            handleH = Handle.height(width);
            handleTop = Handle.rimGap();
            rtab = p.getDouble("RTAB", 2);
            slotThickness = BoxSupport.slotThickness(t, clr, p.getDouble("TOOL", 3.175));
            // botZ needs slotThickness, and internalHeight and sd need botZ, so these lines must
            // keep this order.
            botZ = BoxSupport.webBottomZ(t, slotThickness, p.getDouble("TOOL", 3.175));
            internalHeight = height - botZ - t;
            sd = BoxSupport.stackCrownHeight(botZ, t);
            lidMode = p.getString("LID", "none");   // "none" | "slots" | "full"
            lidSlotW = p.getDouble("LID_SLOT_W", 10);
            // Tenons as {centre, height}: a hooked top tenon, plus a plain middle one when it clears
            // the top tenon by at least half a thickness.
            var tenonCenter = height - Math.max(cr, t) - t;
            var topTenon = new double[] {tenonCenter, 2 * t};
            var middleTenon = new double[] {0.29 * height, 0.17 * height};
            // Defaults: the middle tenon is centred at 34.8 and 20.4 tall, so its top is at 45.
            // The top tenon's lower edge is 100, leaving 55 ≥ 2.5, so both tenons are kept.
            tenons = (tenonCenter - topTenon[1] / 2.0 - (middleTenon[0] + middleTenon[1] / 2.0) >= t / 2.0)
                    ? List.of(middleTenon, topTenon) : List.of(topTenon);
            double tabSpacing = p.getDouble("TAB_SPACING", 150);
            // Long edges get at least 3 tabs and an odd count, so a single middle tab exists for
            // the hook and its pin; end edges just need at least 2.
            ntabL = tabCount(length, ltabInset, tabSpacing, 3, true, tabW);
            ntabW = tabCount(width, btabInset, tabSpacing, 2, false, tabW);
            double hookAngle = p.getDouble("HOOK_ANGLE", 5.0);
            // Arguments in order: wall t, protrusion 2t, ramp angle, flare cut 4t, tip round
            // min(rtab, t/2) and plain protrusion 1.5t.
            this.hookSpec = new HookSpec(t, 2 * t, hookAngle, 4 * t, Math.min(rtab, t / 2.0), 1.5 * t);
            this.bottomHookSpec = new HookSpec(t, 2 * t, hookAngle, 1.5 * t,
                    Math.min(rtab, t / 2.0), t - recess);
            pinVOpen = 1.5 * t;
            pinApexRound = p.getDouble("TOOL", 3.175) / 2.0;   // the apex is rounded by the cutting tool
            this.pinHeight = 5 * t;
            // With t 5 and the default tool, the V is 7.5 wide at a rounded depth of 15, which
            // gives a flank of about 9.1°.
            this.pinFlankDeg = flankForRoundedDepth(pinVOpen, 3 * t, pinApexRound, pinHeight);
            this.pinWidth = 3 * t;
            // Four corner pins, two on the long-edge middle tabs, and one per end-edge tab on each
            // end wall.
            hookPinCount = 6 + 2 * ntabW;
        }

        /**
         * The flank angle of a V opening {@code vOpen} wide whose apex, rounded at {@code apexRound},
         * sits {@code roundedDepth} deep. Iterates the depth of the sharp V, then keeps it inside the pin.
         */
        private static double flankForRoundedDepth(double vOpen, double roundedDepth, double apexRound,
                double pinHeight) {
            double half = vOpen / 2.0;
            double sharp = roundedDepth;
            for (int i = 0; i < 8; i++) {
                // Rounding the apex with radius r in a V of half-angle alpha moves the tip up by
                // r(1/sin alpha − 1). alpha itself depends on the sharp depth, so the two are
                // solved by fixed-point iteration.
                double alpha = Math.atan2(half, sharp);
                sharp = roundedDepth + Math.max(0.0, apexRound * (1.0 / Math.sin(alpha) - 1.0));
            }
            // With t 5, eight passes bring the sharp depth to about 23.5. The cap 25 − 1.59 ≈ 23.4
            // then applies, so the apex stays inside the pin.
            double point = Math.min(sharp, pinHeight - Math.max(0.5, apexRound));
            point = Math.max(point, half * 0.2);   // keeps the apex from degenerating
            return Math.toDegrees(Math.atan2(half, point));
        }

        /**
         * The tab count for one edge from {@link TabLayout#countForSpan}, bumped to odd when
         * {@code oddOnly}, then capped by {@link BoxSupport#cornerSafeTabCount} keeping parity.
         */
        private static int tabCount(double outerDim, double inset, double target, int floor, boolean oddOnly,
                double tabW) {
            int n = TabLayout.countForSpan(outerDim - 2 * inset, target, floor);
            // Bumping up before the cap means the count can only come down afterwards. If the cap
            // returns 2 on an odd-only edge, the result is 1.
            if (oddOnly && n % 2 == 0) {
                n++;
            }
            int capped = BoxSupport.cornerSafeTabCount(n, outerDim, inset, tabW);
            if (oddOnly && capped % 2 == 0 && capped > 1) {
                capped--;
            }
            return capped;
        }
    }
}
