package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.operation.CutDirection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Built-in material presets keyed by (tool-asset name, material). A match
 * materializes a {@link BaseToolPreset} via {@link #applyTo(Tool)}.
 */
public final class MaterialPresetCatalog {

    /** Material keys — exact, case-sensitive. */
    public static final String FR4 = "FR4";
    public static final String BRASS = "Brass";

    /** (toolName, material) → recipe. Insertion-ordered for stable materials()/toolsForMaterial(). */
    private record Key(String toolName, String material) {}

    /**
     * Unmodifiable, so the catalog cannot change after class loading.
     */
    private static final Map<Key, PresetParameters> RECIPES = buildRecipes();

    private MaterialPresetCatalog() {}

    /** The recipe for a tool + material, or empty when the tool isn't in the catalog for it. */
    public static Optional<PresetParameters> recipeFor(Tool tool, String material) {
        if (tool == null || material == null) return Optional.empty();
        // Matched by the tool's name, so any tool with the same name gets the same recipe.
        return Optional.ofNullable(RECIPES.get(new Key(tool.getName(), material)));
    }

    /** Materials available for user selection: the distinct material keys, in catalog order. */
    public static Set<String> materials() {
        return RECIPES.keySet().stream()
                .map(Key::material)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Tool names that have presets for a material, in catalog order. */
    public static List<String> toolsForMaterial(String material) {
        return RECIPES.keySet().stream()
                .filter(k -> k.material().equals(material))
                .map(Key::toolName)
                .toList();
    }

    /**
     * Materialize every catalog entry that names this tool, overlaying onto an
     * existing preset for the same material instead of creating a second one.
     */
    public static void applyTo(Tool tool) {
        if (tool == null) return;
        for (var entry : RECIPES.entrySet()) {
            Key key = entry.getKey();
            if (!key.toolName().equals(tool.getName())) continue;

            PresetParameters recipe = entry.getValue();
            BaseToolPreset target = null;
            // Only the first BaseToolPreset with this material is overlaid; presets of other types
            // with the same material are passed over.
            for (ToolPreset existing : tool.getPresets()) {
                if (key.material().equals(existing.getMaterial())
                        && existing instanceof BaseToolPreset basePreset) {
                    target = basePreset;
                    break;
                }
            }
            if (target == null) {
                // The material doubles as the preset name.
                target = new BaseToolPreset(UUID.randomUUID(), key.material(), tool, key.material());
                // Parameters are applied before the preset is added, so the tool's set never holds
                // an empty preset.
                target.applyParameters(recipe);
                tool.addPreset(target);
            } else {
                // The overlay writes only fields the recipe sets, so the user's other values stay
                // as they were.
                target.applyParameters(recipe);
            }
        }
    }

    private static Map<Key, PresetParameters> buildRecipes() {
        Map<Key, PresetParameters> recipes = new LinkedHashMap<>();

        // --- FR4 (glass-fiber PCB) ---
        recipes.put(new Key("0.98mm PCB End Mill", FR4), PresetParameters.builder()
                .hFeedRate(100.0).vFeedRate(35.0).depthOfCut(0.2).stepover(0.4)
                .rpm(15000)
                .direction(CutDirection.CLIMB).finishPass(0.0)
                .build());
        recipes.put(new Key("1/16\" 2-Flute Upcut", FR4), PresetParameters.builder()
                .hFeedRate(150.0).vFeedRate(50.0).depthOfCut(0.2).stepover(0.4)
                .rpm(15000)
                .direction(CutDirection.CLIMB).finishPass(0.0)
                .build());
        recipes.put(new Key("1/4\" 60 deg V-bit (Nano Blue)", FR4), PresetParameters.builder()
                .hFeedRate(80.0).vFeedRate(25.0).depthOfCut(0.15)
                .rpm(12000)
                .direction(CutDirection.CLIMB).finishPass(0.05)
                .build());
        recipes.put(new Key("1/4\" 90 deg V-bit (Nano Blue)", FR4), PresetParameters.builder()
                .hFeedRate(100.0).vFeedRate(30.0).depthOfCut(0.2)
                .rpm(12000)
                .direction(CutDirection.CLIMB).finishPass(0.05)
                .build());
        recipes.put(new Key("0.25mm Radius Tapered Ball Mill", FR4), PresetParameters.builder()
                .hFeedRate(80.0).vFeedRate(25.0).depthOfCut(0.15).stepover(0.2)
                .rpm(20000)
                .direction(CutDirection.CLIMB).finishPass(0.05)
                .build());

        // --- Brass ---
        recipes.put(new Key("0.25mm Radius Tapered Ball Mill", BRASS), PresetParameters.builder()
                .hFeedRate(100.0).vFeedRate(40.0).depthOfCut(0.25).stepover(0.2)
                .rpm(20000)
                .direction(CutDirection.CLIMB).finishPass(0.0)
                .build());

        // LinkedHashMap keeps the insertion order that materials() and toolsForMaterial() report.
        return Collections.unmodifiableMap(recipes);
    }
}
