/*
 * Keeps aperture macros as lists of raw primitive strings keyed by name, and turns a named macro
 * plus parameter values into an aperture. Each primitive is split on commas, every field is
 * evaluated as an arithmetic expression over the parameters, and the first field picks the
 * primitive shape built from the rest. Primitives that fail to parse, are switched off or carry an
 * unsupported code are dropped instead of failing the macro. build expects the name to have been
 * passed to define already; callers check contains first.
 */
package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Registry of RS-274X aperture macro definitions (AM blocks) and the
 * aperture builder that instantiates a macro with parameter values.
 */
final class GerberMacros {

    private final Map<String, List<String>> macros = new LinkedHashMap<>();

    void define(String name, List<String> primitives) {
        // The list is copied, so later changes to the caller's list leave the stored macro alone;
        // defining a name again replaces its primitives.
        macros.put(name, new ArrayList<>(primitives));
    }

    boolean contains(String name) {
        return macros.containsKey(name);
    }

    /**
     * Build a macro-based GerberAperture for {@code name} with {@code params}.
     * Coordinates are scaled by {@code unitScale} to match the file units.
     * Returns null if the macro produces no valid shapes.
     */
    @Nullable
    GerberAperture build(String name, double[] params, double unitScale) {
        List<Polygon> shapes = new ArrayList<>();
        for (String prim : macros.get(name)) {
            Polygon poly = evalPrimitive(prim, params);
            // Shapes come back in macro units and are scaled here, then given counter-clockwise
            // winding.
            if (poly != null) shapes.add(GerberGeometry.scalePoly(poly, unitScale).ensureCCW());
        }
        return shapes.isEmpty() ? null : new GerberAperture(shapes, 0);
    }

    /**
     * Evaluate one macro primitive string, substituting local variables $1…$N.
     * Coordinates are returned in raw macro units (caller scales to mm as needed).
     */
    @Nullable
    private Polygon evalPrimitive(String prim, double[] params) {
        if (prim.isBlank()) return null;
        String[] f = prim.split(",");
        int code;
        try {
            // The code field is itself an expression, rounded, so "1.0" selects 1; an empty field
            // throws IndexOutOfBoundsException from the parser and is skipped.
            code = (int) Math.round(evalMacroExpr(f[0], params));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }

        // Code 0 is the comment primitive in RS-274X and draws nothing.
        if (code == 0) return null;

        // m holds the fields after the code; in every handled primitive m[0] is the exposure, and
        // 0 (off) yields no shape.
        double[] m = new double[f.length - 1];
        for (int k = 1; k < f.length; k++) {
            try { m[k - 1] = evalMacroExpr(f[k], params); }
            catch (NumberFormatException | IndexOutOfBoundsException e) { return null; }
        }

        return primitiveToPolygon(code, m);
    }

    @Nullable
    private static Polygon primitiveToPolygon(int code, double[] m) {
        return switch (code) {
            case 1 -> circlePrimitive(m);
            case 4 -> outlinePrimitive(m);
            case 5 -> polygonPrimitive(m);
            case 20 -> vectorLinePrimitive(m);
            case 21 -> centreLinePrimitive(m);
            default -> null; // unknown primitive code — skip
        };
    }

    @Nullable
    private static Polygon circlePrimitive(double[] m) {
        if (m.length < 4 || m[0] == 0) return null;
        // Fields are diameter, centre x, centre y and an optional rotation that moves the centre
        // about the origin: "1,1,0.5,2,0" gives radius 0.25 at (2, 0).
        return GerberGeometry.circleAt(m[2], m[3], m[1] / 2.0, m.length >= 5 ? m[4] : 0);
    }

    @Nullable
    private static Polygon outlinePrimitive(double[] m) {
        if (m.length < 2 || m[0] == 0) return null;
        int n = (int) Math.round(m[1]);
        // Layout is exposure, n, n+1 coordinate pairs, then rotation; for n = 4 that is 2 + 10 + 1
        // = 13 values.
        int need = 2 + 2 * (n + 1) + 1;
        if (n < 2 || m.length < need) return null;
        double rot = m[need - 1];
        List<Point> pts = new ArrayList<>(n + 1);
        for (int k = 0; k <= n; k++)
            pts.add(GerberGeometry.rotateDeg(m[2 + 2 * k], m[3 + 2 * k], rot));
        // The outline repeats its start point at the end; that duplicate is removed so the polygon
        // has no zero-length edge.
        if (pts.size() > 1) {
            Point a = pts.get(0), b = pts.get(pts.size() - 1);
            if (Math.abs(a.x() - b.x()) < 1e-9 && Math.abs(a.y() - b.y()) < 1e-9)
                pts.remove(pts.size() - 1);
        }
        return pts.size() >= 3 ? new Polygon(pts) : null;
    }

    @Nullable
    private static Polygon polygonPrimitive(double[] m) {
        if (m.length < 6 || m[0] == 0) return null;
        // Vertex counts below 3 are raised to 3 and those above 12 rejected; m[4] is the diameter
        // and the first vertex lies at angle 0.
        int nv = Math.max(3, (int) Math.round(m[1]));
        if (nv > GerberGeometry.MAX_POLYGON_VERTICES) return null;
        double r = m[4] / 2.0;
        List<Point> pts = new ArrayList<>(nv);
        for (int k = 0; k < nv; k++) {
            double a = 2.0 * Math.PI * k / nv;
            pts.add(new Point(m[2] + r * Math.cos(a), m[3] + r * Math.sin(a)));
        }
        return new Polygon(GerberGeometry.rotateAll(pts, m[5]));
    }

    @Nullable
    private static Polygon vectorLinePrimitive(double[] m) {
        if (m.length < 7 || m[0] == 0) return null;
        double w = m[1];
        double dx = m[4] - m[2], dy = m[5] - m[3];
        double len = Math.hypot(dx, dy);
        if (len < 1e-12) return null;
        // (px, py) is the half-width offset perpendicular to the line: from (0,0) to (2,0) with
        // width 1 it is (0, 0.5), spanning y = -0.5 to 0.5.
        double px = -dy / len * w / 2.0, py = dx / len * w / 2.0;
        List<Point> pts = List.of(
                new Point(m[2] + px, m[3] + py),
                new Point(m[4] + px, m[5] + py),
                new Point(m[4] - px, m[5] - py),
                new Point(m[2] - px, m[3] - py));
        return new Polygon(GerberGeometry.rotateAll(pts, m[6]));
    }

    @Nullable
    private static Polygon centreLinePrimitive(double[] m) {
        if (m.length < 6 || m[0] == 0) return null;
        // Fields are exposure, width, height, centre x, centre y, rotation; the rectangle is
        // rotated about the origin, not its centre.
        double hw = m[1] / 2.0, hh = m[2] / 2.0, cx = m[3], cy = m[4];
        List<Point> pts = List.of(
                new Point(cx - hw, cy - hh), new Point(cx + hw, cy - hh),
                new Point(cx + hw, cy + hh), new Point(cx - hw, cy + hh));
        return new Polygon(GerberGeometry.rotateAll(pts, m[5]));
    }

    /**
     * Evaluate an RS-274X macro arithmetic expression such as {@code "$3+$2/2x$1"}.
     * Uses {@code x} or {@code X} as multiplication.
     */
    private static double evalMacroExpr(String expr, double[] params) {
        // Evaluation stops at the first character that is not an operator, so trailing text in a
        // field is ignored.
        return new MacroExpr(expr, params).parse();
    }

    /** Recursive-descent evaluator for RS-274X macro arithmetic expressions. */
    private static final class MacroExpr {
        private final String s;
        private final double[] p;
        private int i;
        MacroExpr(String s, double[] p) {
            this.s = s.replace(" ", "");
            this.p = p.clone();
        }
        double parse() { return expr(); }

        private double expr() {
            // Addition and subtraction bind loosest and run left to right, so "6-2-1" gives 3.
            double v = term();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '+') { i++; v += term(); }
                else if (c == '-') { i++; v -= term(); }
                else break;
            }
            return v;
        }

        private double term() {
            // Multiplication and division bind tighter than + and -, left to right: "6/2x3" gives
            // 9.
            double v = factor();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == 'x' || c == 'X') { i++; v *= factor(); }
                else if (c == '/') { i++; v /= factor(); }
                else break;
            }
            return v;
        }

        private double factor() {
            // An expression ending after an operator, such as "2+", throws
            // IndexOutOfBoundsException here, which evalPrimitive catches.
            char c = s.charAt(i);
            return switch (c) {
                case '(' -> parenExpr();
                case '+' -> plus();
                case '-' -> negate();
                case '$' -> varRef();
                default -> number();
            };
        }

        private double parenExpr() {
            i++;
            double v = expr();
            // A missing closing parenthesis is tolerated; the value ends where the input does.
            if (i < s.length() && s.charAt(i) == ')') i++;
            return v;
        }

        private double negate() {
            i++;
            return -factor();
        }

        private double plus() {
            i++;
            return factor();
        }

        private double varRef() {
            i++;
            int start = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            // "$" without digits throws NumberFormatException; an index beyond the parameters,
            // such as $3 with two values, reads as 0.
            int idx = Integer.parseInt(s.substring(start, i));
            return (idx >= 1 && idx <= p.length) ? p[idx - 1] : 0.0;
        }

        private double number() {
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            // Digits and dots are taken greedily, so "1.2.3" throws NumberFormatException.
            return Double.parseDouble(s.substring(start, i));
        }
    }
}
