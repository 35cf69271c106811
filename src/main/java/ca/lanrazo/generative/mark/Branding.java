package ca.lanrazo.generative.mark;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter.FittedPath;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.svg.SvgDocument;
import ca.lanrazo.svg.SvgDocumentLoader;
import ca.lanrazo.svg.SvgPath;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads an SVG image and bakes it to polygons ready for decal placement.
 * Each path is converted independently.
 */
public final class Branding {

    /**
     * Static helpers only.
     */
    private Branding() {}

    /**
     * The placed artwork, split by paint: paths the SVG fills, and paths it does not fill
     * ({@code fill="none"} or transparent), which stay outlines.
     */
    public record Placed(List<Polygon> filled, List<Polygon> outlines) {
        /**
         * Copies both lists so a Placed cannot change after it is built.
         */
        public Placed {
            filled = List.copyOf(filled);
            outlines = List.copyOf(outlines);
        }

        static final Placed EMPTY = new Placed(List.of(), List.of());
    }

    /**
     * Load an SVG and scale to fit the bounding rect centred on ({@code cx}, {@code cy}).
     *
     * @param svgFile  path to the SVG file
     * @param cx       target centre X (local mm)
     * @param cy       target centre Y (local mm)
     * @param maxWidth maximum placed width (local mm)
     * @param maxHeight maximum placed height (local mm)
     * @return the placed artwork, split by paint (see {@link Placed}); empty if the artwork has no extent
     * @throws IOException if the file cannot be read or parsed
     */
    public static Placed place(Path svgFile, double cx, double cy, double maxWidth, double maxHeight)
            throws IOException {
        SvgDocument doc = new SvgDocumentLoader().load(svgFile);

        List<FittedPath> contours = new ArrayList<>();
        List<Boolean> filledFlags = new ArrayList<>();
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (SvgPath sp : doc.paths()) {
            Polygon poly = toPolygon(sp.geometry());
            // Paths that do not form a polygon are skipped and do not widen the bounds either.
            if (poly == null) continue;
            contours.add(sp.geometry());
            filledFlags.add(isFilled(sp.attributes()));
            BoundingBox b = poly.bounds();
            minX = Math.min(minX, b.minX()); minY = Math.min(minY, b.minY());
            maxX = Math.max(maxX, b.maxX()); maxY = Math.max(maxY, b.maxY());
        }

        double srcWidth = maxX - minX, srcHeight = maxY - minY;
        // Artwork with no width or no height, including an SVG with no usable paths (bounds left
        // infinite give NaN), yields EMPTY rather than dividing by zero.
        if (srcWidth <= 1e-9 || srcHeight <= 1e-9) return Placed.EMPTY;

        // Uniform scale from the tighter axis keeps the aspect ratio; e.g. 200×100 source into a
        // 50×50 box scales by 0.25 to 50×25.
        double scale = Math.min(maxWidth / srcWidth, maxHeight / srcHeight);
        double srcCx = (minX + maxX) / 2.0, srcCy = (minY + maxY) / 2.0;

        List<Polygon> filled = new ArrayList<>();
        List<Polygon> outlines = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            // Converted again after scaling because the polygon built above was only for measuring
            // bounds.
            Polygon poly = toPolygon(scaleTo(contours.get(i), scale, srcCx, srcCy, cx, cy));
            if (poly != null) (filledFlags.get(i) ? filled : outlines).add(poly);
        }
        return new Placed(filled, outlines);
    }

    /** SVG paint semantics: a path without a {@code fill} attribute defaults to black. */
    public static boolean isFilled(Map<String, String> attributes) {
        String fill = attributes.get("fill");
        // Per SVG, a missing fill paints black, so the path counts as filled.
        if (fill == null) return true;
        String value = fill.strip().toLowerCase(Locale.ROOT);
        return !"none".equals(value) && !"transparent".equals(value);
    }

    /** Scales and recentres a path, flipping Y (so arc directions flip too). */
    private static FittedPath scaleTo(FittedPath fp, double scale,
                                      double srcCx, double srcCy,
                                      double cx, double cy) {
        List<Point> verts = new ArrayList<>(fp.vertices().size());
        for (Point p : fp.vertices())
            verts.add(new Point(cx + (p.x() - srcCx) * scale,
                                cy - (p.y() - srcCy) * scale));
        List<EdgeArc> edges = new ArrayList<>(fp.edgeArcs().size());
        for (EdgeArc ea : fp.edgeArcs())
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(cx + (ea.center().x() - srcCx) * scale,
                                           cy - (ea.center().y() - srcCy) * scale),
                                  !ea.clockwise()));
        return new FittedPath(verts, edges);
    }

    /** The path as a polygon, dropping a duplicated closing vertex; {@code null} if too few vertices remain. */
    public static Polygon toPolygon(FittedPath fp) {
        List<Point> verts = new ArrayList<>(fp.vertices());
        List<EdgeArc> src = fp.edgeArcs();
        // A last vertex within 1e-9 of the first is treated as the closing duplicate and removed.
        if (verts.size() > 1
                && Math.abs(verts.get(0).x() - verts.get(verts.size() - 1).x()) < 1e-9
                && Math.abs(verts.get(0).y() - verts.get(verts.size() - 1).y()) < 1e-9) {
            verts.remove(verts.size() - 1);
        }
        List<EdgeArc> edges = new ArrayList<>(verts.size());
        boolean anyArc = false;
        for (int i = 0; i < verts.size(); i++) {
            // Missing arc entries become straight edges (null).
            EdgeArc ea = i < src.size() ? src.get(i) : null;
            edges.add(ea);
            anyArc = anyArc || ea != null;
        }
        // Two vertices are enough when an arc edge gives the shape area; straight-only shapes need
        // three.
        if (verts.size() < (anyArc ? 2 : 3)) return null;
        return anyArc ? new Polygon(verts, edges) : new Polygon(verts);
    }
}
