package ca.lanrazo.tenon.ui.cam;

import ca.lanrazo.tenon.api.cam.CamTool;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The material choices a tool list can be narrowed to in the stock panel — pure.
 *
 * <p>Only materials some tool actually carries are offered. This class owns both halves: the set to
 * offer, and the choice to seed it from.
 */
public final class ToolMaterials {

    private ToolMaterials() {
    }

    /**
     * The materials some tool in {@code tools} is cut for, deduplicated and sorted — what the picker
     * lists. A tool with no material contributes nothing.
     */
    public static List<String> available(List<CamTool> tools) {
        // A TreeSet sorts by natural string order, so case matters: "Oak" sorts before "ash".
        SortedSet<String> materials = new TreeSet<>();                 // deduplicated + sorted in one step
        for (CamTool tool : tools) {
            // Blank materials are skipped as well as null, so the picker never lists an empty
            // entry.
            if (tool.material() != null && !tool.material().isBlank()) {
                materials.add(tool.material());
            }
        }
        // The copy is unmodifiable, so callers cannot alter the picker's list.
        return List.copyOf(materials);
    }

    /**
     * The material to preselect: the stock material when it is among {@code materials}, otherwise
     * {@code null} so no narrowing is applied.
     */
    public static String preferred(List<String> materials, String stockMaterial) {
        // A stock material that no tool carries yields null rather than a choice the picker cannot
        // show.
        return (stockMaterial != null && materials.contains(stockMaterial)) ? stockMaterial : null;
    }
}
