package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The standard maker marking for the underside of a panel: the fabrication lines (order number,
 * serial number), the sizing table, and the maker mark and QR. Engraved with
 * {@link MakerMark#engrave(Part, double, double, List, List, boolean, boolean, boolean,
 * MakerIdentity)} via {@link #apply}.
 *
 * <p>Params read: {@code SIZING}, {@code MAKER_MARK}, {@code MAKER_QR}, {@code ORDER_NO} and
 * {@code SERIAL_NO}.
 */
public final class BottomBranding {

    /** {@code Branding} — the param-panel section the bottom controls sit under. */
    private static final String GROUP = "Branding";

    /**
     * Static helpers only; the block keeps no state between calls.
     */
    private BottomBranding() {}

    /**
     * This block's contribution to a product's param schema: the sizing switch, so the user can
     * omit the size table from the underside.
     */
    public static List<ParamSpec> params() {
        // Only SIZING is contributed here; MAKER_MARK, MAKER_QR, ORDER_NO and SERIAL_NO are read
        // but must be declared by the product's own schema.
        return List.of(sizingFlag());
    }

    /** Whether {@code p} asks for the maker QR; off by default. */
    public static boolean makerQrEnabled(Params p) {
        // Only the exact value "yes" turns the QR on; any other value, including "Yes", leaves it
        // off.
        return "yes".equals(p.getString("MAKER_QR", "no"));
    }

    /** The sizing-table switch as a param, for a product to lift into its schema. */
    public static ParamSpec sizingFlag() {
        return new ChoiceParam("SIZING", GROUP, "Size table",
                "engrave the outside/inside dimension table on the bottom", List.of("yes", "no"),
                List.of("Size table", "None"), "yes");
    }

    /** Whether {@code p} keeps the maker mark; on by default. */
    public static boolean makerMarkEnabled(Params p) {
        // Unlike the QR, a missing MAKER_MARK counts as "yes", so the mark is engraved unless
        // explicitly turned off.
        return "yes".equals(p.getString("MAKER_MARK", "yes"));
    }

    /**
     * The fabrication lines for {@code p} — order then serial — or an empty list if neither is set.
     */
    public static List<String> makerLines(Params p) {
        // Blank or whitespace-only numbers are dropped after trimming, so a set-but-blank field
        // adds no line.
        List<String> lines = new ArrayList<>();
        String order = p.getText("ORDER_NO", "").trim();
        String serial = p.getText("SERIAL_NO", "").trim();
        if (!order.isEmpty()) {
            lines.add("Order No. " + order);
        }
        if (!serial.isEmpty()) {
            lines.add("Serial No. " + serial);
        }
        return lines;
    }

    /** The order + serial numbers on one line, or empty when neither is set. */
    public static String identityLine(Params p) {
        // Three spaces separate the parts, e.g. "Order No. 12   Serial No. 7"; with one part set
        // there is no separator, and with none the result is "".
        return String.join("   ", makerLines(p));
    }

    /**
     * Engrave the whole block onto {@code panel} within the {@code areaWidth}×{@code areaLength}
     * underside area. {@code SIZING} gates the dimension table {@code dimTable}; the maker mark and
     * QR follow their own switches.
     */
    public static Part apply(Part panel, double areaWidth, double areaLength, List<MakerMark.Row> dimTable, Params p) {
        // Defaults to "yes" to match the default of the ChoiceParam built by sizingFlag.
        boolean showSizing = "yes".equals(p.getString("SIZING", "yes"));
        return MakerMark.engrave(panel, areaWidth, areaLength, makerLines(p), dimTable, makerMarkEnabled(p),
                showSizing, makerQrEnabled(p), MakerIdentity.from(p));
    }

    /** The OD/ID/Vol rows of the sizing table. */
    public static List<MakerMark.Row> sizeTable(String outside, String inside, String volume) {
        return List.of(new MakerMark.Row("OD", outside), new MakerMark.Row("ID", inside),
                new MakerMark.Row("Vol", volume));
    }

    /**
     * The three dimensions as whole numbers, {@code "A x B x C"} (e.g. {@code "78 x 128 x 56"}).
     */
    public static String sizeCaption(double lengthL, double widthW, double heightH) {
        // Locale.ROOT keeps the output free of locale-specific formatting; "%.0f" rounds half-up,
        // so 77.5 prints as 78.
        return String.format(Locale.ROOT, "%.0f x %.0f x %.0f", lengthL, widthW, heightH);
    }
}
