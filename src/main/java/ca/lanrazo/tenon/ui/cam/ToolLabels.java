package ca.lanrazo.tenon.ui.cam;

import java.util.Locale;

/**
 * How a library tool is written out for a person to read — pure.
 *
 * <p>A diameter means nothing for the laser, so a laser row is labelled with its kind and says nothing
 * about size. The check is the kind string {@code "laser"}.
 */
public final class ToolLabels {

    private ToolLabels() {
    }

    /** The laser's catalogue kind — the beam drawn as a tool, carrying no size. */
    private static final String KIND_LASER = "laser";

    /** True for the laser: a beam, not a spinning bit. */
    public static boolean isLaser(String kind) {
        // Equals is called on the constant, so a null kind is simply not the laser rather than a
        // null pointer.
        return KIND_LASER.equals(kind);
    }

    /**
     * One line for a stock table: what the tool is, and its diameter. A spindle tool reads
     * "name · Ø4.00 mm · stub endmill"; the laser reads "name · laser".
     */
    public static String describe(String name, String kind, double diameterMm) {
        // Passing a null tool name makes the head just the name, with no trailing separator.
        return describe(name, null, kind, diameterMm);
    }

    /**
     * One line for a stock table: the {@code preset}, followed by the {@code toolName} when one is given,
     * then the diameter and kind. The laser shows its kind instead of a size.
     */
    public static String describe(String preset, String toolName, String kind, double diameterMm) {
        // A blank tool name is dropped along with a null one, so the line never shows an empty " ·
        // ·" segment.
        String head = (toolName == null || toolName.isBlank()) ? preset : preset + " · " + toolName;
        if (isLaser(kind)) {
            return head + " · laser";
        }
        // Locale.ROOT keeps the decimal point a dot whatever the machine's locale; 4 prints as
        // "4.00".
        return head + " · Ø" + String.format(Locale.ROOT, "%.2f", diameterMm)
                + " mm · " + kindLabel(kind);
    }

    /** A tool kind in readable words — "stub_endmill" reads as "stub endmill"; no kind reads as "bit". */
    private static String kindLabel(String kind) {
        // Only underscores are rewritten; the kind is not otherwise cased or trimmed.
        return kind == null ? "bit" : kind.replace('_', ' ');
    }
}
