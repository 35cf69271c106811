package ca.lanrazo.generative.product.skadis;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.geometry.Obround;
import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.mark.BottomBranding;
import ca.lanrazo.generative.mark.MakerIdentity;
import ca.lanrazo.generative.mark.MakerMark;
import ca.lanrazo.generative.mark.Marks;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SkadisPanel implements Product {

    // Fixed Skadis geometry (mm): 5×15 slots on a staggered 40 mm pitch.
    private static final double SLOT_WIDTH = 5.0;
    private static final double SLOT_HEIGHT = 15.0;
    private static final double PITCH = 40.0;
    /**
     * Odd columns are shifted up half a pitch, so their slots sit between the slots of the
     * neighbouring even columns.
     */
    private static final double STAGGER = PITCH / 2.0;
    /** Smallest depth that can hold the minimum engraved mark plus its gutters. */
    private static final double MIN_BRAND_STRIP = 8.0;

    @Override
    public String id() {
        return "skadis_panel";
    }

    @Override
    public String title() {
        return "Skadis Panel";
    }

    @Override
    public ParamSchema schema() {
        String panel = "Skadis panel";
        List<ParamSpec> specs = new ArrayList<>(List.of(
                new NumberParam("COLS", panel, "Columns", "number of hole columns", 6, 1, 100),
                new NumberParam("ROWS", panel, "Rows", "slot rows per full column", 6, 1, 100),
                new NumberParam("MARGIN", panel, "Border (mm)", "border from the outer holes to the edge",
                        PITCH / 2, SLOT_HEIGHT / 2, 200)));
        return ProductSupport.schema(specs);
    }

    @Override
    public void validate(Params params) {
        // The slot is a fixed 5 mm wide obround; a wider cutter could not produce it,
        // so fail fast rather than emit a slot the bit cannot cut.
        double tool = params.getDouble("TOOL", 0.0);
        // The check uses a strict comparison, so a cutter exactly 5 mm wide is still accepted.
        if (tool > SLOT_WIDTH) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Skadis slots are a fixed %.0f mm wide; a %.3f mm cutter is too large — use a smaller bit or a laser",
                    SLOT_WIDTH, tool));
        }
    }

    @Override
    public List<Readout> readouts(Params params) {
        int cols = count(params, "COLS");
        int rows = count(params, "ROWS");
        double margin = params.getDouble("MARGIN", PITCH / 2);
        return List.of(
                new Readout("Panel", String.format(Locale.ROOT, "%.0f × %.0f mm",
                        panelWidth(cols, margin), panelHeight(rows, margin))),
                new Readout("Slots", Integer.toString(slotCount(cols, rows))));
    }

    @Override
    public Assembly build(Params params) {
        int cols = count(params, "COLS");
        int rows = count(params, "ROWS");
        double margin = params.getDouble("MARGIN", PITCH / 2);
        double thickness = params.getDouble("T", 5.0);

        double width = panelWidth(cols, margin);
        double height = panelHeight(rows, margin);
        Polygon outline = Sketch.startingAt(0, 0).lineTo(width, 0).lineTo(width, height)
                .lineTo(0, height).close();
        Part part = Part.of("skadis_panel", outline, Grain.NONE, thickness);
        for (int col = 0; col < cols; col++) {
            // The first column's slot centres sit exactly MARGIN from the left edge. The panel
            // width in panelWidth assumes this.
            double cx = margin + col * PITCH;
            boolean staggered = col % 2 != 0;
            // Odd columns lose one slot so the shifted slots stay inside the same panel height.
            // With ROWS = 1 an odd column has no slots at all.
            int slots = staggered ? rows - 1 : rows;
            double baseY = margin + (staggered ? STAGGER : 0.0);
            for (int row = 0; row < slots; row++) {
                part = part.withFeature(slot(cx, baseY + row * PITCH));
            }
        }
        if (BottomBranding.makerMarkEnabled(params)) {
            part = brand(part, width, margin, params);
        }
        return new Assembly(List.of(new PartInstance(part, 1)));
    }

    /**
     * Engraves, left to right, the shared maker mark — a QR for the maker first, then the URL
     * and each configured line as text — into the bottom border strip below the bottom holes.
     * Blocks that do not fit within the panel width are not engraved; too thin a border
     * engraves nothing.
     */
    private static Part brand(Part part, double width, double margin, Params params) {
        // The strip spans the bottom border from the panel's bottom edge (y = 0) up to the lowest
        // slot, which starts at margin − SLOT_HEIGHT/2.
        double strip = margin - SLOT_HEIGHT / 2;
        if (strip < MIN_BRAND_STRIP) {
            return part; // border too thin to hold a legible mark
        }
        // With a 12.5 mm strip the padding is 2.25 mm, the QR is 8 mm, the gap is 4 mm and the
        // text is 4.8 mm tall.
        double pad = strip * 0.18;      // inner padding of the strip
        double markH = strip - 2 * pad; // QR edge length
        double gap = markH * 0.5;       // gap between blocks, scaled with the mark
        double cy = strip / 2;          // vertical centre of the strip
        double cursor = pad;
        MakerIdentity id = MakerIdentity.from(params);
        Marks.Art art = Marks.Art.EMPTY;

        // The QR is engraved only if it fits whole.
        if (cursor + markH <= width - pad) {
            // The y passed to render is the top edge of the block. Adding half the height centres
            // the QR vertically in the strip.
            art = art.merge(MakerMark.qrMark(id, 1.0).render(cursor, cy + markH / 2, markH));
            cursor += markH + gap;
        }

        // Text blocks follow in order; once one does not fit before the right edge, none
        // further are engraved.
        double textH = markH * 0.6;     // cap height of the text lines
        List<Marks.Mark> lines = new ArrayList<>();
        lines.add(MakerMark.urlMark(id, 1.0));
        for (String line : BottomBranding.makerLines(params)) {
            lines.add(Marks.text(line, 1.0));
        }
        for (Marks.Mark mark : lines) {
            double markWidth = mark.width(textH);
            // Text lines are placed in order. The first one that would overrun the right padding
            // stops the loop, so a short line after a long one is never placed.
            if (cursor + markWidth > width - pad) {
                break;
            }
            // The top of each text block is again offset by half its height to centre it in the
            // strip.
            art = art.merge(mark.render(cursor, cy + textH / 2, textH));
            cursor += markWidth + gap;
        }
        return art.engraveOnto(part);
    }

    /** A 5×15 mm slot with its long axis vertical, centred at {@code (cx, cy)}. */
    private static Polygon slot(double cx, double cy) {
        // The obround is built lying horizontal and then turned a quarter turn, which makes the 15
        // mm axis vertical.
        Polygon horizontal = new Obround(0, 0, SLOT_HEIGHT, SLOT_WIDTH).toPolygon();
        return Geometry.translate(Geometry.rotate90(horizontal), cx, cy);
    }

    private static double panelWidth(int cols, double margin) {
        // Width is the span between the outer slot centres plus the margin on each side. Six
        // columns with a 20 mm margin give 5 × 40 + 40 = 240 mm.
        return (cols - 1) * PITCH + 2 * margin;
    }

    private static double panelHeight(int rows, double margin) {
        return (rows - 1) * PITCH + 2 * margin;
    }

    private static int slotCount(int cols, int rows) {
        // Even-indexed columns hold the full row count and odd ones one fewer. Six columns and six
        // rows give 3 × 6 + 3 × 5 = 33 slots.
        int evenCols = (cols + 1) / 2;
        int oddCols = cols / 2;
        return evenCols * rows + oddCols * Math.max(0, rows - 1);
    }

    private static int count(Params params, String key) {
        // Fractional counts are rounded to the nearest whole number. The fallback of 6 matches the
        // schema default for both COLS and ROWS.
        return (int) Math.round(params.getDouble(key, 6));
    }
}
