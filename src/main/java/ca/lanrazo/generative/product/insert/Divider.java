/*
 * Turns host box dimensions and compartment counts into a grid of interlocking divider boards,
 * both as a flat cut list and as a 3D placement. Each entry point rebuilds the same Dimensions
 * from the parameters, so validate, build and assemble3D agree on sizes without sharing state.
 * build notches the two board kinds from opposite edges, each to half the internal height, so a
 * long board and a cross board slot together into a full-height joint. assemble3D reuses build's
 * parts, with decals applied, and stands each copy on the crossing line where the other board kind
 * is notched.
 */
package ca.lanrazo.generative.product.insert;

import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.joinery.SlottedBoard;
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
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Internal grid dividers with <b>X·Y compartments</b>: {@code Y−1} long boards along the length
 * and {@code X−1} cross boards across the width, notched halfway so they slot into each other.
 * A 1×1 grid carries no dividers at all and is rejected up front.
 */
public final class Divider implements Product {

    @Override
    public String id() {
        return "divider";
    }

    @Override
    public ParamSchema schema() {
        final String g = "Divider";
        // Thickness T and clearance CLR are not declared here; Dimensions reads them with defaults
        // of 5 and 0.2 mm.
        return ProductSupport.schema(List.of(
            new NumberParam("L", g, "External length (mm)", "host box external length", 450, 50, 3000),
            new NumberParam("W", g, "External width (mm)", "host box external width", 250, 50, 3000),
            new NumberParam("H", g, "External height (mm)", "host box external height", 120, 30, 1000),
            new NumberParam("X", g, "Spots (length)", "compartments along the length", 3, 1, 50),
            new NumberParam("Y", g, "Spots (width)", "compartments across the width", 2, 1, 50)));
    }

    @Override
    public void validate(Params params) {
        Dimensions d = new Dimensions(params);
        // This check runs first because a 1×1 grid would otherwise pass the size checks below and
        // build an empty cut list.
        if (d.longCount == 0 && d.crossCount == 0) {
            throw new IllegalArgumentException(
                "a 1×1 grid has no dividers: increase X or Y so at least one board is cut");
        }
        if (d.internalLength <= 0 || d.internalWidth <= 0 || d.internalHeight <= 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "box is too small for its thickness: internal size is %.0f × %.0f × %.0f mm",
                d.internalLength, d.internalWidth, d.internalHeight));
        }
        // The tightest compartment decides the pitch. With the defaults (L 450, W 250, T 5, X 3, Y
        // 2) the pitches are 440/3 ≈ 146.7 and 240/2 = 120, so the 120 mm pitch is compared with a
        // 5.2 mm slot.
        double pitch = Math.min(d.internalLength / d.spotsX, d.internalWidth / d.spotsY);
        if (d.slotWidth >= pitch) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "slots (%.1f mm) are wider than the compartment pitch (%.1f mm); "
                + "use fewer spots or a thinner material", d.slotWidth, pitch));
        }
    }

    @Override
    public Assembly build(Params params) {
        Dimensions d = new Dimensions(params);
        List<PartInstance> parts = new ArrayList<>();
        // Long boards are notched from the top edge, cross boards from the bottom edge.
        if (d.longCount > 0) {
            // Each long board spans the internal length and is notched at every length crossing,
            // where a cross board passes. The defaults give one 440 mm board with 55 mm deep
            // notches at about 146.7 and 293.3 mm.
            Polygon runner = SlottedBoard.board(d.internalLength, d.internalHeight, List.of(),
                SlottedBoard.notches(crossings(d.internalLength, d.spotsX),
                    d.slotWidth, d.internalHeight / 2));
            parts.add(new PartInstance(Part.of("divider_long", runner, Grain.NONE, d.t), d.longCount));
        }
        if (d.crossCount > 0) {
            // The defaults give two 240 mm cross boards, each notched once at 120 mm, where the
            // single long board passes.
            Polygon cross = SlottedBoard.board(d.internalWidth, d.internalHeight,
                SlottedBoard.notches(crossings(d.internalWidth, d.spotsY),
                    d.slotWidth, d.internalHeight / 2), List.of());
            parts.add(new PartInstance(Part.of("divider_cross", cross, Grain.NONE, d.t), d.crossCount));
        }
        return new Assembly(parts);
    }

    @Override
    public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
        Dimensions d = new Dimensions(params);
        // The parts come from build, so the placed boards carry the same notches and decals as the
        // cut list.
        Assembly a = Decals.apply(build(params), DecalMetrics.fill(decals, this, params));
        List<PlacedPart> placed = new ArrayList<>();
        if (d.longCount > 0) {
            // Long boards run along X and stand up in Z, one centred on each width crossing.
            Part board = named(a, "divider_long");
            List<Double> rows = crossings(d.internalWidth, d.spotsY);
            for (int k = 0; k < rows.size(); k++) {
                // The third frame axis points to −Y, so the origin is shifted by +t/2 and the
                // board lies between row − t/2 and row + t/2. Positions come from crossings on the
                // internal span, so they are measured from the interior corner.
                placed.add(new PlacedPart("long_" + k, board, new Frame(
                    vec(0, rows.get(k) + d.t / 2, 0), vec(1, 0, 0), vec(0, 0, 1), vec(0, -1, 0))));
            }
        }
        if (d.crossCount > 0) {
            // Cross boards run along Y and stand up in Z, one centred on each length crossing.
            Part board = named(a, "divider_cross");
            List<Double> cols = crossings(d.internalLength, d.spotsX);
            for (int k = 0; k < cols.size(); k++) {
                // Here the third axis is +X, so the origin is shifted back by t/2 and the board
                // lies between col − t/2 and col + t/2.
                placed.add(new PlacedPart("cross_" + k, board, new Frame(
                    vec(cols.get(k) - d.t / 2, 0, 0), vec(0, 1, 0), vec(0, 0, 1), vec(1, 0, 0))));
            }
        }
        // The list is empty only for a 1×1 grid, which validate rejects.
        return placed.isEmpty() ? Optional.empty() : Optional.of(new SpatialAssembly(placed));
    }

    private static Vec3 vec(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    private static Part named(Assembly a, String name) {
        // Takes the first part with that name and throws NoSuchElementException when none matches.
        // Callers only ask for a board kind whose count is positive.
        return a.parts().stream().filter(p -> name.equals(p.part().name()))
            .findFirst().orElseThrow().part();
    }

    /** Interior wall crossing positions: {@code span*k/n} for k in 1..n-1. */
    private static List<Double> crossings(double span, int n) {
        // The max keeps the initial capacity non-negative when n is zero or negative. Such an n,
        // like n = 1, yields no crossings.
        List<Double> c = new ArrayList<>(Math.max(0, n - 1));
        for (int k = 1; k < n; k++) {
            c.add(k * span / n);
        }
        return c;
    }

    private static final class Dimensions {
        private final double t;
        private final double internalLength;
        private final double internalWidth;
        private final double internalHeight;
        private final int spotsX;
        private final int spotsY;
        private final int longCount;
        private final int crossCount;
        private final double slotWidth;

        Dimensions(Params p) {
            double externalLength = p.getDouble("L", 450);
            double externalWidth = p.getDouble("W", 250);
            double externalHeight = p.getDouble("H", 120);
            t = p.getDouble("T", 5);
            spotsX = p.getInt("X", 3);
            spotsY = p.getInt("Y", 2);
            internalLength = externalLength - 2 * t;
            internalWidth = externalWidth - 2 * t;
            internalHeight = externalHeight - 2 * t;
            // Y compartments across the width are separated by Y−1 long boards. The max guards
            // against spot counts below 1.
            longCount = Math.max(0, spotsY - 1);
            crossCount = Math.max(0, spotsX - 1);
            // The slot is the board thickness plus clearance, so a board of thickness t fits into
            // the notch; the defaults give 5.2 mm.
            slotWidth = t + p.getDouble("CLR", 0.2);
        }
    }
}
