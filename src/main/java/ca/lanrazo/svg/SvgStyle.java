package ca.lanrazo.svg;

/**
 * The subset of SVG presentation attributes {@link SvgWriter} honours, as a
 * typed value instead of a hand-built CSS string.
 *
 * <p>{@link SvgWriter} emits geometry; this class emits <em>only the attributes
 * you set</em> as presentation attributes. Unset ({@code null}) attributes are
 * omitted and the SVG default applies.
 *
 * <p>SVG's defaults are {@code fill: black} and {@code stroke: none}, so set
 * {@code fill} and {@code stroke} explicitly where those defaults are not
 * wanted. The setters build on {@link #none()}:
 *
 * <pre>{@code
 *   // filled region, no outline
 *   svg.addPath(contour, true, "etch",
 *           SvgStyle.none().fill("#2a0000").fillOpacity(0.5));
 *
 *   // outline only
 *   svg.addPath(feature, false, "cut", SvgStyle.none().stroke("#0000ff"));
 * }</pre>
 *
 * <p>Immutable; each setter returns a modified copy.
 */
public final class SvgStyle {
    /**
     * A single shared instance is enough because every setter builds a new object and never
     * changes this one.
     */
    private static final SvgStyle NONE = new SvgStyle(null, null, null, null,
            null, null, null);

    private final String stroke;
    /**
     * Boxed types let null mean "unset", which is distinct from an explicit 0.
     */
    private final Double strokeWidth;
    private final String fill;
    private final Double fillOpacity;
    private final String strokeDashArray;
    private final String strokeLinecap;
    private final String strokeLinejoin;

    private SvgStyle(String stroke, Double strokeWidth, String fill,
            Double fillOpacity, String strokeDashArray, String strokeLinecap,
            String strokeLinejoin) {
        this.stroke = stroke;
        this.strokeWidth = strokeWidth;
        this.fill = fill;
        this.fillOpacity = fillOpacity;
        this.strokeDashArray = strokeDashArray;
        this.strokeLinecap = strokeLinecap;
        this.strokeLinejoin = strokeLinejoin;
    }

    /** A style that sets nothing — every attribute takes the SVG default. */
    public static SvgStyle none() {
        return NONE;
    }

    /**
     * A null or empty colour clears the attribute, because appendString skips both.
     */
    public SvgStyle stroke(String color) {
        return new SvgStyle(color, strokeWidth, fill, fillOpacity,
                strokeDashArray, strokeLinecap, strokeLinejoin);
    }

    public SvgStyle strokeWidth(double width) {
        return new SvgStyle(stroke, width, fill, fillOpacity,
                strokeDashArray, strokeLinecap, strokeLinejoin);
    }

    public SvgStyle fill(String color) {
        return new SvgStyle(stroke, strokeWidth, color, fillOpacity,
                strokeDashArray, strokeLinecap, strokeLinejoin);
    }

    public SvgStyle fillOpacity(double opacity) {
        return new SvgStyle(stroke, strokeWidth, fill, opacity,
                strokeDashArray, strokeLinecap, strokeLinejoin);
    }

    public SvgStyle strokeDashArray(String dashArray) {
        return new SvgStyle(stroke, strokeWidth, fill, fillOpacity,
                dashArray, strokeLinecap, strokeLinejoin);
    }

    public SvgStyle strokeLinecap(String linecap) {
        return new SvgStyle(stroke, strokeWidth, fill, fillOpacity,
                strokeDashArray, linecap, strokeLinejoin);
    }

    public SvgStyle strokeLinejoin(String linejoin) {
        return new SvgStyle(stroke, strokeWidth, fill, fillOpacity,
                strokeDashArray, strokeLinecap, linejoin);
    }

    /** Presentation attributes to splice into a shape element, including the
     * leading space. Unset attributes contribute nothing. */
    String toAttributes() {
        StringBuilder sb = new StringBuilder();
        // The output order is fixed, so the same style always produces the same attribute string.
        appendString(sb, "fill", fill);
        appendNumber(sb, "fill-opacity", fillOpacity);
        appendString(sb, "stroke", stroke);
        appendNumber(sb, "stroke-width", strokeWidth);
        appendString(sb, "stroke-dasharray", strokeDashArray);
        appendString(sb, "stroke-linecap", strokeLinecap);
        appendString(sb, "stroke-linejoin", strokeLinejoin);
        return sb.toString();
    }

    private static void appendString(StringBuilder sb, String name,
            String value) {
        // An empty string is treated like null, so "" cannot be used to emit an empty attribute.
        if (value != null && !value.isEmpty()) {
            sb.append(' ').append(name).append("=\"").append(SvgWriter.escape(value)).append('"');
        }
    }

    private static void appendNumber(StringBuilder sb, String name, Double value) {
        if (value != null) {
            // A NaN or infinite value passes through num unchanged and is written as-is.
            sb.append(' ').append(name).append("=\"").append(SvgWriter.num(value)).append('"');
        }
    }
}
