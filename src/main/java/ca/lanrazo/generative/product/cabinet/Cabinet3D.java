/*
 * Turns a cabinet's resolved dimensions and its flat part list into placed 3D parts. assemble
 * fills one list in a fixed order: the carcass panels first, then, for each opening, its front
 * leaves followed by its fill. The list order therefore follows opening order. Parts are looked up
 * by name in the Assembly. A missing side throws, while a missing top_bottom, back or
 * opening_shelf is simply skipped. Each placement is a Frame built from an origin and three axis
 * vectors, and drawer boxes are built by Drawer and shifted into their opening.
 */
package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3D assembly for a {@link Cabinet} --- placement of the carcass, the fronts, and any
 * fill sub-parts (drawer boxes, interior shelves), driven by the resolved
 * {@link Cabinet.Dimensions}.
 */
final class Cabinet3D {
    private Cabinet3D() {}

    static SpatialAssembly assemble(Assembly assembly, Cabinet.Dimensions d, Params params) {
        List<PlacedPart> placed = new ArrayList<>();
        placeCarcass(placed, assembly, d);
        // Per opening: its face, then whatever fills it.
        for (int i = 0; i < d.openings.size(); i++) {
            // Placing the front before the fill keeps each opening's leaves ahead of its drawer
            // box or shelves in the list.
            placeFront(placed, d, i);
            placeFill(placed, assembly, d, params, i);
        }
        return new SpatialAssembly(placed);
    }

    /**
     * Picks face parts from Front by the opening's front kind and places them; an unknown kind
     * yields an empty list and nothing is placed.
     */
    private static void placeFront(List<PlacedPart> placed, Cabinet.Dimensions d, int i) {
        double openingH = d.openings.get(i);
        List<Part> faces =
                switch (d.frontFor(i)) {
                    case "drawer" ->
                            List.of(Front.drawerFace(d.openingWidth, openingH, d.frontFit, d.pull, d.t));
                    // Openings 450 wide or more get a pair of leaves, narrower ones a single leaf:
                    // 450 gives 2, 449 gives 1. With an overlay fit, a 600 opening gives two
                    // leaves each 600/2 + 28 − 3 = 325 wide.
                    case "door" ->
                            Front.doors(
                                    d.openingWidth,
                                    openingH,
                                    d.frontFit,
                                    d.openingWidth >= 450.0 ? 2 : 1,
                                    d.pull,
                                    d.t);
                    case "displayRail" ->
                            List.of(Front.displayRail(d.openingWidth, openingH, d.frontFit, d.t));
                    default -> List.<Part>of(); // no face
                };
        // Leaves laid left to right, each centred vertically in its opening.
        double x = d.t;
        // Leaves start at x = t and each next leaf starts 2 past the previous leaf's right edge,
        // using the width read back from the part's outline bounds.
        for (int leaf = 0; leaf < faces.size(); leaf++) {
            Part face = faces.get(leaf);
            BoundingBox b = face.outline().bounds();
            double fw = b.maxX() - b.minX();
            double fh = b.maxY() - b.minY();
            // Centres the face on the opening: for a 200 opening and an inset face 196 high, z =
            // base + 2; an overlay face 228 high gives base − 14.
            double z = d.openingBases.get(i) + (openingH - fh) / 2.0;
            // Every face sits at y = t, with role front_<opening>_<leaf>, both counted from 0.
            placed.add(
                    new PlacedPart(
                            "front_" + i + "_" + leaf,
                            face,
                            new Frame(
                                    vec(x, d.t, z),
                                    vec(1, 0, 0),
                                    vec(0, 0, 1),
                                    vec(0, -1, 0))));
            x += fw + 2.0;
        }
    }

    private static void placeFill(
            List<PlacedPart> placed,
            Assembly assembly,
            Cabinet.Dimensions d,
            Params params,
            int i) {
        // Only the fill kinds "drawers" and "shelves" place anything; any other value leaves the
        // opening empty.
        switch (d.fillFor(i)) {
            case "drawers" -> placeDrawerBox(placed, d, params, i);
            case "shelves" -> placeShelves(placed, assembly, d, i);
            default -> {
                /* empty --- open storage */
            }
        }
    }

    /**
     * A drawer box from {@link Drawer}, centred across the opening's width and lifted by half
     * the slide clearance.
     */
    private static void placeDrawerBox(
            List<PlacedPart> placed, Cabinet.Dimensions d, Params params, int i) {
        // orElseThrow fails if Drawer.assemble3D returns empty.
        SpatialAssembly box =
                new Drawer()
                        .assemble3D(Cabinet.drawerParams(params, d, d.openings.get(i)))
                        .orElseThrow();
        // One offset moves every box part: x centres the box in the opening (opening 500 and box
        // 480 gives t + 10), and z lifts it half the slide clearance above the opening base.
        Vec3 off =
                vec(
                        d.t + (d.openingWidth - d.drawerWidth) / 2.0,
                        d.t,
                        d.openingBases.get(i) + d.slideHClr / 2.0);
        // Roles become drawer<n>_<box role> with n counted from 1, unlike the 0-based front_ and
        // shelf_ roles.
        for (PlacedPart bp : box.parts()) {
            placed.add(
                    new PlacedPart(
                            "drawer" + (i + 1) + "_" + bp.role(),
                            bp.part(),
                            bp.frame().translated(off)));
        }
    }

    /** Interior shelves ({@code opening_shelf}) spaced evenly up an opening. */
    private static void placeShelves(
            List<PlacedPart> placed, Assembly assembly, Cabinet.Dimensions d, int i) {
        Part shelf = namedOrNull(assembly, "opening_shelf");
        // A missing shelf part or a non-positive count places nothing.
        if (shelf == null || d.shelvesPerOpening <= 0) return;
        double base = d.openingBases.get(i);
        // Splits the opening into count + 1 equal gaps so no shelf lands on its base or top: a 600
        // opening with 2 shelves gives step 200 and shelves at base + 200 and base + 400.
        double step = (double) d.openings.get(i) / (d.shelvesPerOpening + 1);
        for (int s = 1; s <= d.shelvesPerOpening; s++) {
            double z = base + s * step;
            placed.add(
                    new PlacedPart(
                            "shelf_" + i + "_" + s,
                            shelf,
                            new Frame(
                                    vec(d.t + d.clr, 0, z),
                                    vec(1, 0, 0),
                                    vec(0, 1, 0),
                                    vec(0, 0, 1))));
        }
    }

    /** Sides, top/bottom (each omittable), and back. */
    private static void placeCarcass(
            List<PlacedPart> placed, Assembly assembly, Cabinet.Dimensions d) {
        double w = d.width, dd = d.depth, h = d.externalHeight;
        // named throws IllegalStateException when there is no "side" part; the same part is placed
        // twice, at (0, depth, 0) and (width, 0, 0), with mirrored axes.
        Part side = named(assembly, "side");
        placed.add(
                new PlacedPart(
                        "side_left",
                        side,
                        new Frame(
                                vec(0, dd, 0),
                                vec(0, 0, 1),
                                vec(0, -1, 0),
                                vec(1, 0, 0))));
        placed.add(
                new PlacedPart(
                        "side_right",
                        side,
                        new Frame(
                                vec(w, 0, 0),
                                vec(0, 0, 1),
                                vec(0, 1, 0),
                                vec(-1, 0, 0))));
        Part topBottom = namedOrNull(assembly, "top_bottom");
        // The top and bottom share one part; each is skipped when that part is missing or the
        // dimensions omit it.
        if (topBottom != null && !d.omits("bottom")) {
            placed.add(
                    new PlacedPart(
                            "bottom",
                            topBottom,
                            new Frame(
                                    vec(0, 0, 0),
                                    vec(1, 0, 0),
                                    vec(0, 1, 0),
                                    vec(0, 0, 1))));
        }
        // The top sits at height h and y = depth, with its third axis pointing down, mirroring the
        // bottom.
        if (topBottom != null && !d.omits("top")) {
            placed.add(
                    new PlacedPart(
                            "top",
                            topBottom,
                            new Frame(
                                    vec(0, dd, h),
                                    vec(1, 0, 0),
                                    vec(0, -1, 0),
                                    vec(0, 0, -1))));
        }
        Part back = namedOrNull(assembly, "back");
        if (back != null) {
            // The back sits t in from the left and t up, at y = backDepthY + t/2.
            double t = d.t;
            placed.add(
                    new PlacedPart(
                            "back",
                            back,
                            new Frame(
                                    vec(t, d.backDepthY + t / 2.0, t),
                                    vec(1, 0, 0),
                                    vec(0, 0, 1),
                                    vec(0, -1, 0))));
        }
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    private static Part named(Assembly assembly, String name) {
        Part p = namedOrNull(assembly, name);
        if (p == null) throw new IllegalStateException("no part named " + name);
        return p;
    }

    /**
     * Returns the part of the first instance whose part name matches, or null when none does;
     * later duplicates are ignored.
     */
    private static Part namedOrNull(Assembly assembly, String name) {
        return assembly.parts().stream()
                .filter(p -> name.equals(p.part().name()))
                .findFirst()
                .map(PartInstance::part)
                .orElse(null);
    }
}
