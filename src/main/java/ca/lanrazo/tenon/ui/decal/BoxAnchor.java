package ca.lanrazo.tenon.ui.decal;

import java.util.Locale;

/**
 * Which point of a fit box a part position describes, so the user can say "this corner goes here"
 * instead of reasoning about the box's own centre. Coordinates are part coordinates with Y up, so the
 * top anchors sit above the centre.
 *
 * <p>The value also owns its own short token, so writers and readers never spell the names apart.
 */
public enum BoxAnchor {

    CENTER, TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

    /** The point of {@code box} named by this anchor, in part coordinates (Y up). */
    public Point pointOn(DecalPlacement box) {
        // Offsets come from the unturned width and height, not the footprint, so a turned box
        // anchors on its drawn size.
        Point offset = offset(box.width(), box.height());
        return new Point(box.x() + offset.x(), box.y() + offset.y());
    }

    /**
     * The box centre that puts this anchor of a box of the given size at {@code (x, y)} (part
     * coordinates, Y up) — the inverse of {@link #pointOn}.
     */
    public Point centreFrom(double x, double y, double width, double height) {
        // Subtracting the same offset that pointOn adds makes the two exact inverses for any size.
        Point offset = offset(width, height);
        return new Point(x - offset.x(), y - offset.y());
    }

    private Point offset(double width, double height) {
        // Each switch covers every constant with no default, so adding an anchor fails to compile
        // until it is placed.
        double dx = switch (this) {
            case CENTER, TOP_CENTER, BOTTOM_CENTER -> 0;
            case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> -width / 2;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> width / 2;
        };
        double dy = switch (this) {
            case CENTER, MIDDLE_LEFT, MIDDLE_RIGHT -> 0;
            // Y is up, so top anchors add half the height: a 10 mm tall box puts TOP_CENTER at
            // centre y + 5.
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> height / 2;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> -height / 2;
        };
        return new Point(dx, dy);
    }

    /** The anchor's short name: the constant's name in lower case. */
    public String token() {
        // Locale.ROOT keeps the lower-casing stable under locales with special casing rules.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The anchor a short name spells; an unknown name fails with an {@link IllegalArgumentException}. */
    public static BoxAnchor from(String token) {
        try {
            // Upper-casing accepts any letter case; a null token throws a NullPointerException,
            // not the wrapped error.
            return valueOf(token.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException badValue) {
            throw new IllegalArgumentException("unknown anchor: " + token, badValue);
        }
    }
}
