package ca.lanrazo.tenon.api;

/** A decal on a part face. {@code kind} selects how {@code payload} is drawn, inside the box given by
 *  {@code x}/{@code y}/{@code width}/{@code height} and turned by {@code quarterTurns}. {@code placement} says how
 *  the content fits the box ("" when unset), {@code anchor} where the box sits ("center" when unset), with
 *  {@code placementMargin} as an inset and {@code offsetX}/{@code offsetY} as fine nudges. */
public record Decal(String part, String kind, String payload,
                    double x, double y, double width, double height,
                    int quarterTurns, String block, String font,
                    String placement, double placementMargin,
                    String anchor, double offsetX, double offsetY) {
    /** A decal with no font. */
    public Decal(String part, String kind, String payload,
                 double x, double y, double width, double height, int quarterTurns, String block) {
        // Passes an empty font, so this chains to the ten-argument constructor and then on to the
        // canonical one.
        this(part, kind, payload, x, y, width, height, quarterTurns, block, "");
    }

    /** A decal with no placement, margin, anchor or offset. */
    public Decal(String part, String kind, String payload,
                 double x, double y, double width, double height, int quarterTurns, String block, String font) {
        // Blank placement and anchor are normalised by the compact constructor: anchor becomes
        // "center", and margin and offsets are zero.
        this(part, kind, payload, x, y, width, height, quarterTurns, block, font, "", 0, "", 0, 0);
    }

    /**
     * Null font and placement become "", and a null or empty anchor becomes "center", so readers
     * never see null in these three fields.
     */
    public Decal {
        font = font == null ? "" : font;
        placement = placement == null ? "" : placement;
        anchor = anchor == null || anchor.isEmpty() ? "center" : anchor;
    }
}
