package ca.lanrazo.generative.geometry;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * 2D transform helpers for polygons, fitted paths and whole {@link Part}s:
 * translation, quarter-turn rotation, mirroring and general affine maps. Arc
 * centers are transformed along with the vertices.
 */
public final class Geometry {

    private Geometry() {
    }

    /** {@code poly} shifted by ({@code dx},{@code dy}). */
    public static Polygon translate(Polygon poly, double dx, double dy) {
        List<Point> verts = new ArrayList<>(poly.size());
        for (Point p : poly.vertices()) {
            verts.add(new Point(p.x() + dx, p.y() + dy));
        }
        if (!poly.hasArcs()) {
            return new Polygon(verts);
        }
        List<EdgeArc> edges = new ArrayList<>(poly.size());
        for (int i = 0; i < poly.size(); i++) {
            EdgeArc ea = poly.edgeArc(i);
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(ea.center().x() + dx, ea.center().y() + dy), ea.clockwise()));
        }
        return new Polygon(verts, edges);
    }

    /**
     * The general 2D affine map {@code p → (a·x + b·y + e, c·x + d·y + f)} applied
     * to a polygon and every arc center. Clockwise is kept when
     * {@code a·d − b·c} ≥ 0 and inverted otherwise.
     *
     * @param a x-to-x   @param b y-to-x   @param c x-to-y
     * @param d y-to-y   @param e x-shift  @param f y-shift
     */
    public static Polygon affine(Polygon poly, double a, double b, double c, double d, double e, double f) {
        // A negative determinant means the map includes a reflection.
        boolean flip = (a * d - b * c) < 0; // a reflection reverses the rotation sense
        List<Point> verts = new ArrayList<>(poly.size());
        for (Point p : poly.vertices()) {
            verts.add(map(p, a, b, c, d, e, f));
        }
        if (!poly.hasArcs()) {
            return new Polygon(verts);
        }
        List<EdgeArc> edges = new ArrayList<>(poly.size());
        for (int i = 0; i < poly.size(); i++) {
            EdgeArc ea = poly.edgeArc(i);
            edges.add(ea == null ? null
                    : new EdgeArc(map(ea.center(), a, b, c, d, e, f), (ea.clockwise() != flip)));
        }
        return new Polygon(verts, edges);
    }

    /** {@link #affine} for a {@link PathFitter.FittedPath}. */
    public static PathFitter.FittedPath affine(PathFitter.FittedPath fp, double a, double b, double c, double d,
            double e, double f) {
        boolean flip = (a * d - b * c) < 0;
        List<Point> verts = new ArrayList<>(fp.vertices().size());
        for (Point p : fp.vertices()) {
            verts.add(map(p, a, b, c, d, e, f));
        }
        List<EdgeArc> edges = new ArrayList<>(fp.edgeArcs().size());
        for (EdgeArc ea : fp.edgeArcs()) {
            edges.add(ea == null ? null
                    : new EdgeArc(map(ea.center(), a, b, c, d, e, f), (ea.clockwise() != flip)));
        }
        return new PathFitter.FittedPath(verts, edges);
    }

    private static Point map(Point p, double a, double b, double c, double d, double e, double f) {
        return new Point(a * p.x() + b * p.y() + e, c * p.x() + d * p.y() + f);
    }

    /**
     * Rotate a polygon 90° counter-clockwise about the origin —
     * {@code (x, y) → (−y, x)}. Arcs are kept (their centers rotate too);
     * clockwise is preserved, since a rotation is orientation-preserving.
     */
    public static Polygon rotate90(Polygon poly) {
        List<Point> verts = new ArrayList<>(poly.size());
        for (Point p : poly.vertices()) {
            verts.add(new Point(-p.y(), p.x()));
        }
        if (!poly.hasArcs()) {
            return new Polygon(verts);
        }
        List<EdgeArc> edges = new ArrayList<>(poly.size());
        for (int i = 0; i < poly.size(); i++) {
            EdgeArc ea = poly.edgeArc(i);
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(-ea.center().y(), ea.center().x()), ea.clockwise()));
        }
        return new Polygon(verts, edges);
    }

    /** {@link #rotate90} for a {@link PathFitter.FittedPath} — vertices and arc centers. */
    public static PathFitter.FittedPath rotate90(PathFitter.FittedPath fp) {
        List<Point> verts = new ArrayList<>(fp.vertices().size());
        for (Point p : fp.vertices()) {
            verts.add(new Point(-p.y(), p.x()));
        }
        List<EdgeArc> edges = new ArrayList<>(fp.edgeArcs().size());
        for (EdgeArc ea : fp.edgeArcs()) {
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(-ea.center().y(), ea.center().x()), ea.clockwise()));
        }
        return new PathFitter.FittedPath(verts, edges);
    }

    /** {@link #translate} for a {@link PathFitter.FittedPath}. */
    public static PathFitter.FittedPath translate(PathFitter.FittedPath fp, double dx, double dy) {
        List<Point> verts = new ArrayList<>(fp.vertices().size());
        for (Point p : fp.vertices()) {
            verts.add(new Point(p.x() + dx, p.y() + dy));
        }
        List<EdgeArc> edges = new ArrayList<>(fp.edgeArcs().size());
        for (EdgeArc ea : fp.edgeArcs()) {
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(ea.center().x() + dx, ea.center().y() + dy), ea.clockwise()));
        }
        return new PathFitter.FittedPath(verts, edges);
    }

    /**
     * Turn a {@link Part} by {@code quarters × 90° counter-clockwise} ({@code 3} =
     * a right turn, {@code 2} = a half-turn; zero or negative leaves it unturned).
     * See {@link #rotate90(Part)}.
     */
    public static Part turn(Part part, int quarters) {
        Part out = part;
        // Each quarter is one exact rotate90, so any quarter count avoids trig rounding; negatives
        // leave the loop unrun.
        for (int i = 0; i < quarters; i++) {
            out = rotate90(out);
        }
        return out;
    }

    /** {@link #turn} for a bare {@link Polygon}. */
    public static Polygon turn(Polygon poly, int quarters) {
        Polygon out = poly;
        for (int i = 0; i < quarters; i++) {
            out = rotate90(out);
        }
        return out;
    }

    /**
     * Rotate a whole {@link Part} 90° counter-clockwise about the origin — every
     * outline vertex/arc, feature, engraving, filled region, window and engrave
     * stroke ({@code (x, y) → (−y, x)}). {@code noTabEdges} (indices are preserved
     * since the vertex order is kept the same), the grain, the thickness and the
     * remaining part data carry over unchanged.
     */
    public static Part rotate90(Part part) {
        List<Polygon> features = new ArrayList<>(part.features().size());
        for (Polygon f : part.features()) {
            features.add(rotate90(f));
        }
        List<Polygon> engrave = new ArrayList<>(part.engrave().size());
        for (Polygon e : part.engrave()) {
            engrave.add(rotate90(e));
        }
        List<Polygon> filled = new ArrayList<>(part.filled().size());
        for (Polygon f : part.filled()) {
            filled.add(rotate90(f));
        }
        List<Polygon> windows = new ArrayList<>(part.windows().size());
        for (Polygon w : part.windows()) {
            windows.add(rotate90(w));
        }
        List<PathFitter.FittedPath> strokes = new ArrayList<>(part.engraveStrokes().size());
        for (PathFitter.FittedPath s : part.engraveStrokes()) {
            strokes.add(rotate90(s));
        }
        // The rule blocks carry over as-is; rotate90 keeps the vertex order, so
        // edge indices still name the same edges.
        return new Part(part.name(), rotate90(part.outline()), features, part.featureBlocks(), part.featureAutoTabs(),
                engrave, filled, part.filledBlocks(), part.filledGlyphs(), windows, strokes,
                part.engraveStrokeBlocks(), part.engraveStrokeGlyphs(), part.grain(), part.thickness(),
                part.noTabEdges(), part.cutOutline());
    }

    /**
     * Move a whole {@link Part} by ({@code dx}, {@code dy}) — every outline vertex/
     * arc, feature, engraving, filled region, window and engrave stroke.
     * {@code noTabEdges}, the thickness and the remaining part data carry over.
     */
    public static Part translate(Part part, double dx, double dy) {
        List<Polygon> features = new ArrayList<>(part.features().size());
        for (Polygon f : part.features()) {
            features.add(translate(f, dx, dy));
        }
        List<Polygon> engrave = new ArrayList<>(part.engrave().size());
        for (Polygon e : part.engrave()) {
            engrave.add(translate(e, dx, dy));
        }
        List<Polygon> filled = new ArrayList<>(part.filled().size());
        for (Polygon f : part.filled()) {
            filled.add(translate(f, dx, dy));
        }
        List<Polygon> windows = new ArrayList<>(part.windows().size());
        for (Polygon w : part.windows()) {
            windows.add(translate(w, dx, dy));
        }
        List<PathFitter.FittedPath> strokes = new ArrayList<>(part.engraveStrokes().size());
        for (PathFitter.FittedPath s : part.engraveStrokes()) {
            strokes.add(translate(s, dx, dy));
        }
        // The rule blocks carry over (same indices).
        return new Part(part.name(), translate(part.outline(), dx, dy), features, part.featureBlocks(),
                part.featureAutoTabs(), engrave, filled, part.filledBlocks(), part.filledGlyphs(), windows, strokes,
                part.engraveStrokeBlocks(), part.engraveStrokeGlyphs(), part.grain(), part.thickness(),
                part.noTabEdges(), part.cutOutline());
    }

    /**
     * Mirror a polygon about the vertical line {@code x = axis} ({@code x → 2·axis − x}).
     * The vertex order is reversed so the contour keeps its winding; since the
     * reflection and the reversal each flip the rotation sense, every arc keeps its
     * {@code clockwise} flag.
     */
    public static Polygon mirrorX(Polygon poly, double axis) {
        int n = poly.size();
        List<Point> verts = new ArrayList<>(n);
        // Reverse the vertex order and reflect x.
        for (int j = 0; j < n; j++) {
            // Reading backwards keeps the winding that the reflection alone would reverse.
            Point p = poly.vertices().get(n - 1 - j);
            verts.add(new Point(2 * axis - p.x(), p.y()));
        }
        if (!poly.hasArcs()) {
            return new Polygon(verts);
        }
        // The reflected edge j runs from reflect(V[n-1-j]) to reflect(V[n-2-j]); its
        // arc is that of the original edge n-2-j, with the center mirrored about x = axis.
        List<EdgeArc> edges = new ArrayList<>(n);
        for (int j = 0; j < n; j++) {
            // floorMod wraps j = n−1 to original edge n−1, the closing edge; plain % would give
            // −1.
            EdgeArc ea = poly.edgeArc(Math.floorMod(n - 2 - j, n));
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(2 * axis - ea.center().x(), ea.center().y()), ea.clockwise()));
        }
        return new Polygon(verts, edges);
    }

    /**
     * Mirror the face of a {@link Part} about {@code x = axis}. The outline,
     * features and windows are reflected with {@link #mirrorX}; engraving, filled
     * regions and engrave strokes carry over unchanged, as do the thickness and the
     * rule blocks. {@code noTabEdges} are remapped to their mirrored outline edge so
     * they still name the same edge.
     */
    public static Part flipFace(Part part, double axis) {
        // Taken from the unmirrored outline; mirrorX keeps the vertex count, so indices stay in
        // range.
        int n = part.outline().size();
        List<Polygon> features = new ArrayList<>(part.features().size());
        for (Polygon f : part.features()) {
            features.add(mirrorX(f, axis));
        }
        List<Polygon> windows = new ArrayList<>(part.windows().size());
        for (Polygon w : part.windows()) {
            windows.add(mirrorX(w, axis));
        }
        // Mirrored edge k runs from reflect(V[n-1-k]) to reflect(V[n-2-k]); the
        // original edge n-2-k is its reflection, so a no-tab edge maps to that.
        List<Integer> noTab = new ArrayList<>(part.noTabEdges().size());
        for (int k : part.noTabEdges()) {
            // Example with n 4: mirrored edge 0 is original edge 2, and edge 3 is original edge 3.
            noTab.add(Math.floorMod(n - 2 - k, n));
        }
        // Only outline, features, windows and no-tab edges change; engraving and strokes are
        // passed through as-is.
        return new Part(part.name(), mirrorX(part.outline(), axis), features, part.featureBlocks(), part.featureAutoTabs(),
                part.engrave(), part.filled(), part.filledBlocks(), part.filledGlyphs(), windows,
                part.engraveStrokes(), part.engraveStrokeBlocks(), part.engraveStrokeGlyphs(), part.grain(),
                part.thickness(), noTab, part.cutOutline());
    }

    /**
     * Flip a fitted path vertically about {@code y = height / 2} ({@code y → height − y}).
     * A reflection reverses rotation, so each arc's clockwise flag inverts.
     */
    public static PathFitter.FittedPath flipY(PathFitter.FittedPath fp, double height) {
        List<Point> verts = new ArrayList<>(fp.vertices().size());
        for (Point p : fp.vertices()) {
            verts.add(new Point(p.x(), height - p.y()));
        }
        List<EdgeArc> edges = new ArrayList<>(fp.edgeArcs().size());
        for (EdgeArc ea : fp.edgeArcs()) {
            edges.add(ea == null ? null
                    : new EdgeArc(new Point(ea.center().x(), height - ea.center().y()), !ea.clockwise()));
        }
        return new PathFitter.FittedPath(verts, edges);
    }

    /**
     * Convert a closed {@link Polygon} to a {@link PathFitter.FittedPath}. The ring
     * is closed by repeating the first vertex, and the edge list gets a trailing
     * {@code null} so it has one entry per vertex.
     */
    public static PathFitter.FittedPath toFittedPath(Polygon poly) {
        List<Point> verts = new ArrayList<>(poly.vertices());
        // Repeating the first vertex gives n+1 vertices, so the trailing null keeps one edge entry
        // per vertex.
        verts.add(poly.vertices().get(0)); // close the ring
        List<EdgeArc> edges = new ArrayList<>(poly.size() + 1);
        for (int i = 0; i < poly.size(); i++) {
            edges.add(poly.edgeArc(i));
        }
        edges.add(null);
        return new PathFitter.FittedPath(verts, edges);
    }

}
