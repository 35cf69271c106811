package ca.lanrazo.svg;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.EllipticalArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an SVG file into an {@link SvgDocument}: every {@code path}, {@code rect}, {@code circle},
 * {@code ellipse}, {@code line}, {@code polyline} and {@code polygon} becomes one {@link SvgPath}
 * per subpath, in document order.
 *
 * <p>Coordinates come out in millimetres on the SVG page, still Y-down: the root {@code viewBox}
 * is mapped onto the page {@code width}/{@code height} (unitless lengths are CSS pixels, 96 per
 * inch), and every {@code transform} on the way down is applied. Circular arcs stay arcs under
 * transforms that keep circles round; otherwise they are split into short chords. Each path
 * carries its name, its merged attributes and its enclosing group chain (see
 * {@link SvgMetadata}). Content of {@code defs}, {@code clipPath}, {@code mask}, {@code symbol},
 * {@code pattern} and {@code marker} is not drawn and is skipped, as is anything with
 * {@code display="none"}.
 */
public final class SvgDocumentLoader {

    /** Millimetres per CSS pixel (96 pixels to the inch). */
    private static final double MM_PER_PX = 25.4 / 96.0;

    /** Chord deviation used when curves have to be approximated. */
    private static final double CURVE_TOLERANCE = 0.01;

    /** Elements whose content is never rendered directly. */
    private static final Set<String> NOT_RENDERED =
            Set.of("defs", "clippath", "mask", "symbol", "pattern", "marker", "metadata", "style", "script");

    /**
     * The whole string must match. Group 1 is the number and group 2 the unit, so "12.5mm" gives
     * 12.5 and "mm", and "50%" gives 50 and "%".
     */
    private static final Pattern LENGTH = Pattern.compile(
            "\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*([a-zA-Z%]*)\\s*");

    /**
     * Names are case-sensitive and find() takes the list in order. Separators between entries are
     * not checked, and text that names no listed function is passed over.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");

    /** Reads and converts the SVG file at {@code file}. */
    public SvgDocument load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // The file URI is passed as the system id, so relative references resolve against the
            // file.
            return fromDocument(secureDocumentBuilder().parse(in, file.toUri().toString()));
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("cannot parse SVG " + file + ": " + e.getMessage(), e);
        }
    }

    /** Converts SVG markup held in a string. */
    public SvgDocument parse(String svgContent) throws IOException {
        try {
            return fromDocument(secureDocumentBuilder().parse(new InputSource(new StringReader(svgContent))));
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("cannot parse SVG: " + e.getMessage(), e);
        }
    }

    /** Converts an already parsed SVG DOM. */
    public SvgDocument fromDocument(Document doc) {
        Element root = doc.getDocumentElement();
        double[] vb = SvgShapes.parseViewBox(root.getAttribute("viewBox"));
        // A viewBox counts only when its width and height are both positive. Otherwise user units
        // are CSS pixels at the page origin.
        boolean hasViewBox = vb[2] > 0 && vb[3] > 0;
        // A missing width falls back to the viewBox width read as pixels, so viewBox="0 0 96 96"
        // with no width gives 25.4 mm. Without a viewBox, a missing width gives 0.
        double widthMm = lengthMm(root.getAttribute("width"), hasViewBox ? vb[2] * MM_PER_PX : 0);
        double heightMm = lengthMm(root.getAttribute("height"), hasViewBox ? vb[3] * MM_PER_PX : 0);

        double[] base;
        if (hasViewBox) {
            // preserveAspectRatio's default (xMidYMid meet): one scale, content centred.
            double scale = Math.min(widthMm / vb[2], heightMm / vb[3]);
            // Example: a 100 x 50 mm page with viewBox "0 0 200 200" gives scale 0.25, tx = (100 -
            // 50) / 2 = 25 and ty = 0.
            double tx = (widthMm - vb[2] * scale) / 2 - vb[0] * scale;
            double ty = (heightMm - vb[3] * scale) / 2 - vb[1] * scale;
            base = new double[] {scale, 0, 0, scale, tx, ty};
        } else {
            base = new double[] {MM_PER_PX, 0, 0, MM_PER_PX, 0, 0};
        }
        // The root's own transform acts first, in user units, and the viewBox mapping acts after
        // it.
        base = multiply(base, parseTransform(root.getAttribute("transform")));

        List<SvgPath> paths = new ArrayList<>();
        // Only the root's children are walked. Walking the root itself would apply its transform a
        // second time.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                walk(e, base, paths);
            }
        }
        return new SvgDocument(paths, widthMm, heightMm);
    }

    /**
     * A namespace-aware XML parser that reads no external entities or DTDs, so a crafted file
     * cannot reach the file system or the network.
     */
    public static DocumentBuilder secureDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // An empty list allows no protocol at all for external DTD or schema access.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // A DOCTYPE naming an external DTD resolves to nothing instead of being fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // Errors reach the caller as exceptions only, not also as text on stderr.
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                // Recoverable errors are made fatal, so a malformed document fails the whole load
                // instead of parsing on.
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder;
    }

    // ---- Tree walk ----

    private void walk(Element e, double[] parent, List<SvgPath> out) {
        // The tag is lowercased so that "clipPath" matches the "clippath" entry in NOT_RENDERED.
        String tag = SvgMetadata.localTag(e).toLowerCase(Locale.ROOT);
        // Only the display attribute is checked, not a style property. On a container it skips the
        // whole subtree.
        if (NOT_RENDERED.contains(tag) || "none".equals(e.getAttribute("display").trim())) {
            return;
        }
        // m maps this element's user units to page millimetres, and children compose onto it.
        double[] m = multiply(parent, parseTransform(e.getAttribute("transform")));
        List<SvgPath> shapes = switch (tag) {
            // A nested svg is walked like a group. Only its transform is applied.
            case "g", "svg", "a", "switch" -> {
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element child) {
                        walk(child, m, out);
                    }
                }
                yield List.of();
            }
            case "path" -> new SvgPathParser().parse(e.getAttribute("d"));
            case "rect" -> rect(e);
            case "circle" -> circle(e);
            case "ellipse" -> ellipse(e);
            case "line" -> line(e);
            case "polyline" -> poly(e, false);
            case "polygon" -> poly(e, true);
            // Any other element, such as text or use, draws nothing, and its children are not
            // visited.
            default -> List.of();
        };
        if (shapes.isEmpty()) {
            return;
        }
        String name = SvgMetadata.resolveName(e);
        var attributes = SvgMetadata.captureAttributes(e);
        List<SvgGroupRef> groups = new ArrayList<>();
        for (Element g : SvgMetadata.ancestorGroups(e)) {
            String id = g.getAttribute("id").trim();
            // A blank group id is stored as null.
            groups.add(new SvgGroupRef(id.isEmpty() ? null : id, SvgMetadata.identifyingToken(g)));
        }
        // Every subpath of one element shares its name, attributes and group chain.
        for (SvgPath shape : shapes) {
            PathFitter.FittedPath geometry = transform(shape.geometry(), m);
            // An outline whose end meets its start is closed even without a Z.
            boolean closed = shape.closed() || SvgShapes.geometricClosed(geometry.vertices());
            out.add(new SvgPath(geometry, closed).withMetadata(name, attributes, groups));
        }
    }

    // ---- Shapes (user units; the transform is applied afterwards) ----

    private static List<SvgPath> rect(Element e) {
        double x = num(e, "x");
        double y = num(e, "y");
        double w = num(e, "width");
        double h = num(e, "height");
        if (w <= 0 || h <= 0) {
            return List.of();
        }
        // A missing rx or ry takes the other's value; both are capped at half the side.
        double rx = e.hasAttribute("rx") ? num(e, "rx") : num(e, "ry");
        double ry = e.hasAttribute("ry") ? num(e, "ry") : rx;
        rx = Math.min(Math.max(rx, 0), w / 2);
        ry = Math.min(Math.max(ry, 0), h / 2);
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        if (rx <= 0 || ry <= 0) {
            verts.add(new Point(x, y));
            SvgShapes.line(verts, edges, new Point(x + w, y));
            SvgShapes.line(verts, edges, new Point(x + w, y + h));
            SvgShapes.line(verts, edges, new Point(x, y + h));
            SvgShapes.line(verts, edges, new Point(x, y));
        } else if (Math.abs(rx - ry) < 1e-12) {
            // Round corners are quarter arcs; in Y-down user space this outline runs clockwise
            // on the page, which is counterclockwise in the coordinates themselves.
            double r = rx;
            verts.add(new Point(x + r, y));
            SvgShapes.line(verts, edges, new Point(x + w - r, y));
            SvgShapes.arc(verts, edges, new Point(x + w, y + r), new Point(x + w - r, y + r), false);
            SvgShapes.line(verts, edges, new Point(x + w, y + h - r));
            SvgShapes.arc(verts, edges, new Point(x + w - r, y + h), new Point(x + w - r, y + h - r), false);
            SvgShapes.line(verts, edges, new Point(x + r, y + h));
            SvgShapes.arc(verts, edges, new Point(x, y + h - r), new Point(x + r, y + h - r), false);
            SvgShapes.line(verts, edges, new Point(x, y + r));
            SvgShapes.arc(verts, edges, new Point(x + r, y), new Point(x + r, y + r), false);
        } else {
            // Unequal radii have no circular arc, so each corner is sampled into points and joined
            // by straight edges. In Y-down user space, the angles -π/2 to 0 cover the top-right
            // corner.
            List<double[]> pts = new ArrayList<>();
            pts.add(new double[] {x + rx, y});
            pts.add(new double[] {x + w - rx, y});
            SvgShapes.cornerArc(pts, x + w - rx, y + ry, rx, ry, -Math.PI / 2, 0);
            pts.add(new double[] {x + w, y + h - ry});
            SvgShapes.cornerArc(pts, x + w - rx, y + h - ry, rx, ry, 0, Math.PI / 2);
            pts.add(new double[] {x + rx, y + h});
            SvgShapes.cornerArc(pts, x + rx, y + h - ry, rx, ry, Math.PI / 2, Math.PI);
            pts.add(new double[] {x, y + ry});
            SvgShapes.cornerArc(pts, x + rx, y + ry, rx, ry, Math.PI, 1.5 * Math.PI);
            verts.add(new Point(pts.get(0)[0], pts.get(0)[1]));
            for (int i = 1; i < pts.size(); i++) {
                SvgShapes.line(verts, edges, new Point(pts.get(i)[0], pts.get(i)[1]));
            }
        }
        return List.of(closedPath(verts, edges));
    }

    private static List<SvgPath> circle(Element e) {
        double cx = num(e, "cx");
        double cy = num(e, "cy");
        double r = num(e, "r");
        if (r <= 0) {
            return List.of();
        }
        Point center = new Point(cx, cy);
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        // The circle is drawn as two half arcs, because a single edge from a point back to itself
        // gives no second point to fix the arc.
        verts.add(new Point(cx + r, cy));
        SvgShapes.arc(verts, edges, new Point(cx - r, cy), center, false);
        SvgShapes.arc(verts, edges, new Point(cx + r, cy), center, false);
        return List.of(closedPath(verts, edges));
    }

    private static List<SvgPath> ellipse(Element e) {
        double cx = num(e, "cx");
        double cy = num(e, "cy");
        double rx = num(e, "rx");
        double ry = num(e, "ry");
        if (rx <= 0 || ry <= 0) {
            return List.of();
        }
        // The tolerance applies here in user units, before the transform. Scaling the shape scales
        // its chord error too.
        PathFitter.FittedPath fitted = EllipticalArc.full(new Point(cx, cy), rx, ry).toFittedPath(CURVE_TOLERANCE);
        return List.of(new SvgPath(fitted, true));
    }

    private static List<SvgPath> line(Element e) {
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        verts.add(new Point(num(e, "x1"), num(e, "y1")));
        SvgShapes.line(verts, edges, new Point(num(e, "x2"), num(e, "y2")));
        // The last vertex starts no edge, so a null edge closes the list.
        edges.add(null);
        return List.of(new SvgPath(new PathFitter.FittedPath(verts, edges), false));
    }

    private static List<SvgPath> poly(Element e, boolean closed) {
        double[] nums = SvgPathParser.parseNumbers(e.getAttribute("points"));
        // Fewer than two points draw nothing. An odd trailing number is ignored by the loop.
        if (nums.length < 4) {
            return List.of();
        }
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        verts.add(new Point(nums[0], nums[1]));
        for (int i = 2; i + 1 < nums.length; i += 2) {
            SvgShapes.line(verts, edges, new Point(nums[i], nums[i + 1]));
        }
        if (!closed) {
            edges.add(null);
            return List.of(new SvgPath(new PathFitter.FittedPath(verts, edges), false));
        }
        Point first = verts.get(0);
        Point last = verts.get(verts.size() - 1);
        // The outline goes back to the first point only when the list does not already end there,
        // which avoids a zero-length edge.
        if (!first.approximatelyEquals(last)) {
            SvgShapes.line(verts, edges, first);
        }
        return List.of(closedPath(verts, edges));
    }

    /** A closed outline whose last vertex repeats the first, as a path closed by Z comes out. */
    private static SvgPath closedPath(List<Point> verts, List<EdgeArc> edges) {
        edges.add(null);
        return new SvgPath(new PathFitter.FittedPath(verts, edges), true);
    }

    /**
     * Any unit suffix is dropped, so "10mm" and "10%" are both read as 10 user units. An empty
     * value is 0.
     */
    private static double num(Element e, String attr) {
        String v = e.getAttribute(attr).trim();
        if (v.isEmpty()) {
            return 0;
        }
        Matcher m = LENGTH.matcher(v);
        // This unchecked exception passes out of load and parse unchanged, since they catch only
        // parser exceptions.
        if (!m.matches()) {
            throw new NumberFormatException("bad value for " + attr + ": " + v);
        }
        return Double.parseDouble(m.group(1));
    }

    // ---- Units ----

    /** A root width or height in millimetres; missing or percentage values give {@code fallback}. */
    private static double lengthMm(String value, double fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        Matcher m = LENGTH.matcher(value);
        if (!m.matches()) {
            throw new NumberFormatException("bad SVG length: " + value);
        }
        double v = Double.parseDouble(m.group(1));
        return switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "mm" -> v;
            case "cm" -> v * 10;
            case "in" -> v * 25.4;
            case "pt" -> v * 25.4 / 72;
            case "pc" -> v * 25.4 / 6;
            case "", "px" -> v * MM_PER_PX;
            // Example: width="100%" with viewBox "0 0 96 96" gives the fallback, 25.4 mm.
            case "%" -> fallback;
            // Font-relative units such as em and ex are rejected.
            default -> throw new IllegalArgumentException("unsupported SVG length unit: " + value);
        };
    }

    // ---- Transforms: {a, b, c, d, e, f} maps (x, y) to (a x + c y + e, b x + d y + f) ----

    private static double[] parseTransform(String value) {
        double[] m = {1, 0, 0, 1, 0, 0};
        if (value == null || value.isBlank()) {
            return m;
        }
        Matcher t = TRANSFORM.matcher(value);
        // Each entry is composed on the right, so the last one listed acts on points first.
        // Example: "translate(10) scale(2)" maps (1, 0) to (12, 0).
        while (t.find()) {
            double[] a = SvgPathParser.parseNumbers(t.group(2));
            double[] step = switch (t.group(1)) {
                // Too few arguments are rejected. Extra arguments are ignored.
                case "matrix" -> a.length < 6 ? null
                        : new double[] {a[0], a[1], a[2], a[3], a[4], a[5]};
                case "translate" -> a.length == 0 ? null
                        : new double[] {1, 0, 0, 1, a[0], a.length > 1 ? a[1] : 0};
                case "scale" -> a.length == 0 ? null
                        : new double[] {a[0], 0, 0, a.length > 1 ? a[1] : a[0], 0, 0};
                case "rotate" -> a.length == 0 ? null : rotation(a);
                case "skewX" -> a.length == 0 ? null : new double[] {1, 0, Math.tan(Math.toRadians(a[0])), 1, 0, 0};
                // The pattern leaves skewY as the only other name.
                default -> a.length == 0 ? null : new double[] {1, Math.tan(Math.toRadians(a[0])), 0, 1, 0, 0};
            };
            if (step == null) {
                throw new IllegalArgumentException("bad SVG transform: " + value);
            }
            m = multiply(m, step);
        }
        return m;
    }

    private static double[] rotation(double[] a) {
        double rad = Math.toRadians(a[0]);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // A positive angle turns +x toward +y, which is clockwise on the Y-down page.
        double[] r = {cos, sin, -sin, cos, 0, 0};
        if (a.length >= 3) {
            // rotate(angle, cx, cy) turns about (cx, cy).
            double cx = a[1];
            double cy = a[2];
            // This moves (cx, cy) to the origin, rotates, then moves it back.
            r = multiply(multiply(new double[] {1, 0, 0, 1, cx, cy}, r), new double[] {1, 0, 0, 1, -cx, -cy});
        }
        return r;
    }

    /** The matrix that applies {@code q} first, then {@code p}. */
    private static double[] multiply(double[] p, double[] q) {
        // Composition is not commutative: multiply(T, S) scales first, multiply(S, T) translates
        // first.
        return new double[] {
            p[0] * q[0] + p[2] * q[1],
            p[1] * q[0] + p[3] * q[1],
            p[0] * q[2] + p[2] * q[3],
            p[1] * q[2] + p[3] * q[3],
            p[0] * q[4] + p[2] * q[5] + p[4],
            p[1] * q[4] + p[3] * q[5] + p[5],
        };
    }

    private static Point apply(double[] m, Point p) {
        return new Point(m[0] * p.x() + m[2] * p.y() + m[4], m[1] * p.x() + m[3] * p.y() + m[5]);
    }

    /**
     * Maps a fitted path through {@code m}. Arcs stay arcs when {@code m} keeps circles round
     * (a mirror reverses their turn); otherwise they become chords.
     */
    private static PathFitter.FittedPath transform(PathFitter.FittedPath path, double[] m) {
        // These are the squared lengths of the mapped unit axes. The map is a similarity when they
        // are equal and the axes stay perpendicular, within a tolerance relative to the larger
        // one.
        double colA = m[0] * m[0] + m[1] * m[1];
        double colB = m[2] * m[2] + m[3] * m[3];
        double dot = m[0] * m[2] + m[1] * m[3];
        double scale = Math.max(colA, colB);
        boolean similar = Math.abs(colA - colB) <= 1e-9 * scale && Math.abs(dot) <= 1e-9 * scale;
        // A negative determinant reverses orientation.
        boolean mirrored = m[0] * m[3] - m[1] * m[2] < 0;

        List<Point> src = path.vertices();
        List<EdgeArc> arcs = path.edgeArcs();
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        verts.add(apply(m, src.get(0)));
        for (int i = 0; i + 1 < src.size(); i++) {
            // An edge list shorter than the vertex list leaves the remaining edges straight.
            EdgeArc ea = i < arcs.size() ? arcs.get(i) : null;
            Point end = apply(m, src.get(i + 1));
            if (ea == null) {
                SvgShapes.line(verts, edges, end);
            } else if (similar) {
                // A mirror swaps the arc's turn direction.
                SvgShapes.arc(verts, edges, end, apply(m, ea.center()), ea.clockwise() != mirrored);
            } else {
                Arc arc = ea.toArc(src.get(i), src.get(i + 1));
                // Dividing by the largest axis stretch keeps the mapped chord error near
                // CURVE_TOLERANCE. Example: a 4x stretch samples at 0.0025. An arc that cannot be
                // rebuilt becomes a straight edge.
                List<Point> pts = arc == null ? List.of(src.get(i + 1)) : arc.tessellate(CURVE_TOLERANCE / Math.sqrt(scale));
                // The first and last samples are skipped. The start is already in verts, and the
                // end is mapped exactly from the vertex.
                for (int k = 1; k < pts.size() - 1; k++) {
                    SvgShapes.line(verts, edges, apply(m, pts.get(k)));
                }
                SvgShapes.line(verts, edges, end);
            }
        }
        edges.add(null);
        return new PathFitter.FittedPath(verts, edges);
    }
}
