package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.geometry.Ventilation;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.mark.MakerIdentity;
import ca.lanrazo.generative.mark.MarginCredit;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.generative.product.SizePreset;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Produce box — a lidless {@link ProjectBox} carcass with hex vent fields cut into the
 * long walls, end walls and bottom. Each wall keeps a clear centred panel for lettering
 * or branding, and the bottom carries the maker identity and the order serial engraved
 * in its two end margins.
 */
public final class ProduceBox implements Product {

    @Override public String id() {
        return "produce_box";
    }

    @Override public String title() {
        return "Produce Box";
    }

    @Override public ParamSchema schema() {
        String catRows = "Ventilation";
        // The vent settings are appended after the shared envelope params, so the envelope fields
        // keep their order at the front of the schema.
        List<ParamSpec> ps = new ArrayList<>(BoxSupport.envelopeParams());
        ps.addAll(List.of(
            new NumberParam("VENT_WEB", catRows, "Vent web (mm)",
                "minimum solid rib kept between vent holes (strength)", 3, 1, 20),
            new NumberParam("VENT_OPEN", catRows, "Vent open fraction",
                "how much of each vented field is cut away (0.4–0.85)", 0.70, 0.40, 0.85),
            new NumberParam("VENT_HOLE", catRows, "Min vent hole (mm)",
                "smallest hex hole across the flats; holes grow to this even when the open fraction alone would cut smaller ones",
                20, 10, 100),
            new NumberParam("VENT_BORDER", catRows, "Vent border (mm)",
                "solid border kept around each vented face", 5, 2, 60),
            new NumberParam("LETTER_W", catRows, "Lettering panel width (mm)",
                "clear centred panel on each side wall for lettering / a label (0 = none)",
                100, 0, 2000),
            new NumberParam("LETTER_H", catRows, "Lettering panel height (mm)",
                "clear centred panel height on each side wall", 100, 0, 1000),
            new NumberParam("END_PANEL_W", catRows, "End panel width (mm)",
                "clear centre panel on each end wall for branding (0 = none)", 90, 0, 2000)));
        return ProductSupport.schema(ps);
    }

    @Override public List<SizePreset> sizePresets() {
        // Each standard size gets its panel sizes from letteringPanels, so the clear panels grow
        // with the box rather than staying at the schema defaults.
        return StandardBoxSizes.presets(ProduceBox::letteringPanels);
    }

    /**
     * Per-preset overrides: the lettering panel scales with the box length and height,
     * the end panel with the width, each snapped to the 5 mm grid.
     */
    private static Map<String, Object> letteringPanels(double l, double w, double h) {
        // For a 300 x 200 x 100 preset this gives LETTER_W 155 (0.51 x 300 = 153, rounded to 155),
        // LETTER_H 40 and END_PANEL_W 110 (0.56 x 200 = 112).
        return Map.of(
            "FINGER_PITCH", 20.0,
            "LETTER_W", toFive(0.51 * l),
            "LETTER_H", toFive(0.40 * h),
            "END_PANEL_W", toFive(0.56 * w));
    }

    private static double toFive(double mm) {
        // Rounds to the nearest multiple of 5, so 153 becomes 155 and 152 becomes 150; Math.round
        // sends exact halves upward.
        return Math.round(mm / 5.0) * 5.0;
    }

    @Override public void validate(Params params) {
        ProjectBox projectBox = new ProjectBox();
        // Validation runs against the same overlaid params that build uses, so a box that passes
        // here is the carcass that gets vented.
        projectBox.validate(base(params));
    }

    @Override public List<Readout> readouts(Params params) {
        ProjectBox projectBox = new ProjectBox();
        return projectBox.readouts(base(params));
    }

    @Override
    public Assembly build(Params params) {
        Vents v = new Vents(params);
        List<String> maker = List.of(MakerIdentity.from(params).footerLine());
        List<String> orderSerial = List.of(BottomBranding.identityLine(params));
        List<PartInstance> out = new ArrayList<>();
        // The ProjectBox cut list is built first and every part is then vented; quantities pass
        // through, so both long walls and both end walls get the same holes.
        for (PartInstance pi : new ProjectBox().build(base(params)).parts()) {
            out.add(new PartInstance(vent(pi.part(), v, maker, orderSerial), pi.quantity()));
        }
        return new Assembly(out);
    }

    /**
     * The 3D carcass of the vented, branded {@link #build} with the decals applied; the
     * produce box has no lid.
     */
    @Override
    public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
        Vents v = new Vents(params);
        // Decals go onto the vented build, so decal placement sees the holes and the engraved
        // bottom.
        Assembly a = Decals.apply(build(params), DecalMetrics.fill(decals, this, params));
        // The lid argument is always null because base forces LID to "none" and no cover part
        // exists.
        return Optional.of(new SpatialAssembly(BoxCarcass3D.place(
            named(a, "long_wall"), named(a, "end_wall"), named(a, "bottom"), null,
            v.length, v.width, v.t, v.botZ, v.height)));
    }

    /**
     * The ProjectBox params used by build, validate and readouts: no lid, no maker mark,
     * no sizing table and no maker QR code.
     */
    private static Params base(Params params) {
        // The overlay values win over whatever the caller set, so a produce box never gets a lid,
        // lid slots, maker mark, sizing table or maker QR code.
        return params.overlay(Params.builder()
            .set("LID", "none").set("MAKER_MARK", "no").set("SIZING", "no").set("MAKER_QR", "no")
            .build());
    }

    private static Part named(Assembly a, String name) {
        // Throws NoSuchElementException when no part carries the name; this depends on ProjectBox
        // naming its parts "long_wall", "end_wall" and "bottom".
        return a.parts().stream()
            .filter(p -> name.equals(p.part().name())).findFirst()
            .orElseThrow().part();
    }

    /** Cuts the vent fields into the walls and the bottom and brands the bottom; other
     *  parts pass through unchanged. */
    private static Part vent(Part part, Vents v, List<String> maker, List<String> orderSerial) {
        return switch (part.name()) {
            case "long_wall" -> perforate(part, v.longWallField(), v, v.letterKeepOuts());
            case "end_wall" -> perforate(part, v.endWallField(), v, v.endKeepOuts());
            // The end bands stay free of holes so the two identity lines can be engraved there.
            case "bottom" -> brand(perforate(part, v.bottomField(), v, v.brandBands()),
                v, maker, orderSerial);
            // Any part with another name, such as a cover, is returned unchanged.
            default -> part;
        };
    }

    /** Engrave the two identity lines into the end margins — maker identity at the near
     *  end, order serial at the far end. Skipped when the bottom has no vent field. */
    private static Part brand(Part bottom, Vents v, List<String> maker, List<String> orderSerial) {
        BoundingBox near = v.nearEndBand();
        BoundingBox far = v.farEndBand();
        // Both bands come from bottomField, so they are null together when the bottom is too small
        // for a vent field.
        if (near == null || far == null) {
            return bottom;
        }
        // The last argument is 1 at the near end and -1 at the far end, so the two lines are
        // engraved in opposite orientations.
        Part out = MarginCredit.engrave(bottom, near, maker, 1);
        return MarginCredit.engrave(out, far, orderSerial, -1);
    }

    /** Punch a honeycomb into the field, avoiding the keep-outs; each hole is recorded as
     *  a "vent" feature and as a window. */
    private static Part perforate(Part part, BoundingBox field, Vents v,
                                  List<BoundingBox> keepOuts) {
        // A field with no room leaves the part as it is, with no vent features and no windows.
        if (field == null) {
            return part;
        }
        Part out = part;
        for (Polygon h : Ventilation.honeycomb(field, v.web, v.open, v.holeMin, v.cornerR, keepOuts)) {
            // Each hole goes on as a feature and as a window, in loop order, so the cut holes and
            // the open areas stay in step.
            out = out.withFeature(h, "vent", true).withWindow(h);
        }
        return out;
    }

    /** The vent and carcass dimensions, read once from the params. */
    private static final class Vents {
        private final double t;
        private final double length;
        private final double width;
        private final double height;
        private final double web;
        private final double open;
        private final double holeMin;
        private final double cornerR;
        private final double border;
        private final double letterW;
        private final double letterH;
        private final double endPanelW;
        private final double botZ;
        private final double bandTop;
        private final boolean handle;
        /** Minimum width of each bottom branding band (mm). */
        private static final double BRAND_STRIP = 14.0;

        Vents(Params p) {
            // These defaults must match the ProjectBox defaults, otherwise the vent fields would
            // be laid out against a different carcass than the one built.
            t = p.getDouble("T", 5.0);
            length = p.getDouble("L", 300.0);
            width = p.getDouble("W", 200.0);
            height = p.getDouble("H", 100.0);
            web = p.getDouble("VENT_WEB", 3.0);
            open = p.getDouble("VENT_OPEN", 0.70);
            holeMin = p.getDouble("VENT_HOLE", 20.0);
            border = p.getDouble("VENT_BORDER", 5.0);
            letterW = p.getDouble("LETTER_W", 100.0);
            letterH = p.getDouble("LETTER_H", 100.0);
            endPanelW = p.getDouble("END_PANEL_W", 90.0);
            // The corner radius is half the tool diameter, so the hex corners can be reached by
            // the round cutter.
            double tool = p.getDouble("TOOL", 3.175);
            cornerR = tool / 2.0;
            double clr = p.getDouble("CLR", 0.2);
            // This uses CLR as the clearance directly, whereas ProjectBox passes the joint spec's
            // mating clearance; with snug joints or a tab recess the two may differ.
            double st = BoxSupport.slotThickness(t, clr, tool);
            botZ = BoxSupport.webBottomZ(t, st, tool);
            // Top of the bottom's slot band on the walls; the wall fields start border above it so
            // no hole reaches the slots.
            bandTop = botZ + t / 2.0 + st / 2.0;
            handle = "yes".equals(p.getString("HANDLE", "yes"));
        }

        /** Field rectangle, or null when it has no room. */
        private BoundingBox field(double x0, double y0, double x1, double y1) {
            // A zero or negative width or height yields null, and every caller treats null as "no
            // vents here".
            return x1 - x0 <= 0 || y1 - y0 <= 0 ? null : new BoundingBox(x0, y0, x1, y1);
        }

        /** The centred keep-out panel clipped to the field, or none when nothing fits. */
        private List<BoundingBox> centredPanel(BoundingBox f, double cx, double w, double h) {
            if (f == null || w <= 0 || h <= 0) {
                return List.of();
            }
            // The panel is shrunk to leave at least one web of material between it and each field
            // edge.
            double pw = Math.min(w, f.width() - 2 * web);
            double ph = Math.min(h, f.height() - 2 * web);
            if (pw <= 0 || ph <= 0) {
                return List.of();
            }
            // The panel is centred vertically on the field, while its x centre is given by the
            // caller.
            double cy = f.center().y();
            return List.of(new BoundingBox(cx - pw / 2, cy - ph / 2, cx + pw / 2, cy + ph / 2));
        }

        /** The side wall vent area: t+border in from each end, border above the bottom's
         *  slot band and border below the rim. */
        BoundingBox longWallField() {
            // With the defaults (L 300, H 100, T 5, border 5) the field runs x 10 to 290, and from
            // bandTop + 5 up to 95.
            return field(t + border, bandTop + border, length - t - border, height - border);
        }

        /** The lettering panel, centred on the side wall's vent field. */
        List<BoundingBox> letterKeepOuts() {
            return centredPanel(longWallField(), length / 2.0, letterW, letterH);
        }

        /** The end wall vent area: t+border in from each side; the top stops border below
         *  the handle when there is one, otherwise border below the rim. */
        BoundingBox endWallField() {
            // The field stops below the handle cut-out so vent holes never run into it.
            double y1 = handle
                ? height - Handle.rimGap() - Handle.height(width) - border
                : height - border;
            return field(t + border, bandTop + border, width - t - border, y1);
        }

        /** The branding panel, centred on the end wall's vent field (width 0 = none). */
        List<BoundingBox> endKeepOuts() {
            // The full box height is passed, so the end panel always spans the whole field height
            // once clipped in centredPanel.
            return centredPanel(endWallField(), width / 2.0, endPanelW, height);
        }

        /** Bottom vent area: border in from the bottom's edges. */
        BoundingBox bottomField() {
            // The bottom sits between the walls, so its part coordinates run from 0 to L - 2T by 0
            // to W - 2T.
            double bx = length - 2.0 * t;
            double by = width - 2.0 * t;
            return field(border, border, bx - border, by - border);
        }

        /** The width of each bottom branding band. */
        private double brandBand() {
            // Each band is at least 14 mm wide for the lettering, and wider when the vent border
            // is larger.
            return Math.max(border, BRAND_STRIP);
        }

        /** The near maker-identity band, spanning the bottom field's height. */
        BoundingBox nearEndBand() {
            BoundingBox f = bottomField();
            // The band starts at x = 0, covering the border strip plus the part of the field next
            // to it.
            return f == null ? null : new BoundingBox(0.0, f.minY(), brandBand(), f.maxY());
        }

        /** The far order-serial band, mirrored at the other end. */
        BoundingBox farEndBand() {
            BoundingBox f = bottomField();
            double bx = length - 2.0 * t;
            return f == null ? null
                : new BoundingBox(bx - brandBand(), f.minY(), bx, f.maxY());
        }

        /** Both branding bands, kept free of vent holes. */
        List<BoundingBox> brandBands() {
            BoundingBox near = nearEndBand();
            BoundingBox far = farEndBand();
            // Both bands are kept clear of holes, or neither is, matching brand, which engraves
            // only when both exist.
            return near == null || far == null ? List.of() : List.of(near, far);
        }
    }
}
