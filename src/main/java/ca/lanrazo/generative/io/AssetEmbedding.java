/*
 * Swaps svg payloads, decal fonts and file-valued params for asset references from an
 * AssetCollector, rewriting the given maps in place.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.TextParam;
import ca.lanrazo.generative.product.Product;

import java.util.List;
import java.util.Map;

final class AssetEmbedding {

    private AssetEmbedding() {
    }

    static void embed(List<Map<String, Object>> decalRows, AssetCollector collector) {
        for (Map<String, Object> decal : decalRows) {
            String kind = String.valueOf(decal.get("kind"));
            // Only svg decals with a string payload change; rows of other kinds keep their
            // payload.
            if ("svg".equals(kind) && decal.get("payload") instanceof String payload) {
                decal.put("payload", collector.embedSvg(payload));
            }
            // An empty font string is left alone and not read as a path.
            if ("filledtext".equals(kind) && decal.get("font") instanceof String font && !font.isEmpty()) {
                decal.put("font", collector.embedFont(font));
            }
        }
    }

    // File-valued catalog params: FONT is embedded as font data, every other one as svg text.
    static void embedParams(Product product, Map<String, Object> params, AssetCollector collector) {
        for (ParamSpec spec : product.schema().specs()) {
            if (spec instanceof TextParam text && "file".equals(text.widget())
                    && params.get(text.name()) instanceof String value && !value.isEmpty()) {
                params.put(text.name(), "FONT".equals(text.name())
                        ? collector.embedFont(value) : collector.embedSvg(value));
            }
        }
    }
}
