package ca.lanrazo.tenon.ui.preview;

import java.util.Map;

/**
 * The stock model: board size, material and thickness together. Immutable; {@code with(...)}
 * produces the next value after a single field edit. Starts from the {@link #EMPTY} state, or
 * {@link #from(Map)} when a sheet's defaults load.
 */
public record StockView(double boardWidth, double boardLength, String material, double thicknessMm) {

    /**
     * Zero sizes mean no board is known, which SheetView treats as unbounded and renders as one
     * panel.
     */
    private static final StockView EMPTY = new StockView(0, 0, null, 0);

    /** No sheet picked yet. */
    public static StockView empty() {
        return EMPTY;
    }

    /** Seed from a sheet's defaults map (board size, material and thickness). */
    public static StockView from(Map<String, Object> defaults) {
        // A missing key or a non-numeric value reads as 0, or null for material; the map itself
        // must not be null.
        return new StockView(
                num(defaults.get("SHEET_W")),
                num(defaults.get("SHEET_L")),
                str(defaults.get("MATERIAL")),
                num(defaults.get("T")));
    }

    /** A copy with one field updated by name. Unknown names return {@code this}. */
    public StockView with(String name, Object value) {
        // Names use the same keys as the defaults map, so an edit and a load address the same
        // field.
        return switch (name) {
            case "SHEET_W" -> new StockView(num(value), boardLength, material, thicknessMm);
            case "SHEET_L" -> new StockView(boardWidth, num(value), material, thicknessMm);
            case "MATERIAL" -> new StockView(boardWidth, boardLength, str(value), thicknessMm);
            case "T" -> new StockView(boardWidth, boardLength, material, num(value));
            default -> this;
        };
    }

    private static double num(Object o) {
        // Any Number type is accepted, so an Integer 1220 and a Double 1220.0 give the same width.
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    private static String str(Object o) {
        return o instanceof String s ? s : null;
    }
}
