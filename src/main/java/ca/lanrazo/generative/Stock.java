package ca.lanrazo.generative;

import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.param.TextParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock and cutting parameters. The stock is the board (sheet size, thickness, edge handling, material,
 * mark decorations); the tool/clearance and the keep-stock width are the knobs that control how parts assemble
 * and are kept off one another, which together define the nesting {@linkplain #gap gap}.
 */
public final class Stock {

    /** Default spacing between packed parts (mm). */
    public static final double GAP_MM = 5.0;

    private Stock() {
    }

    /**
     * Builds the board parameter schema. Every spec sits in the one "Panel / Material" group, and
     * the list order is the order the specs reach ParamSchema.
     */
    public static ParamSchema schema() {
        final var m = "Panel / Material";
        // Each NumberParam takes a default followed by a min and a max, e.g. T defaults to 5.0
        // within 0.1..30.0. The fallbacks in keepStock and gap repeat the KEEP_STOCK and TOOL
        // defaults, so change both places together.
        final List<ParamSpec> specs = new ArrayList<>(List.of(
                new NumberParam("T", m, "Thickness (mm)",
                        "material thickness", 5.0, 0.1, 30.0),
                new NumberParam("SHEET_W", m, "Board width (mm)",
                        "stock board width", 1200.0, 10.0, 3000.0),
                new NumberParam("SHEET_L", m, "Board length (mm)",
                        "stock board length", 600.0, 10.0, 3000.0),
                new ChoiceParam("SHEET_EDGE_STOCK", m, "Solid board edge",
                        "treat the board edge as solid stock (real panel continues for clamping)",
                        List.of("yes", "no"), List.of("Clamp border", "Cut edge"), "no"),
                new TextParam("MATERIAL", m, "Material",
                        "stock material", "Baltic birch ply", "text"),
                new NumberParam("TOOL", m, "Cutter diameter (mm)",
                        "cutter diameter — drives nesting gap and minimum feature sizes", 3.175, 0.5, 12.7),
                new NumberParam("CLR", m, "Fit clearance (mm)",
                        "slack added to slots so parts assemble", 0.5, 0.0, 2.0),
                new NumberParam("TAB_RECESS", m, "Tab recess (mm)",
                        "how far finger/tab tips sit below the mating face (0 = flush)", 1.0, 0.0, 5.0),
                new ChoiceParam("SNUG", m, "Joint fit",
                        "press finger/tab joints together with no clearance (tight friction fit)",
                        List.of("no", "yes"), List.of("Slip fit", "Friction fit"), "no"),
                new TextParam("ORDER_NO", m, "Order no.",
                        "job order number engraved on each panel (blank = none)", "", "text"),
                new ChoiceParam("SHEET_FURNITURE", m, "Board marks",
                        "datum guides + panel number/order on each board",
                        List.of("yes", "no"), List.of("Marks", "None"), "yes"),
                new ChoiceParam("SHEET_NEST", m, "Nest in windows",
                        "pack small parts inside larger parts' cut-out openings to save board",
                        List.of("no", "yes"), List.of("Off", "Nest in windows"), "no"),
                new NumberParam("KEEP_STOCK", m, "Keep stock (mm)",
                        "solid stock kept between parts so tabs hold and scrap stays attached (0 = pack tight)",
                        3.0, 0.0, 25.0)));
        return new ParamSchema(specs);
    }

    /** Target width of solid stock kept between parts; {@code 0} packs tight. */
    public static double keepStock(Params stock) {
        // Clamps a negative stored value to 0, so a negative keep-stock packs tight and can never
        // shrink the gap below the tool-only branch of gap.
        return Math.max(0.0, stock.getDouble("KEEP_STOCK", 3.0));
    }

    /**
     * Gap used when packing parts: enough to keep the cutter clear, plus the solid {@linkplain #keepStock keep}
     * stock so interlocking tabs have something to hold and inter-part scrap persists.
     */
    public static double gap(Params stock) {
        // The fallback matches the TOOL schema default, 3.175.
        final double bit = stock.getDouble("TOOL", 3.175);
        final double keep = keepStock(stock);
        // With keep stock, the gap is the keep width plus a full cutter width on each side, e.g. 3
        // + 2 × 3.175 = 9.35 mm. With keep stock at 0 it is 1.2 × bit with a 2.5 mm floor, e.g.
        // 1.2 × 3.175 = 3.81 mm, and a 1 mm bit gives 2.5 mm.
        return keep > 0 ? keep + 2 * bit : Math.max(2.5, 1.2 * bit);
    }
}
