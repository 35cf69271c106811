/*
 * Turns stored decal and param strings into their run-time form: asset references become their
 * data, and other values are resolved as paths against base.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.mark.Decal;

import java.nio.file.Path;

final class AssetRefs {

    private AssetRefs() {
    }

    static String svgPayload(String kind, String payload, Path base, Assets assets) {
        // Payloads of non-svg decals pass through untouched.
        if (!"svg".equals(kind)) {
            return payload;
        }
        if (Assets.isRef(payload)) {
            return assets.materialize(payload);
        }
        // Inline svg markup is not a path, so only other payloads are resolved.
        return Decal.isInlineSvg(payload) ? payload : Yamls.resolvePath(payload, base);
    }

    static String decalFont(String kind, String font, Path base, Assets assets) {
        if (!"filledtext".equals(kind)) {
            return font;
        }
        return Assets.isRef(font) ? assets.materialize(font) : Yamls.resolvePath(font, base);
    }

    static String fileParam(String value, Path base, Assets assets) {
        return Assets.isRef(value) ? assets.materialize(value) : Yamls.resolvePath(value, base);
    }
}
