package ca.lanrazo.generative.mark.font;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the built-in single-stroke Hershey fonts, by family and weight.
 * Names are canonical ({@code Hershey-<Family>[-Bold]}); short aliases
 * ({@code sans}, {@code serif}, {@code script}, {@code gothic}, plus the
 * {@code -bold} suffix) resolve as well.
 */
public final class LineFonts {

    private LineFonts() {}

    /** Name of the default line font. */
    public static final String DEFAULT = "Hershey-Sans";

    /**
     * BUILT_IN is initialized before ALIASES. The insertion order of the LinkedHashMap in register
     * sets the order of names() and of the error message.
     */
    private static final Map<String, LineFont> BUILT_IN = register();

    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("sans", "Hershey-Sans"),
            Map.entry("serif", "Hershey-Serif"),
            Map.entry("script", "Hershey-Script"),
            Map.entry("gothic", "Hershey-Gothic"),
            Map.entry("sans-bold", "Hershey-Sans-Bold"),
            Map.entry("italic", "Hershey-Italic"),
            Map.entry("serif-bold", "Hershey-Serif-Bold"),
            Map.entry("script-bold", "Hershey-Script-Bold"),
            Map.entry("gothic-german", "Hershey-Gothic-German"),
            Map.entry("hershey-sans", "Hershey-Sans"),
            Map.entry("hershey-serif", "Hershey-Serif"),
            Map.entry("hershey-script", "Hershey-Script"),
            Map.entry("hershey-gothic", "Hershey-Gothic"),
            Map.entry("hershey-sans-bold", "Hershey-Sans-Bold"));

    private static Map<String, LineFont> register() {
        Map<String, LineFont> fonts = new LinkedHashMap<>();
        // Each font is keyed by its own name(). Two faces with the same name would leave only the
        // later one registered.
        for (LineFont font : List.of(HersheyFont.FONT, HersheySerif.FONT,
                HersheyScript.FONT, HersheyGothic.FONT, HersheySansBold.FONT,
                HersheyItalic.FONT, HersheySerifBold.FONT,
                HersheyScriptBold.FONT, HersheyGothicGerman.FONT)) {
            fonts.put(font.name(), font);
        }
        return fonts;
    }

    /**
     * Resolve a font by name or alias. {@code name == ""} returns the default
     * face. Unknown names throw rather than falling back.
     */
    public static LineFont byName(String name) {
        if (name.isEmpty()) return defaultFont();
        // A name that is not an alias is looked up unchanged, so canonical names work directly.
        // Alias lookup is case-sensitive, so only the listed lowercase forms resolve.
        LineFont font = BUILT_IN.get(ALIASES.getOrDefault(name, name));
        if (font == null) {
            throw new IllegalArgumentException(
                    "unknown engraving font: " + name + " (available: " + names() + ")");
        }
        return font;
    }

    public static LineFont defaultFont() {
        // This is null if no registered font is named DEFAULT.
        return BUILT_IN.get(DEFAULT);
    }

    /** All registered face names, in registration order. */
    public static List<String> names() {
        return List.copyOf(BUILT_IN.keySet());
    }
}
