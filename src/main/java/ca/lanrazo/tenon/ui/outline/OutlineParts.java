package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.PartPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Groups the engine's flat part placements into per-item part collections for
 * the outline. The placement scope carries the item's index token
 * ({@code item-<i>}); a part is listed once per item, by first occurrence.
 */
public final class OutlineParts {

    private OutlineParts() {}

    public static Map<Integer, List<PartInfo>> byItem(List<PartPlacement> placements) {
        // Insertion order keeps items in the order their first placement appears.
        Map<Integer, List<PartInfo>> byItem = new LinkedHashMap<>();
        Map<Integer, Set<String>> seen = new HashMap<>();
        for (PartPlacement placement : placements) {
            OptionalInt index = itemIndex(placement.scope());
            // Placements without a readable item token are dropped, not grouped.
            if (index.isEmpty()) {
                continue;
            }
            int item = index.getAsInt();
            // add returns false for a repeat name, so a part placed several times for one item is
            // listed once, with the sizes of its first placement.
            if (seen.computeIfAbsent(item, key -> new HashSet<>()).add(placement.name())) {
                byItem.computeIfAbsent(item, key -> new ArrayList<>())
                        .add(new PartInfo(placement.name(), placement.localWidth(), placement.localHeight()));
            }
        }
        return byItem;
    }

    /**
     * The item index from the first {@code item-<i>} token of a whitespace-separated
     * scope; empty if absent or malformed.
     */
    static OptionalInt itemIndex(String scope) {
        if (scope == null) {
            return OptionalInt.empty();
        }
        // Only the first item- token counts; if its number is malformed the scope is empty, even
        // when a later token would parse.
        for (String token : scope.split("\\s+")) {
            if (token.startsWith("item-")) {
                try {
                    // For "item-3" this gives 3; "item-" alone or "item-x" fails to parse.
                    return OptionalInt.of(Integer.parseInt(token.substring("item-".length())));
                } catch (NumberFormatException e) {
                    return OptionalInt.empty();
                }
            }
        }
        return OptionalInt.empty();
    }
}
