package ca.lanrazo.svg;

import ca.lanrazo.polygon.CubicBezier;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.EllipticalArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an SVG path {@code d} string into straight and arc edges.
 *
 * <p>Lines become straight edges; circular arcs become single arc edges; cubic/quadratic
 * Béziers and elliptical arcs are converted to fitted vertex runs.
 */
public final class SvgPathParser {

    /** Tolerance passed when converting curves to fitted paths. */
    private static final double CURVE_TOLERANCE = 0.01;

    /** Distance under which the current point counts as already at the subpath start. */
    private static final double COINCIDENT_EPS = 1e-9;

    /** One SVG command letter followed by its number run. */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("([MmLlHhVvCcSsQqTtAaZz])([^MmLlHhVvCcSsQqTtAaZz]*)");

    /** A number token: optional sign, digits with optional decimal point, optional exponent. */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?");

    /**
     * Parses {@code d} into one {@link SvgPath} per subpath.
     *
     * @param d a path {@code d} string
     * @return the subpaths in command order; an empty/blank {@code d} yields none
     */
    public List<SvgPath> parse(String d) {
        List<SvgPath> out = new ArrayList<>();
        // Null and blank input both give an empty list.
        if (d == null || d.isBlank()) {
            return out;
        }
        Cursor cur = new Cursor(out);
        Matcher commandMatcher = COMMAND_PATTERN.matcher(d);
        // Text before the first command letter is ignored. 'e' and 'E' are not command letters, so
        // exponents stay inside a number run.
        while (commandMatcher.find()) {
            char command = commandMatcher.group(1).charAt(0);
            // Only number matches count, so commas and whitespace are mere separators: "1-2" gives
            // 1 and -2, ".5.5" gives 0.5 and 0.5. A leading '+' is skipped, leaving the unsigned
            // number.
            double[] coords = parseNumbers(commandMatcher.group(2));
            cur.dispatch(command, coords);
        }
        cur.finishSubpath(false);   // flush a trailing unclosed subpath
        return out;
    }

    /**
     * Converts one endpoint-parameterised SVG arc to a centre parameterisation
     * (SVG spec F.6.5) and emits it onto {@code b}.
     */
    private static void emitArc(SubpathBuilder b,
                                double x1, double y1,
                                double rxIn, double ryIn, double xAxisRotation,
                                boolean largeArc, boolean sweep,
                                double x2, double y2) {
        if (rxIn == 0 || ryIn == 0) {             // degenerate radius → straight line
            b.lineTo(new Point(x2, y2));
            return;
        }
        // Coincident endpoints draw nothing, so no edge is added.
        if (Math.abs(x1 - x2) < 1e-10 && Math.abs(y1 - y2) < 1e-10) {
            return;
        }
        // Negative radii count as their magnitudes.
        double rx = Math.abs(rxIn);
        double ry = Math.abs(ryIn);
        double phi = Math.toRadians(xAxisRotation);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);

        double dx = (x1 - x2) / 2.0;
        double dy = (y1 - y2) / 2.0;
        // Half the chord, rotated by -phi into the ellipse's own axes.
        double x1p = cosPhi * dx + sinPhi * dy;
        double y1p = -sinPhi * dx + cosPhi * dy;

        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // lambda above 1 means the radii cannot reach both endpoints. Example: rx = ry = 1 from
        // (0,0) to (4,0) gives x1p = -2 and lambda = 4, so both radii double to 2 and the centre
        // lands on the chord midpoint (2,0).
        if (lambda > 1.0) {                        // scale radii up so the ellipse fits
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }

        // Picks one of the two candidate centres, so the arc size and direction match the flags.
        double sign = (largeArc == sweep) ? -1.0 : 1.0;
        // Clamped at 0 because after rescaling the numerator can round slightly below zero; the
        // denominator is nonzero since coincident endpoints returned earlier.
        double sq = Math.max(0.0,
                (rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p)
                / (rx * rx * y1p * y1p + ry * ry * x1p * x1p));
        double coeff = sign * Math.sqrt(sq);
        double cxp = coeff * ((rx * y1p) / ry);
        double cyp = coeff * (-(ry * x1p) / rx);

        double cx = cosPhi * cxp - sinPhi * cyp + (x1 + x2) / 2.0;
        double cy = sinPhi * cxp + cosPhi * cyp + (y1 + y2) / 2.0;

        double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double dtheta = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta1;
        // Normalises the sweep so dtheta is positive when sweep is set and negative otherwise.
        if (sweep && dtheta < 0) {
            dtheta += 2 * Math.PI;
        } else if (!sweep && dtheta > 0) {
            dtheta -= 2 * Math.PI;
        }

        // Circular arc → a single arc edge; the clockwise flag is the inverse of sweep.
        if (Math.abs(rx - ry) < 1e-10 && Math.abs(phi) < 1e-10) {
            b.arcTo(new Point(x2, y2), new Point(cx, cy), !sweep);
            return;
        }

        // Genuinely elliptical: convert through EllipticalArc.
        b.append(new EllipticalArc(new Point(cx, cy), rx, ry, phi, theta1, dtheta)
                .toFittedPath(CURVE_TOLERANCE));
    }

    /** Splits a number run into {@code double}s. */
    static double[] parseNumbers(String str) {
        List<Double> numbers = new ArrayList<>();
        Matcher matcher = NUMBER_PATTERN.matcher(str);
        while (matcher.find()) {
            numbers.add(Double.parseDouble(matcher.group()));
        }
        return numbers.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Mutable pen state for one parse: the current point, the current subpath's builder
     * and start (for {@code Z}), and the previous control point (for
     * reflected {@code S}/{@code T}).
     */
    private static final class Cursor {

        private final List<SvgPath> out;
        private SubpathBuilder builder;
        private double x, y;                  // current point
        private double subStartX, subStartY;  // subpath start, for Z
        private double ctrlX, ctrlY;          // last control point, for S/T
        private boolean hasControl;
        private boolean quadControl;          // last control point came from Q/T

        Cursor(List<SvgPath> out) {
            this.out = out;
        }

        void dispatch(char command, double[] coords) {
            // Lowercase letters are relative to the current point.
            boolean rel = Character.isLowerCase(command);
            switch (Character.toUpperCase(command)) {
                case 'M' -> moveTo(coords, rel);
                case 'L' -> lineTo(coords, rel);
                case 'H' -> horizontal(coords, rel);
                case 'V' -> vertical(coords, rel);
                case 'C' -> cubic(coords, rel);
                case 'S' -> smoothCubic(coords, rel);
                case 'Q' -> quadratic(coords, rel);
                case 'T' -> smoothQuadratic(coords, rel);
                case 'A' -> arc(coords, rel);
                case 'Z' -> close();
                default -> clearControl();    // unknown command: drop smooth state
            }
        }

        private void moveTo(double[] coords, boolean rel) {
            // An M with fewer than two numbers moves nothing but still clears the smooth state.
            if (coords.length >= 2) {
                finishSubpath(false);
                // At the start the pen is at (0,0), so a leading m acts as absolute.
                startSubpath(rel ? x + coords[0] : coords[0], rel ? y + coords[1] : coords[1]);
                for (int i = 2; i + 1 < coords.length; i += 2) {     // implicit repeat is lineto
                    // lineToPoint moves x and y, so each relative pair is measured from the
                    // previous point.
                    lineToPoint(rel ? x + coords[i] : coords[i], rel ? y + coords[i + 1] : coords[i + 1]);
                }
            }
            clearControl();
        }

        private void lineTo(double[] coords, boolean rel) {
            for (int i = 0; i + 1 < coords.length; i += 2) {
                lineToPoint(rel ? x + coords[i] : coords[i], rel ? y + coords[i + 1] : coords[i + 1]);
            }
            clearControl();
        }

        private void horizontal(double[] coords, boolean rel) {
            for (double c : coords) {
                lineToPoint(rel ? x + c : c, y);
            }
            clearControl();
        }

        private void vertical(double[] coords, boolean rel) {
            for (double c : coords) {
                lineToPoint(x, rel ? y + c : c);
            }
            clearControl();
        }

        private void cubic(double[] coords, boolean rel) {
            for (int i = 0; i + 5 < coords.length; i += 6) {
                // The base is taken per segment because x and y advance to each segment's end.
                double bx = rel ? x : 0, by = rel ? y : 0;
                cubicTo(bx + coords[i], by + coords[i + 1], bx + coords[i + 2], by + coords[i + 3],
                        bx + coords[i + 4], by + coords[i + 5]);
            }
        }

        private void smoothCubic(double[] coords, boolean rel) {
            for (int i = 0; i + 3 < coords.length; i += 4) {
                // With no stored control, the first control point is the current point.
                double cp1X = hasControl && !quadControl ? 2 * x - ctrlX : x;   // reflect previous control
                double cp1Y = hasControl && !quadControl ? 2 * y - ctrlY : y;
                double bx = rel ? x : 0, by = rel ? y : 0;
                // Relative offsets apply only to the second control point and the end; the
                // reflected point is already absolute.
                cubicTo(cp1X, cp1Y, bx + coords[i], by + coords[i + 1],
                        bx + coords[i + 2], by + coords[i + 3]);
            }
        }

        private void quadratic(double[] coords, boolean rel) {
            for (int i = 0; i + 3 < coords.length; i += 4) {
                double bx = rel ? x : 0, by = rel ? y : 0;
                quadraticTo(bx + coords[i], by + coords[i + 1], bx + coords[i + 2], by + coords[i + 3]);
            }
        }

        private void smoothQuadratic(double[] coords, boolean rel) {
            for (int i = 0; i + 1 < coords.length; i += 2) {
                double cpx = hasControl && quadControl ? 2 * x - ctrlX : x;    // reflect previous control
                double cpy = hasControl && quadControl ? 2 * y - ctrlY : y;
                quadraticTo(cpx, cpy, rel ? x + coords[i] : coords[i], rel ? y + coords[i + 1] : coords[i + 1]);
            }
        }

        private void arc(double[] coords, boolean rel) {
            for (int i = 0; i + 6 < coords.length; i += 7) {
                // Only the endpoint is offset for relative arcs. Radii, rotation and flags are
                // taken as given, and any nonzero flag counts as true.
                double ex = rel ? x + coords[i + 5] : coords[i + 5];
                double ey = rel ? y + coords[i + 6] : coords[i + 6];
                arcTo(coords[i], coords[i + 1], coords[i + 2], coords[i + 3] != 0, coords[i + 4] != 0, ex, ey);
            }
            clearControl();
        }

        void startSubpath(double px, double py) {
            x = px;
            y = py;
            subStartX = px;
            subStartY = py;
            builder = new SubpathBuilder(new Point(px, py));
        }

        private void ensureBuilder() {
            if (builder == null) {
                // A drawing command before any M, or after Z, starts a subpath at the current
                // point.
                startSubpath(x, y);
            }
        }

        void lineToPoint(double px, double py) {
            ensureBuilder();
            builder.lineTo(new Point(px, py));
            x = px;
            y = py;
        }

        void cubicTo(double c1x, double c1y, double c2x, double c2y, double ex, double ey) {
            ensureBuilder();
            builder.append(new CubicBezier(
                    new Point(x, y), new Point(c1x, c1y), new Point(c2x, c2y), new Point(ex, ey))
                    .toFittedPath(CURVE_TOLERANCE));
            ctrlX = c2x;
            ctrlY = c2y;
            hasControl = true;
            quadControl = false;
            x = ex;
            y = ey;
        }

        void quadraticTo(double cpx, double cpy, double ex, double ey) {
            // Exact degree elevation to a cubic: c1 = p0 + 2/3(cp-p0), c2 = end + 2/3(cp-end).
            double c1x = x + 2.0 / 3.0 * (cpx - x);
            double c1y = y + 2.0 / 3.0 * (cpy - y);
            double c2x = ex + 2.0 / 3.0 * (cpx - ex);
            double c2y = ey + 2.0 / 3.0 * (cpy - ey);
            // Example: p0 = (0,0), cp = (3,3) and end = (6,0) give c1 = (2,2) and c2 = (4,2).
            cubicTo(c1x, c1y, c2x, c2y, ex, ey);
            ctrlX = cpx;                  // re-point the control at the quadratic's own CP
            ctrlY = cpy;
            hasControl = true;
            quadControl = true;
        }

        void arcTo(double rx, double ry, double rotation, boolean largeArc, boolean sweep,
                   double ex, double ey) {
            ensureBuilder();
            emitArc(builder, x, y, rx, ry, rotation, largeArc, sweep, ex, ey);
            x = ex;
            y = ey;
            // An arc ends any S/T reflection.
            hasControl = false;
        }

        void close() {
            // The closing line is added only when the pen is more than 1e-9 away from the start,
            // so no zero-length edge appears.
            if (builder != null && (Math.abs(x - subStartX) > COINCIDENT_EPS
                    || Math.abs(y - subStartY) > COINCIDENT_EPS)) {
                builder.lineTo(new Point(subStartX, subStartY));    // close with a line
            }
            // The pen returns to the subpath start, where a following command without M begins its
            // new subpath.
            x = subStartX;
            y = subStartY;
            hasControl = false;
            // A subpath with no edges is dropped by build, even when closed.
            finishSubpath(true);
        }

        void finishSubpath(boolean closed) {
            if (builder != null) {
                SvgPath path = builder.build(closed);
                if (path != null) {
                    out.add(path);
                }
                // Cleared so the next drawing command opens a fresh subpath.
                builder = null;
            }
        }

        void clearControl() {
            hasControl = false;
        }
    }

    /**
     * Accumulates one subpath's vertices and per-edge arcs, then emits a
     * {@link PathFitter.FittedPath}.
     */
    private static final class SubpathBuilder {

        private final List<Point> vertices = new ArrayList<>();
        private final List<EdgeArc> edgeArcs = new ArrayList<>();

        SubpathBuilder(Point start) {
            vertices.add(start);
        }

        void lineTo(Point p) {
            vertices.add(p);
            // A null entry marks a straight edge; until build, edgeArcs stays one shorter than
            // vertices.
            edgeArcs.add(null);
        }

        void arcTo(Point end, Point center, boolean clockwise) {
            vertices.add(end);
            edgeArcs.add(new EdgeArc(center, clockwise));
        }

        /**
         * Appends a fitted run, dropping its first vertex, which is the subpath's
         * current last vertex.
         */
        void append(PathFitter.FittedPath fitted) {
            List<Point> fv = fitted.vertices();
            List<EdgeArc> fa = fitted.edgeArcs();
            // A fitted run with fewer arcs than edges gets null, straight edges for the rest.
            for (int i = 0; i + 1 < fv.size(); i++) {
                vertices.add(fv.get(i + 1));
                edgeArcs.add(i < fa.size() ? fa.get(i) : null);
            }
        }

        /** Emits the subpath, or {@code null} if it produced no edges. */
        SvgPath build(boolean closed) {
            // A lone move-to, with only its start vertex, yields no path.
            if (edgeArcs.isEmpty()) {
                return null;
            }
            List<EdgeArc> padded = new ArrayList<>(edgeArcs);
            // The trailing null makes edgeArcs as long as vertices: 3 vertices and 2 edges give 3
            // entries.
            padded.add(null);
            // Vertices are copied so the emitted path holds a list separate from the builder's.
            return new SvgPath(new PathFitter.FittedPath(new ArrayList<>(vertices), padded), closed);
        }
    }
}
