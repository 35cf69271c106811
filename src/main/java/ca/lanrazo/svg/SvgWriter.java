package ca.lanrazo.svg;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.List;
import java.util.Locale;

/**
 * Builds an SVG file from fitted contours and line primitives.
 *
 * <p>Usage:
 * <pre>{@code
 * new SvgWriter(220, 140)
 *     .beginGroup("border", "cut")
 *     .addPath(contour.path(), contour.closed(), "outline", "cut")
 *     .endGroup()
 *     .addPath(flowContour.path(), true, "depth", "engrave")
 *     .toSvg();
 * }</pre>
 */
public final class SvgWriter {
    /**
     * This is the fallback stylesheet for the class-based overloads. The filled variant only
     * matches elements carrying both classes.
     */
    private static final String STYLE =
            ".cut{fill:none;stroke:#000;stroke-width:0.1}"
          + ".engrave{fill:none;stroke:#f00;stroke-width:0.1}"
          + ".engrave.filled{fill:#f00;stroke:none}";

    private final double widthMm;
    private final double heightMm;
    private final StringBuilder paths = new StringBuilder(256);
    /**
     * The count of open groups; it sets the indentation and has to be back at zero before toSvg.
     */
    private int depth;

    private boolean styleBlock = true;

    public SvgWriter(double widthMm, double heightMm) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
    }

    /** Starts a {@code <g>} group. Nest {@code beginGroup}/{@code endGroup} pairs
     * to group related shapes. */
    public SvgWriter beginGroup(String id, String className) {
        paths.append(indent()).append("<g");
        if (className != null && !className.isEmpty()) {
            paths.append(" class=\"").append(escape(className)).append('"');
        }
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        paths.append(">\n");
        depth++;
        return this;
    }

    /** Closes the most recently opened group. */
    public SvgWriter endGroup() {
        // Guards against an unmatched close; without it depth would go negative and indent() would
        // throw.
        if (depth == 0) {
            throw new IllegalStateException("endGroup with no open group");
        }
        depth--;
        paths.append(indent()).append("</g>\n");
        return this;
    }

    /** Adds one subpath as a {@code <path>} at the current nesting depth. */
    public SvgWriter addPath(PathFitter.FittedPath geometry, boolean closed,
            String id, String layer) {
        paths.append(indent()).append("<path");
        if (layer != null && !layer.isEmpty()) {
            paths.append(" class=\"").append(escape(layer)).append('"');
        }
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        paths.append(" d=\"").append(pathData(geometry, closed)).append("\"/>\n");
        return this;
    }

    /** Adds a single {@code <path>} carrying <em>several subpaths</em> (e.g. an
     * outer outline and its holes), joined in one {@code d} attribute.
     *
     * <p>The {@code closed} flag applies to every subpath. Orientation is
     * carried in the vertex data, not here. */
    public SvgWriter addPath(List<PathFitter.FittedPath> subpaths, boolean closed,
            String id, String layer) {
        paths.append(indent()).append("<path");
        if (layer != null && !layer.isEmpty()) {
            paths.append(" class=\"").append(escape(layer)).append('"');
        }
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        // Each subpath brings its own M, and a closed one its own Z, so a single space is enough
        // to separate them.
        paths.append(" d=\"");
        for (int i = 0; i < subpaths.size(); i++) {
            if (i > 0) {
                paths.append(' ');
            }
            paths.append(pathData(subpaths.get(i), closed));
        }
        paths.append("\"/>\n");
        return this;
    }

    /** Starts a {@code <g>} styled by presentation attributes, so the style
     * travels with the file. See {@link SvgStyle} for the fill/stroke rules. */
    public SvgWriter beginGroup(String id, String className,
            SvgStyle style) {
        paths.append(indent()).append("<g");
        if (className != null && !className.isEmpty()) {
            paths.append(" class=\"").append(escape(className)).append('"');
        }
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        // toAttributes supplies its own leading space, so nothing is inserted before it. A null
        // style throws.
        paths.append(style.toAttributes()).append(">\n");
        depth++;
        return this;
    }

    /** Adds one path styled by presentation attributes. See {@link SvgStyle}. */
    public SvgWriter addPath(PathFitter.FittedPath geometry, boolean closed,
            String id, SvgStyle style) {
        paths.append(indent()).append("<path");
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        // This overload sets no class, so the fallback stylesheet never matches the path and only
        // its own attributes apply.
        paths.append(style.toAttributes()).append(" d=\"").append(pathData(geometry, closed)).append("\"/>\n");
        return this;
    }

    /** Adds a {@code <line>} primitive at the current nesting depth. */
    public SvgWriter line(double x1, double y1, double x2, double y2,
            String id, SvgStyle style) {
        paths.append(indent()).append("<line");
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        paths.append(" x1=\"").append(num(x1)).append("\" y1=\"").append(num(y1))
                .append("\" x2=\"").append(num(x2)).append("\" y2=\"").append(num(y2)).append('"')
                .append(style.toAttributes()).append("/>\n");
        return this;
    }

    /** Adds a {@code <rect>} at the current nesting depth, given its top-left
     * corner and size. */
    public SvgWriter rect(double x, double y, double width, double height,
            String id, SvgStyle style) {
        paths.append(indent()).append("<rect");
        if (id != null && !id.isEmpty()) {
            paths.append(" id=\"").append(escape(id)).append('"');
        }
        paths.append(" x=\"").append(num(x)).append("\" y=\"").append(num(y))
                .append("\" width=\"").append(num(width)).append("\" height=\"").append(num(height)).append('"')
                .append(style.toAttributes()).append("/>\n");
        return this;
    }

    /** Drops the fallback {@code <style>} block, for output whose paths all use
     * {@link SvgStyle} presentation attributes. */
    public SvgWriter omitStyleBlock() {
        styleBlock = false;
        return this;
    }

    /** Returns the finished SVG document. Call {@link #endGroup} for every
     * {@link #beginGroup} first; an unclosed group throws. */
    public String toSvg() {
        // Fails fast instead of emitting a document with an unbalanced <g>.
        if (depth != 0) {
            throw new IllegalStateException(depth + " group(s) left open; call endGroup() to close them");
        }
        // The physical size in mm equals the viewBox units, so one user unit is one millimetre.
        // For example, 220 by 140 gives viewBox "0 0 220 140".
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + String.format(Locale.ROOT,
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%smm\" height=\"%smm\" viewBox=\"0 0 %s %s\">",
                    num(widthMm), num(heightMm), num(widthMm), num(heightMm)) + "\n";
        String stylesheet = styleBlock ? "  <style>" + STYLE + "</style>\n" : "";
        return header + stylesheet + paths + "</svg>\n";
    }

    private String indent() {
        // Children sit one level deeper than the svg element itself, so even depth 0 gets two
        // spaces.
        return "  ".repeat(depth + 1);
    }

    // ---- Path data ----

    public static String pathData(PathFitter.FittedPath geometry, boolean closed) {
        List<Point> verts = geometry.vertices();
        List<EdgeArc> edges = geometry.edgeArcs();
        StringBuilder d = new StringBuilder();
        // Assumes at least one vertex; an empty list throws here.
        Point start = verts.get(0);
        d.append('M').append(' ').append(num(start.x())).append(' ').append(num(start.y()));
        // Each segment ends at the next vertex. For a closed path, the Z draws the final edge back
        // to the start as a straight line.
        for (int i = 0; i + 1 < verts.size(); i++) {
            Point from = verts.get(i);
            Point to = verts.get(i + 1);
            // An edge list shorter than the vertex list is tolerated; the missing edges become
            // straight lines.
            EdgeArc arc = i < edges.size() ? edges.get(i) : null;
            if (arc == null) {
                d.append(" L ").append(num(to.x())).append(' ').append(num(to.y()));
            } else {
                appendArc(d, from, to, arc);
            }
        }
        if (closed) {
            d.append(" Z");
        }
        return d.toString();
    }

    /** Emits an SVG arc ("A" command) from {@code from} to {@code to} along the
     * circle at {@code arc.center()} in the recorded direction. */
    private static void appendArc(StringBuilder d, Point from, Point to,
            EdgeArc arc) {
        Point c = arc.center();
        // The radius is measured at the start point only. If the end point lies off that circle,
        // SVG scales the radius up to fit.
        double r = Math.hypot(from.x() - c.x(), from.y() - c.y());
        double a0 = Math.atan2(from.y() - c.y(), from.x() - c.x());
        double a1 = Math.atan2(to.y() - c.y(), to.x() - c.x());
        // SVG's sweep-flag is the inverse of EdgeArc's clockwise flag.
        boolean sweepFlag = !arc.clockwise();
        // Swept angle in the direction the sweep flag implies; decides the
        // large-arc flag.
        double delta = a1 - a0;
        // Brings delta into the range (0, 2π] for a positive sweep, or [-2π, 0) for a negative
        // one. For example, a0 = 3 and a1 = -3 with the sweep flag set gives delta of about 0.283,
        // so it is a small arc.
        if (sweepFlag && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweepFlag && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // At exactly π, either flag would describe the same half circle, so 0 is used.
        int largeArc = Math.abs(delta) > Math.PI ? 1 : 0;
        d.append(" A ").append(num(r)).append(' ').append(num(r))
         .append(" 0 ").append(largeArc).append(' ').append(sweepFlag ? 1 : 0)
         .append(' ').append(num(to.x())).append(' ').append(num(to.y()));
    }

    // ---- Formatting ----

    /** Default numeric formatting: at most six decimals, trailing zeros trimmed,
     * always with a '.' decimal separator. */
    static String num(double v) {
        // Whole values print as integers, for example 220.0 becomes "220". The finite check stops
        // NaN from casting to 0.
        if (Double.isFinite(v) && v == Math.rint(v)) {
            return Long.toString((long) v);
        }
        // Locale.ROOT guarantees a '.' separator. Rounding happens here, so 1.0000004 becomes
        // "1.000000" and is then trimmed to "1".
        String s = String.format(Locale.ROOT, "%.6f", v);
        int dot = s.indexOf('.');
        if (dot >= 0) {
            int end = s.length();
            while (end > dot + 1 && s.charAt(end - 1) == '0') {
                end--;
            }
            // Drops a dot that has nothing after it; a value rounding to zero, such as -0.0000001,
            // comes out as "-0".
            if (end == dot + 1) {
                end = dot;
            }
            s = s.substring(0, end);
        }
        return s;
    }

    static String escape(String s) {
        // The ampersand has to be replaced first, or it would double-escape the entities added by
        // the later replacements.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
