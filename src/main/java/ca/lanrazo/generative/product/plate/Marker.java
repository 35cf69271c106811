package ca.lanrazo.generative.product.plate;

import ca.lanrazo.generative.mark.Artifact;
import ca.lanrazo.generative.mark.Marks;
import ca.lanrazo.generative.mark.Placement;
import ca.lanrazo.generative.mark.QrArtifact;
import ca.lanrazo.generative.mark.SvgArtifact;
import ca.lanrazo.generative.mark.font.VectorFont;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.param.TextParam;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Maker identity tile: an engrave-only rectangular plate with a line of engraved text and
 * engraved artwork above it. The artwork is the user's own SVG or, when none is given, a QR code.
 *
 * <p>The artwork can be engraved as a solid fill or by scoring only its edges
 * ({@code ART_STYLE}). The artwork box is derived from the plate dimensions and is skipped
 * when the plate leaves no room for it.
 */
public final class Marker implements Product {

    private static final double DEFAULT_W = 120.0;
    private static final double DEFAULT_H = 150.0;
    private static final double DEFAULT_TEXT_H = 5.0;
    private static final double DEFAULT_T = 1.0;
    private static final String DEFAULT_TEXT = "";

    /** Margin as a fraction of the plate's short edge, kept clear around the artwork. */
    private static final double MARGIN_FRAC = 0.08;

    private static final String LOGO_BLOCK = "logo";
    private static final String QR_BLOCK = "qr";
    private static final String TEXT_BLOCK = "text";
    private static final String FILLED_TEXT_BLOCK = "filledtext";

    @Override
    public String id() {
        // Product key for this tile. Changing it changes the identifier the product is selected
        // by.
        return "marker";
    }

    @Override
    public ParamSchema schema() {
        String tile = "Marker";
        List<ParamSpec> specs = List.of(
                new NumberParam("MARK_W", tile, "Width (mm)", "tile width", DEFAULT_W, 10, 600),
                new NumberParam("MARK_H", tile, "Height (mm)", "tile height", DEFAULT_H, 10, 600),
                new NumberParam("TEXT_H", tile, "Text height (mm)", "text cap height", DEFAULT_TEXT_H, 1, 50),
                new TextParam("TEXT", tile, "Text", "text line engraved below the artwork", DEFAULT_TEXT, "text"),
                new TextParam("SVG", tile, "Artwork SVG",
                        "path to the mark/logo SVG", "", "file"),
                new TextParam("QR", tile, "Artwork QR",
                        "QR payload used when no SVG is given", "", "text"),
                new ChoiceParam("ART_STYLE", tile, "Artwork style",
                        "engrave the artwork as a solid fill or by scoring its edges (faster)",
                        List.of("fill", "outline"), List.of("Filled", "Outline (score edges)"), "fill"),
                new ChoiceParam("TEXT_STYLE", tile, "Text style",
                        "single-stroke line (engrave) or filled TTF glyphs (v-carveable letterforms)",
                        List.of("line", "filled"), List.of("Single-stroke", "Filled (v-carve)"), "line"),
                new TextParam("FONT", tile, "Text font",
                        "path to a TTF/OTF font for filled text", "", "file"));
        return ProductSupport.schema(specs);
    }

    @Override
    public Assembly build(Params params) {
        double w = params.getDouble("MARK_W", DEFAULT_W);
        double h = params.getDouble("MARK_H", DEFAULT_H);
        double textH = params.getDouble("TEXT_H", DEFAULT_TEXT_H);
        // T has no entry in this schema, but the value is still read here. When it is absent the
        // plate is 1 mm thick.
        double t = params.getDouble("T", DEFAULT_T);
        String text = params.getString("TEXT", DEFAULT_TEXT);
        String svg = params.getString("SVG", "");
        String qr = params.getString("QR", "");
        // Any ART_STYLE value other than "outline", including an unknown one, engraves the artwork
        // filled.
        boolean outline = "outline".equals(params.getString("ART_STYLE", "fill"));
        String font = params.getString("FONT", "");
        // Filled text needs a font; a blank font or "line" style falls back to
        // single-stroke text.
        boolean filledText = "filled".equals(params.getString("TEXT_STYLE", "line"))
                && !font.isBlank();

        // Margin scales with the short edge, so the default 120 × 150 tile gets 0.08 × 120 = 9.6
        // mm on every side of the artwork band.
        double margin = MARGIN_FRAC * Math.min(w, h);

        // The whole tile is engrave-only, so no feature on it is cut through.
        Part part = Part.of("marker", Polygon.rectangle(0, 0, w, h), Grain.NONE, t)
                .engraveOnly();

        // Engraved text: single-stroke line glyphs or, when filled, TTF outlines.
        if (!text.isBlank()) {
            Marks.Mark line = filledText
                    ? Marks.filledText(text, textH, font(font))
                    : Marks.text(text, textH);
            // Centres the line horizontally. The width is measured at scale 1.0, which is the same
            // scale used by render below.
            double left = w / 2.0 - line.width(1.0) / 2.0;
            // The baseline sits one cap height above the bottom margin. With the defaults that is
            // 9.6 + 5 = 14.6 mm.
            double baselineTop = margin + textH;          // just below the artwork band
            Marks.Art art = line.render(left, baselineTop, 1.0);
            // Filled glyphs go into the filled-text block and stroked glyphs into the line block.
            // The other block argument is passed empty.
            part = filledText
                    ? art.engraveOnto(part, "", FILLED_TEXT_BLOCK)
                    : art.engraveOnto(part, TEXT_BLOCK, "");
        }

        // Engraved artwork (SVG mark preferred, else a QR code), framed above the text and
        // below the top margin.
        part = placeArtwork(part, svg, qr, outline, w, h, textH, margin);
        return new Assembly(List.of(new PartInstance(part, 1)));
    }

    /** Loads the text font from the given path. */
    private static VectorFont font(String path) {
        try {
            return VectorFont.loadRef(path);
        } catch (IOException e) {
            // Wraps the checked read failure so that build can propagate it through the Product
            // interface without declaring it.
            throw new UncheckedIOException("cannot read marker text font: " + path, e);
        }
    }

    /** Engrave the maker's SVG mark (preferred) or a QR code (fallback) into its frame, if any. */
    private static Part placeArtwork(Part part, String svg, String qr, boolean outline,
                                     double w, double h, double textH, double margin) {
        Artifact artifact;
        String block;
        // An SVG wins whenever both SVG and QR are set. If both are blank, nothing is engraved.
        if (!svg.isBlank()) {
            artifact = SvgArtifact.ofRef(svg);
            block = LOGO_BLOCK;
        } else if (!qr.isBlank()) {
            artifact = new QrArtifact(qr);
            block = QR_BLOCK;
        } else {
            return part;
        }
        // Outlining wraps the chosen artwork, so it applies equally to an SVG or a QR.
        if (outline) {
            artifact = outlined(artifact);
        }
        // Artwork band: just above the text band. The text's cap top sits at
        // margin + textH; leave a half cap height gutter above it.
        double bandBottom = margin + textH + textH / 2.0;
        double bandTop = h - margin;
        double boxW = w - 2.0 * margin;
        double boxH = bandTop - bandBottom;
        // A small plate or a large text height can leave the band empty or inverted. In that case
        // the artwork is skipped rather than placed into a negative box.
        if (boxW <= 0 || boxH <= 0) {
            return part;
        }
        // Centre the artwork in the band.
        double cx = w / 2.0;
        double cy = (bandBottom + bandTop) / 2.0;
        // The box is the limit the artwork is fitted into, at rotation 0 and centred on the band.
        return Placement.place(part, artifact, cx, cy, boxW, boxH, 0, block);
    }

    /** A view of {@code base} whose art is scored as stroked edges (outline) instead of filled. */
    private static Artifact outlined(Artifact base) {
        // Only the art is swapped for its outline. Bounds are taken from the base, so placement
        // and scaling match the filled version exactly.
        return new Artifact() {
            @Override public Marks.Art art() {
                return base.art().outlined();
            }

            @Override public BoundingBox bounds() {
                return base.bounds();
            }
        };
    }
}
