package ca.lanrazo.generative.io;

import ca.lanrazo.generative.ManualLayout;
import ca.lanrazo.generative.PlacedPiece;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A manual layout's YAML form: a bare list of placements, each one a piece on a board, with no
 * wrapping mapping.
 */
final class LayoutIo {
    private LayoutIo() {
    }

    /** Builds the layout from its YAML placement list; an absent key is an empty layout. */
    static ManualLayout read(Object node) {
        // An absent layout: key reads as the empty layout, and save writes no key for an empty
        // layout, so the round trip is stable.
        if (node == null) {
            return ManualLayout.empty();
        }
        if (!(node instanceof List<?> list)) {
            throw new IllegalArgumentException("\"layout\" must be a YAML list");
        }
        List<PlacedPiece> pieces = new ArrayList<>(list.size());
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> m)) {
                throw new IllegalArgumentException("a layout placement must be a YAML mapping");
            }
            // Missing fields read as an empty piece id or zero; board and rotation are rounded to
            // whole numbers, so rotation 89.6 becomes 90.
            pieces.add(new PlacedPiece(string(m.get("piece")),
                    (int) Math.round(number(m.get("board"))),
                    number(m.get("x")), number(m.get("y")),
                    (int) Math.round(number(m.get("rotation")))));
        }
        return new ManualLayout(pieces);
    }

    /** Renders the layout as its YAML placement list, as read back by {@link #read}. */
    static List<Map<String, Object>> write(ManualLayout layout) {
        List<Map<String, Object>> out = new ArrayList<>(layout.pieces().size());
        // The keys and types written here match those read by read, so placements survive a save
        // and load unchanged.
        for (PlacedPiece p : layout.pieces()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("piece", p.pieceId());
            m.put("board", p.board());
            m.put("x", p.x());
            m.put("y", p.y());
            m.put("rotation", p.rotationDeg());
            out.add(m);
        }
        return out;
    }

    private static double number(Object n) {
        return n instanceof Number num ? num.doubleValue() : 0;
    }

    private static String string(Object n) {
        return n == null ? "" : String.valueOf(n);
    }
}
