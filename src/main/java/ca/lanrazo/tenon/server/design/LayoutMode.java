package ca.lanrazo.tenon.server.design;

import java.util.Locale;

/**
 * Auto versus manual layout — the facet's mode vocabulary. Owns the one coercion path
 * from a wire token.
 */
enum LayoutMode {
    AUTO, MANUAL;

    String wire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching trims whitespace and ignores case, so " Manual " parses as MANUAL.
     */
    static LayoutMode parse(String value) {
        if (value != null) {
            String v = value.trim().toLowerCase(Locale.ROOT);
            if (AUTO.wire().equals(v)) {
                return AUTO;
            }
            if (MANUAL.wire().equals(v)) {
                return MANUAL;
            }
        }
        // A null value or any other token is rejected here; there is no default mode.
        throw new IllegalArgumentException("mode must be auto or manual, got: " + value);
    }
}
