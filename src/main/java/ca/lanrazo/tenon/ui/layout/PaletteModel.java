package ca.lanrazo.tenon.ui.layout;

import ca.lanrazo.tenon.api.LayoutPiece;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure palette model for the manual-layout part tray: groups the unplaced parts into
 *  identical-piece stacks so the tray shows one row per (scope, part) with a "qty to place" count —
 *  the operator places each instance individually. No JavaFX; unit-testable. */
public final class PaletteModel {

    private PaletteModel() { }

    /** One palette stack: a single part and the ids of its identical unplaced instances. */
    public record Group(String scope, String part, List<String> pieceIds) {
        public Group { pieceIds = List.copyOf(pieceIds); }
        public int count() { return pieceIds.size(); }
    }

    /** Group unplaced parts by (scope, part), preserving first-seen order. */
    public static List<Group> group(List<LayoutPiece> unplaced) {
        LinkedHashMap<String, List<String>> byKey = new LinkedHashMap<>();
        LinkedHashMap<String, String[]> labels = new LinkedHashMap<>();
        for (LayoutPiece p : unplaced) {
            String key = p.scope() + "\u0000" + p.part();
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(p.pieceId());
            labels.putIfAbsent(key, new String[] { p.scope(), p.part() });
        }
        List<Group> out = new ArrayList<>(byKey.size());
        for (Map.Entry<String, List<String>> e : byKey.entrySet()) {
            String[] l = labels.get(e.getKey());
            out.add(new Group(l[0], l[1], e.getValue()));
        }
        return out;
    }
}
