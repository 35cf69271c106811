package ca.lanrazo.tenon.ui.form;

import java.util.List;

/** Which file-chooser filters a plugin's {@code x-widget} uses. Pure data so it
 *  is unit-testable; {@link ParamForm} maps each {@link FileFilter} onto a JavaFX
 *  {@code FileChooser.ExtensionFilter}. */
public final class FileFilters {

    /** Always available so the user can still pick a file of an unexpected type. */
    private static final FileFilter ALL = new FileFilter("All files", List.of("*.*"));

    /**
     * Each chooser lists its natural filter first so it is the one preselected; ALL comes after it
     * as the fallback.
     */
    private static final FileFilter SVG = new FileFilter("SVG", List.of("*.svg"));
    private static final FileFilter FONTS =
            new FileFilter("Fonts", List.of("*.ttf", "*.otf"));

    /**
     * Holder of constant filter sets only; never instantiated.
     */
    private FileFilters() { }

    /** The filters for a file field whose widget hint is {@code widget} (e.g.
     *  {@code "svgfile"}, {@code "fontfile"}). Each offers its natural type plus an
     *  all-files fallback; an unknown widget gets a generic all/svg/fonts set so the
     *  field never silently loses the filter that would show the file. Never empty. */
    public static List<FileFilter> forWidget(String widget) {
        // A null widget is matched as the empty string, which falls to the default set instead of
        // throwing in the switch.
        return switch (widget == null ? "" : widget) {
            case "svg", "svgfile" -> List.of(SVG, ALL);
            case "font", "fontfile" -> List.of(FONTS, ALL);
            // An unknown widget opens on "All files" first, so no file is hidden by default.
            default -> List.of(ALL, SVG, FONTS);
        };
    }
}
