package ca.lanrazo.generative.product;

import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.TextParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared schema assembly for {@link Product}s: the production-identity block
 * ({@link #identityParams}), appended by {@link #schema} to every product's
 * own parameters — a pick-one {@link ChoiceParam} toggle for the maker's mark,
 * editable {@link TextParam}s for name, URL and serial number, and a QR toggle.
 */
public final class ProductSupport {

    private ProductSupport() {}

    private static final String GROUP = "Production";

    /** The sample maker name used as the form default. */
    public static final String DEFAULT_MAKER_NAME = "Sample Shop Ltd.";

    /** The sample maker URL (see {@link #DEFAULT_MAKER_NAME}). */
    public static final String DEFAULT_MAKER_URL = "sample-shop.example";

    /**
     * Production identity — the maker's mark, name, URL, QR toggle and serial
     * number, shared by all products, in display order.
     */
    public static List<ParamSpec> identityParams() {
        // Defaults must lie within each choice's options, or the ChoiceParam constructor throws
        // every time this is called.
        return List.of(
                new ChoiceParam("MAKER_MARK", GROUP, "Maker's mark",
                        "engrave the maker's mark (name, url, QR, and the order/serial)",
                        List.of("yes", "no"), List.of("Maker's mark", "None"),
                        "yes"),
                new TextParam("MAKER_NAME", GROUP, "Maker name",
                        "shop name engraved in the maker's mark (blank = sample identity)",
                        DEFAULT_MAKER_NAME, "text"),
                new TextParam("MAKER_URL", GROUP, "Maker URL",
                        "shop url engraved beneath the name; the maker's QR encodes https://<url>",
                        DEFAULT_MAKER_URL, "text"),
                new ChoiceParam("MAKER_QR", GROUP, "Maker QR",
                        "include the QR in the maker's mark (off = text-only, laser-friendly)",
                        List.of("yes", "no"), List.of("QR + text", "Text only"),
                        "no"),
                new TextParam("SERIAL_NO", GROUP, "Serial no.",
                        "per-unit serial number (blank = none); numeric values auto-increment across copies",
                        "", "text"));
    }

    /**
     * Assembles a public parameter list: the product's own params, then the
     * shared {@link #identityParams}.
     */
    public static ParamSchema schema(List<ParamSpec> ownParams) {
        // Copied into a mutable list so appending does not touch the caller's list, which may be
        // immutable.
        List<ParamSpec> specs = new ArrayList<>(ownParams);
        // The identity params come after the product's own, so their x-order values continue after
        // them. Names that clash with the product's own names are not detected.
        specs.addAll(identityParams());
        return new ParamSchema(specs);
    }

}
