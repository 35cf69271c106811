package ca.lanrazo.tenon.ui.preview;

import ca.lanrazo.tenon.ui.cam.MachinePlan;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.FillRule;

/**
 * How one extracted sheet contour is drawn — the pure <b>stroke / fill / color</b> decision, kept separate
 * from the JavaFX scene building so the rules are testable without a JavaFX runtime. Style is derived from
 * the path's CSS class crossed with the {@link MachinePlan}:
 *
 * <ul>
 *   <li>a path with the {@code engrave} class token follows {@link MachinePlan#engraveIsLaser()}; anything
 *       else follows {@link MachinePlan#cutIsLaser()};</li>
 *   <li><b>router</b> strokes red, <b>laser</b> blue ({@link #ROUTER} / {@link #LASER});</li>
 *   <li>paths with the {@code filled} class token render as a fill with no stroke;</li>
 *   <li>paths with the {@code datum} class token render neutral grey and unfilled.</li>
 * </ul>
 *
 * @param stroke the layer's machine color
 * @param filled whether the layer renders as a fill (with no stroke) rather than a stroke
 */
public record ContourStyle(Color stroke, boolean filled) {

    /** Router toolpaths: red. */
    static final Color ROUTER = Color.web("#d32f2f");

    /** Laser toolpaths: blue. */
    static final Color LASER = Color.web("#1565c0");

    /** Reference (datum) paths: grey. */
    static final Color REFERENCE = Color.web("#9e9e9e");

    /**
     * Styles one extracted contour: its machine color and whether it renders as a fill. Color says
     * operation and fill says shape type.
     */
    public static ContourStyle from(SheetPath path, MachinePlan machines) {
        String cssClass = path.cssClass();
        // Datum wins over every other token: a datum path is grey and never filled, whatever its
        // engrave or filled tokens or the machine plan say.
        if (hasToken(cssClass, "datum")) {
            return new ContourStyle(REFERENCE, false);
        }
        boolean engrave = hasToken(cssClass, "engrave");
        // Only the engrave token picks the engrave machine; every other path, including untagged
        // ones, follows the cut machine.
        boolean laser = engrave ? machines.engraveIsLaser() : machines.cutIsLaser();
        return new ContourStyle(laser ? LASER : ROUTER, hasToken(cssClass, "filled"));
    }

    /** The layer's fill: its stroke color for filled layers, transparent for stroke-only layers. */
    public Paint fill() {
        return filled ? stroke : Color.TRANSPARENT;
    }

    /** The fill rule: {@link FillRule#EVEN_ODD} for filled layers, {@link FillRule#NON_ZERO} otherwise. */
    public FillRule fillRule() {
        // Even-odd makes inner contours of a filled shape (e.g. the hole in a letter O) render as
        // holes.
        return filled ? FillRule.EVEN_ODD : FillRule.NON_ZERO;
    }

    /** The stroke width: {@code base} for an outlined layer, none (the fill carries it) for a filled one. */
    public double strokeWidth(double base) {
        return filled ? 0 : base;
    }

    /** Whole-token match against the layer's CSS class list (a class is a whitespace-separated token). */
    private static boolean hasToken(String cssClass, String token) {
        // A leading space yields an empty first token, which never equals a real token, so it is
        // harmless.
        for (String candidate : cssClass.split("\\s+")) {
            if (candidate.equals(token)) {
                return true;
            }
        }
        return false;
    }
}
