package ca.lanrazo.tenon.ui.preview;

/**
 * The sizing summary line under the stock fields: "2 parts · 14 pieces", plus an overflow callout
 * when pieces don't fit the board.
 */
public final class SizingSummary {
    private SizingSummary() {
    }

    /** e.g. {@code 2 parts · 14 pieces}. */
    public static String line(int parts, int pieces) {
        // No singular form is chosen, so a count of 1 reads "1 parts".
        return parts + " parts \u00b7 " + pieces + " pieces";
    }

    /** Appended when some pieces don't fit the board. */
    public static String overflow(int unplaced) {
        // The leading two spaces separate it from the line it is appended to.
        return "  \u26a0 " + unplaced + " piece(s) don't fit the board";
    }
}
