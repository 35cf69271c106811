package ca.lanrazo.generative.mark.font;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single-stroke Hershey vector font: each glyph is a compact string of pen
 * strokes in a capital-height-normalized coordinate frame.
 *
 * <p>Glyph string format ({@link #entry}): fields split by {@code '|'};
 * field 0 is the horizontal advance, fields 1.. are strokes, each stroke a
 * space-separated list of {@code "x,y"} vertices. A glyph vertex
 * {@code (gx, gy)} is placed at {@code (x + gx*scale, y - (cap - gy)*scale)}.
 * Strokes that share endpoints are stitched (see {@link #stitch}) into one
 * continuous chain, so each glyph engraves few long strokes instead of many
 * short ones.
 */
public final class LineFont {

    private final String name;
    private final String[] glyphs;
    private final double cap;
    private final int first;

    public LineFont(String name, String[] glyphs, double cap, int first) {
        this.name = name;
        this.glyphs = glyphs.clone();
        this.cap = cap;
        this.first = first;
    }

    public String name() { return name; }

    /**
     * Render {@code text} starting at {@code x,y} with cap height
     * {@code heightMm}, all glyph strokes in one list.
     */
    public List<PathFitter.FittedPath> render(String text, double x, double y, double heightMm) {
        List<PathFitter.FittedPath> out = new ArrayList<>();
        for (List<PathFitter.FittedPath> glyph : renderGlyphs(text, x, y, heightMm)) {
            out.addAll(glyph);
        }
        return out;
    }

    /**
     * Render {@code text} as one group of stitched stroke paths per glyph, in
     * source order; glyphs without strokes are skipped but still advance the
     * cursor. Same anchoring as {@link #render}.
     */
    public List<List<PathFitter.FittedPath>> renderGlyphs(String text, double x, double y, double heightMm) {
        // Glyph coordinates are in units where cap height equals cap, so heightMm/cap maps them to
        // mm; for example cap 21 and heightMm 7 give a scale of 1/3.
        double scale = heightMm / cap;
        List<List<PathFitter.FittedPath>> out = new ArrayList<>();
        double cursor = x;
        for (int i = 0; i < text.length(); i++) {
            String[] parts = entry(text.charAt(i));
            List<PathFitter.FittedPath> glyph = new ArrayList<>();
            for (List<Point> chain : stitch(glyphStrokes(parts))) {
                List<Point> pts = new ArrayList<>(chain.size());
                for (Point g : chain) {
                    // The glyph y axis counts up from the baseline, and y is the cap top. A vertex
                    // at gy == cap lands exactly on y, and gy == 0 lands heightMm below it.
                    pts.add(new Point(cursor + g.x() * scale, y - (cap - g.y()) * scale));
                }
                glyph.add(new PathFitter.FittedPath(pts, nullEdges(pts.size())));
            }
            // Glyphs with no strokes, such as a space, add no group. The cursor below still
            // advances by their width.
            if (!glyph.isEmpty()) {
                out.add(glyph);
            }
            // Field 0 always exists, because split returns the whole string when there is no '|'.
            // A non-numeric advance throws NumberFormatException.
            cursor += Double.parseDouble(parts[0]) * scale;
        }
        return out;
    }

    /** The advance width of {@code text} at cap height {@code heightMm}. */
    public double width(String text, double heightMm) {
        double scale = heightMm / cap;
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += Double.parseDouble(entry(text.charAt(i))[0]) * scale;
        }
        return w;
    }

    /** Glyph fields 1..n as vertex lists (field 0, the advance, is excluded). */
    private static List<List<Point>> glyphStrokes(String... parts) {
        List<List<Point>> strokes = new ArrayList<>();
        for (int s = 1; s < parts.length; s++) {
            // The -1 split limit in entry keeps empty fields, such as those from "||" or a
            // trailing '|'. They are skipped here rather than parsed.
            if (parts[s].isEmpty()) continue;
            List<Point> pts = new ArrayList<>();
            for (String pair : parts[s].split(" ")) {
                // A pair with no comma gives -1 here, so substring throws. Every vertex must be
                // written as "x,y".
                int comma = pair.indexOf(',');
                double px = Double.parseDouble(pair.substring(0, comma));
                double py = Double.parseDouble(pair.substring(comma + 1));
                pts.add(new Point(px, py));
            }
            strokes.add(pts);
        }
        return strokes;
    }

    /**
     * Join strokes whose endpoints touch into continuous chains. Strokes are
     * taken from the end of the list; each chain grows at either end until no
     * remaining stroke touches it. Strokes with no shared endpoint stay as
     * they are.
     */
    private static List<List<Point>> stitch(List<List<Point>> strokes) {
        List<List<Point>> remaining = new ArrayList<>();
        for (List<Point> s : strokes) {
            // The strokes are copied so that removing and extending chains never changes the lists
            // returned by glyphStrokes.
            remaining.add(new ArrayList<>(s));
        }
        List<List<Point>> chains = new ArrayList<>();
        while (!remaining.isEmpty()) {
            // Taking from the end keeps each removal O(1). It also means that, without any joins,
            // chains come out in reverse stroke order.
            List<Point> chain = remaining.remove(remaining.size() - 1);
            while (extend(chain, remaining)) {
                // keep appending until no stroke touches either end
            }
            chains.add(chain);
        }
        return chains;
    }

    /** Append or prepend one remaining stroke that shares an endpoint with
     *  {@code chain}; false when nothing attaches. */
    private static boolean extend(List<Point> chain, List<List<Point>> remaining) {
        Point head = chain.get(0);
        Point tail = chain.get(chain.size() - 1);
        for (int i = 0; i < remaining.size(); i++) {
            List<Point> s = remaining.get(i);
            Point a = s.get(0);
            Point b = s.get(s.size() - 1);
            // The tail is tried before the head. A stroke whose start meets the tail is appended
            // as it is; one whose end meets the tail is reversed first.
            if (same(a, tail) || same(b, tail)) {
                appendTail(chain, same(a, tail) ? s : reversed(s));
            } else if (same(a, head) || same(b, head)) {
                // A stroke ending at the head is prepended as it is; one starting at the head is
                // reversed, so its shared point comes last.
                prependHead(chain, same(b, head) ? s : reversed(s));
            } else {
                continue;
            }
            // The stroke is removed only after it attaches, so the loop index stays valid. The
            // method returns at once, and the caller rescans with the new head and tail.
            remaining.remove(i);
            return true;
        }
        return false;
    }

    /** Append {@code seq} after the chain's tail, dropping the coincident
     *  first point. */
    private static void appendTail(List<Point> chain, List<Point> seq) {
        for (int k = 1; k < seq.size(); k++) {
            chain.add(seq.get(k));
        }
    }

    /** Prepend {@code seq} before the chain's head, dropping the end that
     *  coincides with the current head. */
    private static void prependHead(List<Point> chain, List<Point> seq) {
        // The loop starts at size-2, which skips the last point because it duplicates the head.
        // Inserting at index 0 while walking backwards keeps seq's order.
        for (int k = seq.size() - 2; k >= 0; k--) {
            chain.add(0, seq.get(k));
        }
    }

    private static List<Point> reversed(List<Point> s) {
        List<Point> r = new ArrayList<>(s);
        Collections.reverse(r);
        return r;
    }

    /** Exact coordinate comparison of two vertices. */
    private static boolean same(Point a, Point b) {
        // Exact equality is used, so endpoints stitch only when the glyph strings give identical
        // coordinates.
        return a.x() == b.x() && a.y() == b.y();
    }

    private String[] entry(char c) {
        int i = c - first;
        // Characters outside [first, first + glyphs.length) fall back to glyphs[0], so unknown
        // characters render as the first glyph instead of failing.
        String g = (i >= 0 && i < glyphs.length) ? glyphs[i] : glyphs[0];
        return g.split("\\|", -1);
    }

    private static List<EdgeArc> nullEdges(int n) {
        List<EdgeArc> edges = new ArrayList<>(n);
        // Every vertex gets a null arc, so each fitted path is straight segments only.
        for (int i = 0; i < n; i++) edges.add(null);
        return edges;
    }
}
