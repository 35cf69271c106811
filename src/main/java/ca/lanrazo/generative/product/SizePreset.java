package ca.lanrazo.generative.product;

import java.util.Map;

/**
 * A named one-tap preset for a {@link Product}: a label a user sees and the
 * parameter values that realize it, keyed by the product's {@link
 * ca.lanrazo.generative.param.ParamSchema} parameter names.
 */
public record SizePreset(String id, String label, Map<String, Object> params) {
    public SizePreset {
        // The preset keeps its own immutable copy; Map.copyOf rejects null keys and null values.
        params = Map.copyOf(params);
    }
}
