package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.joinery.RectangularSlot;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.product.Readout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared support for the box products: slot and tab sizing rules, size and capacity readouts,
 * the shared parameters and the dimension guards.
 */
public final class BoxSupport {

    /** Slot web length, in cutter diameters. */
    static final double SLOT_WEB_CUTTERS = 2.0;

    /** Slot indent depth, in cutter diameters. */
    static final double SLOT_INDENT_CUTTERS = 1.0;

    /** Max stacking-crown lip (mm) ([#stackCrownHeight]). */
    private static final double MAX_STACK_LIP = 3.0;

    /** Extra clearance (mm) added at each bottom corner when placing end tabs ([#cornerSafeTabInset]). */
    static final double BOTTOM_TAB_CORNER_CLEAR = 2.0;

    private BoxSupport() {}

    /**
     * Cut a row of rectangular slots into {@code bottom}, one per centre in {@code tabZs}, at
     * {@code slotZTop}, each {@code slotW} wide and {@code slotT} thick.
     */
    static Part bottomTabSlots(Part bottom, Iterable<Double> tabZs, double slotZTop, double slotW, double slotT) {
        return RectangularSlot.row(bottom, tabZs, slotZTop, slotW, slotT);
    }

    /** How far the bottom panel is recessed: a tenth of the height. */
    public static double bottomRecess(double H) {
        return H / 10.0;
    }

    /** z of the bottom of each side-wall's end-tab slot: two tool widths plus half the slot, less half the stock. */
    public static double webBottomZ(double T, double slotT, double tool) {
        return 2.0 * tool + slotT / 2.0 - T / 2.0;
    }

    /**
     * Height of the stacking crown: {@code botZ} plus two thirds of the stock, capped at
     * {@link #MAX_STACK_LIP}.
     */
    public static double stackCrownHeight(double botZ, double T) {
        // Only the lip above botZ is capped: with T = 6 the lip is 3, with T = 18 it would be 12
        // and is held at 3.
        return botZ + Math.min(2.0 * T / 3.0, MAX_STACK_LIP);
    }

    /**
     * The widest an end tab may be: twice the room left on one half of the span after the inset,
     * the indent half-width and the margin, less the clearance.
     */
    static double endTabMaxWidth(double span, double inset, double indentHalf, double clr, double margin) {
        // Worked example: span 200, inset 20, indentHalf 10, margin 5 gives room 65, so with clr
        // 0.5 the widest tab is 129.5.
        double room = span / 2.0 - inset - indentHalf - margin;
        // A result at or below zero means no tab fits on that half; callers have to handle that.
        return 2.0 * room - clr;
    }

    /** Keep only the tab centres that stand far enough from the centre indent of the span. */
    static List<Double> centersClearOfIndent(List<Double> centers, double span, double indentHalf, double tabW,
                                             double clr, double margin) {
        double uc = span / 2.0;
        // The tab's half-width plus half the clearance is added so the tab edge, not just its
        // centre, clears the indent and margin.
        double minGap = indentHalf + margin + (tabW + clr) / 2.0;
        List<Double> out = new ArrayList<>();
        for (Double d : centers) {
            double c = d;
            // A centre exactly at minGap is kept; the input order is preserved and duplicates pass
            // through unchanged.
            if (Math.abs(c - uc) >= minGap) {
                out.add(c);
            }
        }
        return out;
    }

    /** Bottom tab width: nine times the stock, at most 30% of the smaller extent. */
    public static double bottomTabWidth(double t, double extentA, double extentB) {
        // Example: t = 6 with extents 300 and 200 gives min(54, 60) = 54.
        return Math.min(9.0 * t, Math.min(extentA, extentB) * 0.3);
    }

    /** The tab inset, raised if needed so a tab clears the corner by the stock plus {@link #BOTTOM_TAB_CORNER_CLEAR}. */
    public static double cornerSafeTabInset(double inset, double maxTabWidth, double t) {
        // Example: tab width 54 and t = 6 raise any inset below 27 + 6 + 2 = 35 to 35.
        return Math.max(inset, maxTabWidth / 2.0 + t + BOTTOM_TAB_CORNER_CLEAR);
    }

    /**
     * Fewer tabs when the desired count can't fit between the insets; at least one.
     */
    public static int cornerSafeTabCount(int desired, double span, double inset, double tabWidth) {
        double usable = span - 2.0 * inset;
        // The 2 mm is a gap between tabs; usable 200 with tab width 54 fits floor(200 / 56) + 1 =
        // 4 tabs.
        int fit = usable <= 0 ? 1 : (int) Math.floor(usable / (tabWidth + 2.0)) + 1;
        // A desired count of zero or less still yields one tab.
        return Math.max(1, Math.min(desired, fit));
    }

    /**
     * Slot thickness: the stock plus the clearance, floored at one tool diameter so a thin wall
     * with a big tool can't yield a slot narrower than the tool.
     */
    public static double slotThickness(double T, double clr, double tool) {
        return Math.max(T + clr, tool);
    }

    // ---- Report + UI helpers -------------------

    /** Size as "L × W × H mm". Example: {@code 300 × 200 × 40 mm}. */
    static String sizeCaption(double L, double W, double H) {
        // Locale.ROOT keeps the output free of locale digit and separator changes; values round to
        // whole millimetres.
        return String.format(Locale.ROOT, "%.0f × %.0f × %.0f mm", L, W, H);
    }

    /** Capacity in litres from mm³. */
    static double capacityLitres(double inL, double inW, double inH) {
        // Inside dimensions are in mm, and 1e6 mm³ is one litre: 280 × 180 × 90 mm is 4.536 L.
        return inL * inW * inH / 1.0e6;
    }

    /** Capacity rounded to the nearest half-litre, rendered as a label like {@code 11.0 L}. */
    public static String capacityLabel(double inL, double inW, double inH) {
        // Doubling, rounding and halving snaps to halves: 4.536 becomes 4.5.
        double rounded = Math.round(capacityLitres(inL, inW, inH) * 2.0) / 2.0;
        return String.format(Locale.ROOT, "%.1f L", rounded);
    }

    /** The Outside / Inside / Capacity readout. */
    public static List<Readout> outsideInside(double outL, double outW, double outH,
                                              double inL, double inW, double inH) {
        return List.of(
                new Readout("Outside", sizeCaption(outL, outW, outH)),
                new Readout("Inside", sizeCaption(inL, inW, inH)),
                new Readout("Capacity", capacityLabel(inL, inW, inH)));
    }

    /** The shared envelope parameters, in canonical order. */
    static List<ParamSpec> envelopeParams() {
        String g = "Box";
        return List.of(
                new NumberParam("L", g, "External length (mm)", "external length", 300.0, 50, 3000),
                new NumberParam("W", g, "External width (mm)", "external width", 200.0, 50, 3000),
                new NumberParam("H", g, "External height (mm)", "external height", 100.0, 30, 1000),
                new ChoiceParam("HANDLE", g, "Handle", "cut a handle hole in the end walls", List.of("yes", "no"), List.of("Handle", "No handle"), "yes"),
                new NumberParam("FINGER_PITCH", g, "Finger pitch (mm)", "target corner-finger spacing up the height", 18.0, 8.0, 120.0));
    }

    /** The bottom-panel branding flags ({@link BottomBranding#params}). */
    static List<ParamSpec> brandingFlags() {
        return BottomBranding.params();
    }

    /**
     * Throw {@link IllegalArgumentException} when any inside dimension is ≤ 0.
     */
    public static void requireInteriorPositive(String what, String dims, double T, double ins, double ind, double inh) {
        // Zero counts as too small, so a box with no interior is rejected too.
        if (ins <= 0 || ind <= 0 || inh <= 0) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "%s is too small for its %.0f mm walls: %s is %.0f × %.0f × %.0f mm",
                    what, T, dims, ins, ind, inh));
        }
    }

    /**
     * Throw when W can't hold the stacking crown (or the handle, when it is on and wider) plus
     * {@code cr} on each side.
     */
    static void requireWidthForCrownHandle(double W, double crownW, double handleW, boolean handle, double cr) {
        // When the handle is off, only the crown sets the floor, however wide the handle would be.
        double floor = handle ? Math.max(crownW, handleW) : crownW;
        double splitW = floor + 2 * cr;
        if (W < splitW) {
            // The message names the handle only when it is on and is what set the floor.
            String feature = (handle && handleW > crownW) ? "handle" : "stacking crown";
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "W (%.0f mm) is too narrow for the %.0f mm %s; use at least %.0f mm (or turn the handle off)",
                    W, floor, feature, splitW));
        }
    }
}
