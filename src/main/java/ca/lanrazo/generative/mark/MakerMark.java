package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.font.HersheyFont;
import ca.lanrazo.generative.model.Part;

import java.util.List;

/**
 * Engraves the maker block and the dimension table onto a part. The maker block (name, maker lines, URL) is turned a
 * quarter-turn and centered at a quarter of the area's width; the table is turned the other way and centered at three
 * quarters of the width; both sit at half the length. An optional QR code of {@link MakerIdentity#qrPayload()} goes at
 * the area's center. Both blocks share one unit, the largest that fits their reserved areas, capped at {@code MAX_UNIT};
 * below {@code MIN_UNIT} the part is returned unmarked.
 */
public final class MakerMark {

    private static final double HALF_FRAC = 0.46;   // block height budget (fraction of the area's width)
    private static final double TALL_FRAC = 0.85;   // block width budget (fraction of the area's length)
    private static final double MAX_UNIT = 4.0;
    private static final double MIN_UNIT = 1.0;
    private static final double MAKER_H = 1.0;       // maker name height (units)
    private static final double LINE_H = 1.0;
    private static final double URL_H = 0.9;         // the URL, slightly smaller than the name
    private static final double CENTER_QR_MM = 40.0; // largest side of the center QR
    private static final double GAP = 0.7;
    private static final double COL_GAP = 1.5;

    /** One label/value row of the dimension table. */
    public record Row(String label, String value) {}

    private MakerMark() {}

    /** Engraves both the maker block and the dimension table, with the center QR and the default identity. */
    public static Part engrave(Part part, double widthMm, double lengthMm,
            List<String> makerLines, List<Row> dimTable) {
        return engrave(part, widthMm, lengthMm, makerLines, dimTable, true, true);
    }

    /**
     * Engrave the maker block and the dimension table into {@code part}, with the center QR and the default identity.
     * @param part the part to mark
     * @param widthMm the area's X span
     * @param lengthMm the area's Y span
     * @param makerLines the maker/order's display lines
     * @param dimTable the dimension rows
     * @param showMakerMark whether to engrave the maker block (in the "maker" group)
     * @param showSizing whether to engrave the dimension table (in the "sizing" group)
     * @return the part with the enabled marks engraved, or unchanged when nothing is enabled or nothing fits
     */
    public static Part engrave(Part part, double widthMm, double lengthMm,
            List<String> makerLines, List<Row> dimTable, boolean showMakerMark, boolean showSizing) {
        return engrave(part, widthMm, lengthMm, makerLines, dimTable, showMakerMark, showSizing,
                true, MakerIdentity.DEFAULT);
    }

    /**
     * {@link #engrave(Part, double, double, List, List, boolean, boolean)} with a switch for the center QR, which is
     * only placed together with the maker block, and the maker identity supplying the name, URL and QR payload.
     */
    public static Part engrave(Part part, double widthMm, double lengthMm,
            List<String> makerLines, List<Row> dimTable, boolean showMakerMark, boolean showSizing, boolean centerQr,
            MakerIdentity identity) {
        // An empty table counts as disabled, so it neither limits the unit nor reaches tableWidth,
        // whose zero-height budget would otherwise force the unit to zero.
        boolean sizing = showSizing && !dimTable.isEmpty();
        if (!showMakerMark && !sizing) return part;
        // One unit serves both blocks, so a long maker line also shrinks the table; the unit is
        // taken before any placing, so either everything enabled is engraved or nothing is.
        double unit = brandingUnit(widthMm, lengthMm, makerLines, dimTable, showMakerMark, sizing, identity);
        // Below MIN_UNIT the text would be too small to engrave, so the part comes back untouched
        // rather than half marked.
        if (unit < MIN_UNIT) return part;
        Part edited = part;
        if (showMakerMark) {
            edited = placeMaker(edited, makerLines, widthMm, lengthMm, unit, identity);
            // The center QR is nested under showMakerMark, so centerQr alone never engraves
            // anything.
            if (centerQr) edited = placeCenterQr(edited, widthMm, lengthMm, identity);
        }
        if (sizing) edited = placeTable(edited, dimTable, widthMm, lengthMm, unit);
        return edited;
    }

    /** The QR centered in the area, its side capped at {@code CENTER_QR_MM} and at fractions of the area, filled in the "qr" group. */
    private static Part placeCenterQr(Part part, double w, double l, MakerIdentity identity) {
        // For example a 60 x 200 area gives min(40, 24, 140) = 24 mm per side; the QR renders at
        // 1.0 per unit, so side is in millimetres.
        double side = Math.min(CENTER_QR_MM, Math.min(w * 0.4, l * 0.7));
        // A zero or negative area gives no side, and the part is returned without a QR.
        if (side <= 0) return part;
        double cx = w / 2, cy = l / 2;
        // The top-left corner sits half a side up and left of the center; the top is the larger y,
        // so y grows upward.
        return qrMark(identity, side)
                .render(cx - side / 2, cy + side / 2, 1.0).engraveOnto(part, "", "qr");
    }

    /** The identity's URL as a text mark. */
    public static Marks.Mark urlMark(MakerIdentity identity, double urlH) {
        return Marks.text(identity.url(), urlH);
    }

    /** A QR mark of {@link MakerIdentity#qrPayload()}. */
    public static Marks.Mark qrMark(MakerIdentity identity, double side) {
        return Marks.qrCode(identity.qrPayload(), side);
    }

    /** The largest unit at which the enabled blocks fit, capped at {@code MAX_UNIT}. The blocks are turned a quarter, so their text width runs along the area's length and their height across its width. */
    private static double brandingUnit(double widthMm, double lengthMm, List<String> makerLines, List<Row> dimTable, boolean showMakerMark, boolean sizing, MakerIdentity identity) {
        // The blocks are quarter-turned, so text width is checked against the length budget and
        // stacked height against the width budget.
        double halfW = widthMm * HALF_FRAC, tall = lengthMm * TALL_FRAC;
        double unit = MAX_UNIT;
        // With both maker lines and the name empty, the width can be zero and tall / 0 is
        // infinite, so MAX_UNIT still caps the unit.
        if (showMakerMark) unit = Math.min(unit, Math.min(tall / makerTextWidth(identity, makerLines), halfW / makerTextHeight(makerLines)));
        if (sizing) unit = Math.min(unit, Math.min(tall / tableWidth(dimTable), halfW / tableHeight(dimTable)));
        return unit;
    }

    /** The maker block turned a quarter, in the "maker" stroke group. */
    private static Part placeMaker(Part part, List<String> makerLines, double widthMm, double lengthMm, double unit, MakerIdentity identity) {
        // Centered at a quarter of the width and half the length.
        return makerArt(makerLines, unit, identity).rotatedQuarter(widthMm * 0.25, lengthMm / 2.0, 1).engraveOnto(part, "maker", "");
    }

    private static Part placeTable(Part part, List<Row> dimTable, double widthMm, double lengthMm, double unit) {
        // Sign -1 turns the table opposite to the maker block; its strokes and fills both go into
        // the "sizing" group.
        return sizeArt(dimTable, unit).rotatedQuarter(widthMm * 0.75, lengthMm / 2.0, -1).engraveOnto(part, "sizing", "sizing");
    }

    private static double makerTextWidth(MakerIdentity identity, List<String> makerLines) {
        double orderW = 0;
        for (String line : makerLines) orderW = Math.max(orderW, HersheyFont.width(line, LINE_H));
        return max(HersheyFont.width(identity.name(), MAKER_H),
                orderW,
                HersheyFont.width(identity.url(), URL_H));
    }

    private static double makerTextHeight(List<String> makerLines) {
        // n lines have n - 1 gaps between them: 2 lines give 2 * 1.0 + 0.7 = 2.7 units.
        double orderH = makerLines.isEmpty() ? 0 : makerLines.size() * LINE_H + (makerLines.size() - 1) * GAP;
        // The name is budgeted at 1.7 times its height to leave room below it; this sum must match
        // blockH in makerArt (GAP + URL_H = 1.6).
        return MAKER_H * 1.7 + orderH + GAP + URL_H;
    }

    private static double tableWidth(List<Row> rows) {
        return tableLabelWidth(rows) + COL_GAP + tableValueWidth(rows);
    }

    private static double tableHeight(List<Row> rows) {
        return rows.isEmpty() ? 0 : rows.size() * LINE_H + (rows.size() - 1) * GAP;
    }

    private static double tableLabelWidth(List<Row> rows) {
        double labelW = 0;
        for (Row row : rows) labelW = Math.max(labelW, HersheyFont.width(row.label(), LINE_H));
        return labelW;
    }

    private static double tableValueWidth(List<Row> rows) {
        double valueW = 0;
        for (Row row : rows) valueW = Math.max(valueW, HersheyFont.width(row.value(), LINE_H));
        return valueW;
    }

    /** The name, the maker lines and the URL as a horizontally centered stack, the block centered on the origin, sized by {@code unit}. */
    private static Marks.Art makerArt(List<String> makerLines, double unit, MakerIdentity identity) {
        double lineH = LINE_H * unit, gap = GAP * unit;
        double orderH = makerLines.isEmpty() ? 0 : makerLines.size() * lineH + (makerLines.size() - 1) * gap;
        // The final 1.6 is GAP + URL_H from makerTextHeight, so the placed block is the same
        // height that was fitted.
        double blockH = MAKER_H * 1.7 * unit + orderH + 1.6 * unit;
        // Starting at half the height and stepping down centers the stack on the origin before it
        // is turned.
        double y = blockH / 2;
        Marks.Art art = centered(identity.name(), y, MAKER_H, unit);
        y -= MAKER_H * unit; y -= gap;
        art = stackLines(art, makerLines, unit, y);
        y -= orderH; y -= gap;
        return art.merge(centered(identity.url(), y, URL_H, unit));
    }

    private static Marks.Art stackLines(Marks.Art art, List<String> makerLines, double unit, double y) {
        double lineH = LINE_H * unit, gap = GAP * unit;
        double top = y;
        for (int i = 0; i < makerLines.size(); i++) {
            if (i > 0) top -= gap;
            String line = makerLines.get(i);
            // Each line is offset by half its own width at this unit, so lines of different length
            // are each centered.
            art = art.merge(Marks.text(line, LINE_H).render(-HersheyFont.width(line, lineH) / 2, top, unit));
            top -= lineH;
        }
        return art;
    }

    /** The dimension table as a label column and a value column, centered on the origin, sized by {@code unit}. */
    private static Marks.Art sizeArt(List<Row> rows, double unit) {
        double labelW = tableLabelWidth(rows);
        // The table is centered as a whole, so the value column starts one label column width plus
        // COL_GAP to the right of the left edge.
        double tableW = tableWidth(rows) * unit;
        double leftX = -tableW / 2;
        double valueX = leftX + (labelW + COL_GAP) * unit;
        double y = tableHeight(rows) * unit / 2;
        Marks.Art art = Marks.Art.EMPTY;
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) y -= GAP * unit;
            art = art.merge(Marks.text(rows.get(i).label(), LINE_H).render(leftX, y, unit));
            art = art.merge(Marks.text(rows.get(i).value(), LINE_H).render(valueX, y, unit));
            y -= LINE_H * unit;
        }
        return art;
    }

    /** Hershey text for {@code value} at {@code heightUnits}, horizontally centered on the origin with its top at {@code top}, sized by {@code unit}. */
    private static Marks.Art centered(String value, double top, double heightUnits, double unit) {
        Marks.Mark mark = Marks.text(value, heightUnits);
        return mark.render(-mark.width(unit) / 2, top, unit);
    }

    /**
     * The three widths are the name, the widest maker line and the URL, each at its own height.
     */
    private static double max(double a, double b, double c) {
        return Math.max(a, Math.max(b, c));
    }
}
