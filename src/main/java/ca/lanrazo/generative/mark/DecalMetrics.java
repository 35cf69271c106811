package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.Readout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills tokens in decal payloads with values from the product, so an engraving can state the
 * dimensions of the product it sits on.
 *
 * <p>Two token forms: {@code {{Label}}} resolves to a {@link Readout} of the product (or a maker
 * identity value), and {@code {NAME}} resolves to a parameter value.
 */
public final class DecalMetrics {

    /** {@code {{Label}}} — a readout, matched by its slugged label. */
    private static final Pattern METRIC = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_ ]+?)\\s*\\}\\}");
    /** {@code {NAME}} — a parameter value. */
    private static final Pattern PARAM = Pattern.compile("(?<!\\{)\\{([A-Za-z0-9_]+)\\}(?!\\})");

    private DecalMetrics() {}

    /**
     * {@code decals} with every token rewritten. An unknown {@code {{token}}} is left as written;
     * an unset {@code {NAME}} becomes empty.
     */
    public static List<Decal> fill(List<Decal> decals, Product product, Params params) {
        List<Readout> readouts = readouts(product, params);
        List<Decal> out = new ArrayList<>(decals.size());
        for (Decal d : decals) {
            String payload = fill(d.payload(), readouts, params);
            // An unchanged payload keeps the original decal instance.
            out.add(payload.equals(d.payload()) ? d : d.withPayload(payload));
        }
        return out;
    }

    /** A product's readouts under these values — empty where the params are invalid. */
    private static List<Readout> readouts(Product product, Params params) {
        try {
            return product.readouts(params);
        } catch (IllegalArgumentException invalidParams) {
            return List.of();
        }
    }

    /** {@code {{x}}} to its readout, then {@code {NAME}} to its parameter (empty if unset). */
    private static String fill(String text, List<Readout> readouts, Params params) {
        Matcher metric = METRIC.matcher(text);
        StringBuilder afterMetrics = new StringBuilder(text.length());
        while (metric.find()) {
            // Metrics run first; a {{token}} left unresolved stays intact and is not touched by
            // the param pass.
            String value = metric(key(metric.group(1)), readouts, params);
            metric.appendReplacement(afterMetrics,
                    Matcher.quoteReplacement(value != null ? value : metric.group(0)));
        }
        metric.appendTail(afterMetrics);

        Map<String, Object> values = params.toMap();
        Matcher param = PARAM.matcher(afterMetrics);
        StringBuilder out = new StringBuilder(afterMetrics.length());
        while (param.find()) {
            // Param names match exactly and are case-sensitive, unlike readout labels.
            Object value = values.get(param.group(1));
            param.appendReplacement(out,
                    Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        param.appendTail(out);
        return out.toString();
    }

    /**
     * The value of {@code {{token}}}, or {@code null} where neither the readouts nor the identity
     * resolve it. Readouts take precedence over identity tokens.
     */
    private static String metric(String token, List<Readout> readouts, Params params) {
        for (Readout r : readouts) {
            // First readout whose slugged label matches wins, so "Blank Length" and "blank_length"
            // collide.
            if (key(r.label()).equals(token)) {
                return r.value();
            }
        }
        return identity(token, params);
    }

    /** The order/serial number or maker identity text a token names, or {@code null}. */
    private static String identity(String token, Params params) {
        return switch (token) {
            // Unset order or serial resolves to "", not null, so the token is replaced by nothing.
            case "orderno" -> params.getText("ORDER_NO", "");
            case "serialno" -> params.getText("SERIAL_NO", "");
            case "makername" -> MakerIdentity.from(params).name();
            case "makerurl" -> MakerIdentity.from(params).url();
            case "makerqr" -> MakerIdentity.from(params).qrPayload();
            default -> null;
        };
    }

    /** {@code Blank Length} to {@code blanklength}. */
    private static String key(String label) {
        // Lowercases then strips everything outside a–z and 0–9, spaces and underscores included.
        return label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
