/*
 * Converts a DecalFrame to and from five flat keys on a decal row. read is keyed on placement:
 * without it the frame is DecalFrame.NONE and the other four keys are ignored. write adds nothing
 * for a blank frame, so such a frame leaves the row without any of these keys. Enum names are
 * trimmed and uppercased before matching, and missing or non-numeric numbers read as 0.0.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.mark.DecalAnchor;
import ca.lanrazo.generative.mark.DecalFrame;
import ca.lanrazo.generative.mark.DecalPlacement;

import java.util.Locale;
import java.util.Map;

/** The YAML spelling of a {@link DecalFrame}: the five fields it flattens into. */
final class DecalFrameRows {

    private DecalFrameRows() {
    }

    static DecalFrame read(Map<String, Object> row) {
        DecalPlacement placement = enumValue(row, "placement", DecalPlacement.class);
        if (placement == null) {
            return DecalFrame.NONE;
        }
        // An absent anchor reaches DecalFrame as null.
        return new DecalFrame(placement, number(row.get("placementMargin")),
                enumValue(row, "anchor", DecalAnchor.class),
                number(row.get("offsetX")), number(row.get("offsetY")));
    }

    static void write(Map<String, Object> row, DecalFrame frame) {
        if (frame.isBlank()) {
            return;
        }
        row.put("placement", frame.placement().name());
        row.put("placementMargin", frame.margin());
        row.put("anchor", frame.anchor().name());
        row.put("offsetX", frame.offsetX());
        row.put("offsetY", frame.offsetY());
    }

    private static <E extends Enum<E>> E enumValue(Map<String, Object> row, String key, Class<E> type) {
        Object raw = row.get(key);
        if (raw == null) {
            return null;
        }
        // Trimming and uppercasing make "x" and " X " match the same constant.
        String name = String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException badValue) {
            // The message names the key and the raw value that failed to match.
            throw new IllegalArgumentException("unknown " + key + ": " + raw, badValue);
        }
    }

    private static double number(Object node) {
        // Only YAML numbers count, so a quoted "3" reads as 0.0 rather than being parsed.
        return node instanceof Number n ? n.doubleValue() : 0.0;
    }
}
