package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.font.HersheyFont;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.BoundingBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Engraves a quarter-turned block of credit lines centered in a band, in the
 * "footer" stroke group.
 */
public final class MarginCredit {

    private static final double MAX_UNIT = 4.0;
    private static final double MIN_UNIT = 1.0;
    private static final double LINE_PITCH = 1.5;
    private static final double ASCENT = 1.0;
    /**
     * The descent is a fraction of the ascent, so extent spans the first line's cap top to the
     * last line's descender.
     */
    private static final double DESCENT = 0.3323262839879154;
    private static final double RUN_FILL = 0.90;
    private static final double THICK_FILL = 0.90;

    private MarginCredit() {
    }

    /**
     * Engrave the non-blank {@code lines} into {@code band}, turned a quarter in the
     * direction of {@code sign}. The lines run along the band's height. Nothing is
     * engraved when no line is shown or the text would be smaller than the minimum unit.
     */
    public static Part engrave(Part part, BoundingBox band, List<String> lines, int sign) {
        List<String> shown = new ArrayList<>();
        for (String line : lines) {
            // Null and blank lines are dropped before sizing, so they take neither a pitch nor
            // width.
            if (line != null && !line.isBlank()) shown.add(line);
        }
        if (shown.isEmpty()) return part;
        double unit = unit(band, shown);
        if (unit < MIN_UNIT) return part;
        Marks.Art art = block(shown, unit)
                .rotatedQuarter(band.center().x(), band.center().y(), sign);
        return art.engraveOnto(part, "footer", "");
    }

    private static double unit(BoundingBox band, List<String> lines) {
        double widest = 0;
        // Each line runs along the band's height after the quarter-turn, so the widest line sets
        // the run limit.
        for (String line : lines) widest = Math.max(widest, HersheyFont.width(line, ASCENT));
        // One line gives 1.0 + 0.332 = 1.332 units; each further line adds 1.5.
        double extent = ASCENT + (lines.size() - 1) * LINE_PITCH + DESCENT;
        return Math.min(MAX_UNIT, Math.min(
                band.height() * RUN_FILL / widest,
                band.width() * THICK_FILL / extent));
    }

    private static Marks.Art block(List<String> lines, double unit) {
        int n = lines.size();
        // This centers the block's ascent-to-descent extent on the origin: with one line the
        // baseline is at (0.332 - 1) / 2 units, below zero.
        double topBaseline = ((n - 1) * LINE_PITCH - ASCENT + DESCENT) * unit / 2;
        double capTop = topBaseline + ASCENT * unit;
        Marks.Art art = Marks.Art.EMPTY;
        for (String line : lines) {
            // HersheyFont width at height unit matches Text at ASCENT 1.0 times unit, so each line
            // is centered on x = 0.
            double w = HersheyFont.width(line, unit);
            art = art.merge(Marks.text(line, ASCENT).render(-w / 2, capTop, unit));
            capTop -= LINE_PITCH * unit;
        }
        return art;
    }
}
