package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.product.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the retired box branding keys ({@code LOGO_PATH}, {@code WATERMARK_PATH}, ...) from a
 * param map and converts them into the equivalent decals.
 */
public final class LegacyBranding {

    /** The logo asset key. */
    private static final String LOGO_PATH = "LOGO_PATH";

    /** The watermark asset key. */
    private static final String WATERMARK_PATH = "WATERMARK_PATH";

    /** All retired branding keys. */
    private static final Set<String> KEYS = Set.of(LOGO_PATH, "LOGO_WIDTH_FRAC", "LOGO_HEIGHT_FRAC",
            WATERMARK_PATH, "WM_INSET", "WM_SIZE");

    /** The only products the retired keys apply to. */
    private static final Set<String> BOXES = Set.of("pinned_box", "project_box");

    private LegacyBranding() {}

    /** Did any of the retired keys arrive in this param map? */
    public static boolean present(Map<String, Object> params) {
        // True if any retired key is present, even one with a blank value.
        return KEYS.stream().anyMatch(params::containsKey);
    }

    /** Drop the retired keys from {@code params}. */
    public static void strip(Map<String, Object> params) {
        // Mutates the given map, which must be modifiable.
        params.keySet().removeAll(KEYS);
    }

    /**
     * The decals the keys named, or none for a product the keys do not apply to. The logo goes
     * centred on the long wall above a field band of {@code H / 10 + T}; the watermark goes on the
     * end wall, inset from its corner.
     */
    public static List<Decal> toDecals(Product product, Map<String, Object> params, double stockT) {
        if (!BOXES.contains(product.id())) {
            return List.of();
        }
        // A dimension the map lacks uses the product schema default, or 0 if the schema lacks it.
        double l = number(params, "L", schemaDefault(product, "L"));
        double w = number(params, "W", schemaDefault(product, "W"));
        double h = number(params, "H", schemaDefault(product, "H"));
        double t = number(params, "T", stockT);

        // E.g. H=80, T=3 gives a field bottom of 11; the logo is centred at y=45.5 within a band
        // 69 high.
        double fieldBottom = h / 10.0 + t;
        List<Decal> decals = new ArrayList<>(2);

        String logo = string(params.get(LOGO_PATH));
        if (!logo.isEmpty()) {
            double widthFrac = number(params, "LOGO_WIDTH_FRAC", 0.50);
            double heightFrac = number(params, "LOGO_HEIGHT_FRAC", 0.55);
            decals.add(new Decal("long_wall", "svg", logo,
                    l / 2.0, (fieldBottom + h) / 2.0,
                    widthFrac * l, heightFrac * (h - fieldBottom),
                    0, "logo"));
        }

        String watermark = string(params.get(WATERMARK_PATH));
        if (!watermark.isEmpty()) {
            double inset = number(params, "WM_INSET", 32.0);
            double size = number(params, "WM_SIZE", 18.0);
            decals.add(new Decal("end_wall", "svg", watermark,
                    w - inset, inset, size, size, 0, "watermark"));
        }
        return decals;
    }

    private static double schemaDefault(Product product, String key) {
        for (ParamSpec spec : product.schema().specs()) {
            // Only a NumberParam named this key supplies a default.
            if (spec.name().equals(key) && spec instanceof NumberParam n) {
                return n.defaultNumber();
            }
        }
        return 0.0;
    }

    private static double number(Map<String, Object> params, String key, double fallback) {
        Object value = params.get(key);
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        // Numeric strings are accepted; blank or unparsable strings fall back.
        if (value instanceof String s && !s.isBlank()) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static String string(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
