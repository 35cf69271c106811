package ca.lanrazo.generative.mark.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

class HersheyFontTest {

    @Test
    void capitalsSpanTheAskedHeightBelowTheTopInEveryFace() {
        for (String name : LineFonts.names()) {
            LineFont font = LineFonts.byName(name);
            // E, L and T each have strokes on both the cap line and the baseline, so the extremes
            // land exactly on those lines.
            List<PathFitter.FittedPath> strokes = font.render("ELT", 5, 30, 10);
            assertFalse(strokes.isEmpty(), name);
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (PathFitter.FittedPath stroke : strokes) {
                for (Point p : stroke.vertices()) {
                    minY = Math.min(minY, p.y());
                    maxY = Math.max(maxY, p.y());
                }
            }
            // Cap top at y = 30, baseline one cap height (10 mm) below it.
            assertEquals(30, maxY, 1e-9, name);
            assertEquals(20, minY, 1e-9, name);
            // Width must scale with the requested height.
            assertTrue(font.width("ELT", 20) > font.width("ELT", 10), name);
        }
        assertEquals(LineFonts.defaultFont(), HersheyFont.FONT);
        // Adding or removing a face means updating this count.
        assertEquals(9, LineFonts.names().size());
    }
}
