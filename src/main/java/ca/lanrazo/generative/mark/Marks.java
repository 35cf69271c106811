package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.mark.code.DataMatrixMatrix;
import ca.lanrazo.generative.mark.code.ModuleFill;
import ca.lanrazo.generative.mark.code.QrCode;
import ca.lanrazo.generative.mark.code.QrMatrix;
import ca.lanrazo.generative.mark.font.HersheyFont;
import ca.lanrazo.generative.mark.font.VectorFont;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Scalable marks -- Hershey stroke text, filled vector text, QR codes and Data
 * Matrix symbols -- each sized in units and rendered into an {@link Art} at a
 * caller-supplied size per unit. The caller places the art (for example turned a
 * quarter) and engraves it onto a part.
 */
public final class Marks {

    private Marks() {}

    /** A markable sized in units. */
    public interface Mark {
        /** The finished width at {@code lineMm} per unit. */
        double width(double lineMm);

        /** The finished height at {@code lineMm} per unit. */
        double height(double lineMm);

        /** The rendering at {@code lineMm} per unit, left edge at {@code x}, top at {@code top}. */
        Art render(double x, double top, double lineMm);
    }

    /** A rendering: stroke paths, engrave outlines and filled shapes, each stroke
     *  and fill tagged with the index of the glyph it belongs to. */
    public record Art(List<PathFitter.FittedPath> strokes, List<Polygon> outlines, List<Polygon> fills,
                      List<Integer> strokeGlyphs, List<Integer> fillGlyphs) {

        /** Glyph index of geometry that belongs to no glyph. */
        public static final int NO_GLYPH = -1;

        /**
         * EMPTY is the starting value for merges; merging into it keeps the other art's glyph
         * indices, since nextGlyph of empty is 0.
         */
        public static final Art EMPTY = new Art(List.of(), List.of(), List.of());

        public Art(List<PathFitter.FittedPath> strokes, List<Polygon> outlines, List<Polygon> fills) {
            // Art built without glyph data gets NO_GLYPH for every stroke and fill, keeping the
            // lists parallel.
            this(strokes, outlines, fills, noGlyphs(strokes.size()), noGlyphs(fills.size()));
        }

        /** Strokes and fills without outlines. */
        public Art(List<PathFitter.FittedPath> strokes, List<Polygon> fills) {
            this(strokes, List.of(), fills);
        }

        public Art {
            strokes = List.copyOf(strokes);
            outlines = List.copyOf(outlines);
            fills = List.copyOf(fills);
            strokeGlyphs = List.copyOf(strokeGlyphs);
            fillGlyphs = List.copyOf(fillGlyphs);
            // The indices are checked after copying, so every stroke and fill has exactly one
            // glyph entry.
            if (strokeGlyphs.size() != strokes.size() || fillGlyphs.size() != fills.size()) {
                throw new IllegalArgumentException("glyph indices must be parallel to their geometry");
            }
        }

        /** Strokes tagged with the index of their glyph run. */
        public static Art fromStrokeGlyphs(List<List<PathFitter.FittedPath>> glyphRuns) {
            List<PathFitter.FittedPath> strokes = new ArrayList<>();
            List<Integer> glyphs = new ArrayList<>();
            for (int g = 0; g < glyphRuns.size(); g++) {
                for (PathFitter.FittedPath stroke : glyphRuns.get(g)) {
                    strokes.add(stroke);
                    glyphs.add(g);
                }
            }
            // Each inner list is one glyph, so an empty run still uses up an index and the later
            // glyphs keep their position.
            return new Art(strokes, List.of(), List.of(), glyphs, List.of());
        }

        /** Fills tagged with the index of their glyph run. */
        public static Art fromFillGlyphs(List<List<Polygon>> glyphRuns) {
            List<Polygon> fills = new ArrayList<>();
            List<Integer> glyphs = new ArrayList<>();
            for (int g = 0; g < glyphRuns.size(); g++) {
                for (Polygon contour : glyphRuns.get(g)) {
                    fills.add(contour);
                    glyphs.add(g);
                }
            }
            return new Art(List.of(), List.of(), fills, List.of(), glyphs);
        }

        private static List<Integer> noGlyphs(int n) {
            List<Integer> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(NO_GLYPH);
            return out;
        }

        /**
         * One past the largest index in either list, so strokes and fills share one glyph
         * numbering.
         */
        private int nextGlyph() {
            int max = -1;
            for (int g : strokeGlyphs) max = Math.max(max, g);
            for (int g : fillGlyphs) max = Math.max(max, g);
            return max + 1;
        }

        private static List<Integer> shifted(List<Integer> glyphs, int base) {
            List<Integer> out = new ArrayList<>(glyphs.size());
            // NO_GLYPH stays -1 when shifted, so untagged geometry never gets a real index.
            for (int g : glyphs) out.add(g == NO_GLYPH ? NO_GLYPH : g + base);
            return out;
        }

        /**
         * This art with its fills moved to the outlines.
         */
        public Art outlined() {
            if (fills.isEmpty()) return this;
            List<Polygon> o = new ArrayList<>(outlines);
            o.addAll(fills);
            // Fill glyph indices are dropped with the fills, since outlines carry none.
            return new Art(strokes, o, List.of(), strokeGlyphs, List.of());
        }

        /**
         * This art followed by {@code other}. Glyph indices stay disjoint: {@code other}'s
         * glyphs are shifted past this art's.
         */
        public Art merge(Art other) {
            // Glyph indices are shifted past this art's largest, so each merged text keeps its
            // glyphs distinct; an art with only NO_GLYPH gives base 0.
            int base = nextGlyph();
            List<PathFitter.FittedPath> s = new ArrayList<>(strokes);
            s.addAll(other.strokes);
            List<Polygon> o = new ArrayList<>(outlines);
            o.addAll(other.outlines);
            List<Polygon> f = new ArrayList<>(fills);
            f.addAll(other.fills);
            List<Integer> sg = new ArrayList<>(strokeGlyphs);
            sg.addAll(shifted(other.strokeGlyphs, base));
            List<Integer> fg = new ArrayList<>(fillGlyphs);
            fg.addAll(shifted(other.fillGlyphs, base));
            return new Art(s, o, f, sg, fg);
        }

        /** A quarter-turn in the direction of {@code sign}, moved to {@code (cx, cy)}. */
        public Art rotatedQuarter(double cx, double cy, int sign) {
            // With sign 1 a point (x, y) maps to (-y, x) plus the center, a counter-clockwise
            // turn; -1 turns clockwise.
            return transform(0, -sign, sign, 0, cx, cy);
        }

        /** The {@link Geometry#affine} transform of strokes, outlines and fills. */
        public Art transform(double m00, double m10, double m01, double m11,
                             double tx, double ty) {
            List<PathFitter.FittedPath> ts = new ArrayList<>(strokes.size());
            for (PathFitter.FittedPath s : strokes) ts.add(Geometry.affine(s, m00, m10, m01, m11, tx, ty));
            List<Polygon> to = new ArrayList<>(outlines.size());
            for (Polygon p : outlines) to.add(Geometry.affine(p, m00, m10, m01, m11, tx, ty));
            List<Polygon> tf = new ArrayList<>(fills.size());
            for (Polygon p : fills) tf.add(Geometry.affine(p, m00, m10, m01, m11, tx, ty));
            // Glyph indices are carried over unchanged since a transform keeps the order of
            // strokes and fills.
            return new Art(ts, to, tf, strokeGlyphs, fillGlyphs);
        }

        /** These marks engraved onto {@code part} with empty block tags. */
        public Part engraveOnto(Part part) {
            return engraveOnto(part, "", "");
        }

        /** These marks engraved onto {@code part}: strokes tagged {@code strokeBlock},
         *  outlines as plain engraves, fills tagged {@code fillBlock}, strokes and fills
         *  with their glyph indices. */
        public Part engraveOnto(Part part, String strokeBlock, String fillBlock) {
            Part out = part;
            for (int i = 0; i < strokes.size(); i++) {
                // Strokes go first, then outlines, then fills; each withX call yields a new part,
                // which is then built on.
                out = out.withEngraveStroke(strokes.get(i), strokeBlock, strokeGlyphs.get(i));
            }
            for (Polygon outline : outlines) out = out.withEngrave(outline);
            for (int i = 0; i < fills.size(); i++) {
                out = out.withFilled(fills.get(i), fillBlock, fillGlyphs.get(i));
            }
            return out;
        }
    }

    /** Hershey stroke text, {@code heightUnits} tall. */
    public static Mark text(String value, double heightUnits) {
        return new Text(value, heightUnits);
    }

    /** Filled text in {@code font}, {@code heightUnits} tall. */
    public static Mark filledText(String value, double heightUnits, VectorFont font) {
        return new FilledText(value, heightUnits, font);
    }

    /** A QR code with quartile error correction, one side = {@code sizeUnits}
     *  units. */
    public static Mark qrCode(String payload, double sizeUnits) {
        // The payload is encoded here when the mark is made, not at render time.
        return new Qr(QrMatrix.encode(payload, QrMatrix.Ecc.QUARTILE), sizeUnits);
    }

    /** A Data Matrix symbol as filled modules, one side = {@code sizeUnits}
     *  units. */
    public static Mark dataMatrix(String payload, double sizeUnits) {
        return new DataMatrix(DataMatrixMatrix.encode(payload), sizeUnits);
    }

    private record Text(String value, double heightUnits) implements Mark {
        @Override public double width(double u) { return HersheyFont.width(value, heightUnits * u); }
        @Override public double height(double u) { return heightUnits * u; }
        @Override public Art render(double x, double top, double u) {
            return Art.fromStrokeGlyphs(HersheyFont.renderGlyphs(value, x, top, heightUnits * u));
        }
    }

    private record FilledText(String value, double heightUnits, VectorFont font) implements Mark {
        @Override public double width(double u) { return font.width(value, heightUnits * u); }
        @Override public double height(double u) { return heightUnits * u; }
        @Override public Art render(double x, double top, double u) {
            return Art.fromFillGlyphs(font.renderGlyphs(value, x, top, heightUnits * u));
        }
    }

    private record Qr(QrMatrix matrix, double sizeUnits) implements Mark {
        @Override public double width(double u) { return sizeUnits * u; }
        @Override public double height(double u) { return sizeUnits * u; }
        @Override public Art render(double x, double top, double u) {
            // The code's modules as fills
            return new Art(List.of(), QrCode.render(x, top, sizeUnits * u, matrix));
        }
    }

    /** A Data Matrix symbol as filled modules, the module size being the side over
     *  the matrix's column count. */
    private record DataMatrix(DataMatrixMatrix matrix, double sizeUnits) implements Mark {
        @Override public double width(double u) { return sizeUnits * u; }
        @Override public double height(double u) { return sizeUnits * u; }
        @Override public Art render(double x, double top, double u) {
            // Module size is the side divided by the column count, so a 10-column symbol at side
            // 20 gives modules of 2.
            return new Art(List.of(), ModuleFill.render(x, top, sizeUnits * u / matrix.cols(), matrix));
        }
    }

}
