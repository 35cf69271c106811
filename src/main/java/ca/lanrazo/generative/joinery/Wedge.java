/*
 * Builds a wedge part as a symmetric eight-point outline about x = 0. It narrows from a flat tip
 * at y = 0 through a knee one thickness up, widens to the head width at four thicknesses, and runs
 * straight to a flat head at five. All widths scale with the slot length. The sloped flank edges
 * are recorded as edges that take no tabs.
 */
package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the wedge part for a wedged tenon, sized from the slot length.
 */
public final class Wedge {

    /**
     * The head's straight sides span from 4 to 5 thicknesses, so they are one thickness long.
     */
    private static final double FULL_WIDTH_THICKNESSES = 4.0;
    private static final double HEAD_THICKNESSES = 5.0;

    private Wedge() {
    }

    public static Part forSlot(double slotLength, double tip, double knee, double maxSpreadRatio,
                               double thickness, Grain grain) {
        // A zero fillet selects the sharp-cornered polygon below.
        return forSlot(slotLength, tip, knee, maxSpreadRatio, thickness, grain, 0.0);
    }

    public static Part forSlot(double slotLength, double tip, double knee, double maxSpreadRatio,
                               double thickness, Grain grain, double fillet) {
        if (slotLength <= 0 || thickness <= 0) {
            throw new IllegalArgumentException("slotLength and thickness must be > 0");
        }
        // The ratios are full widths of the slot length, so they are halved for each side;
        // slotLength 20 and tip 0.5 give tipHalf 5.
        double tipHalf = (tip * slotLength) / 2.0;
        double kneeHalf = (knee * slotLength) / 2.0;
        double headHalf = (maxSpreadRatio * slotLength) / 2.0;
        double yFull = FULL_WIDTH_THICKNESSES * thickness;
        double yHead = HEAD_THICKNESSES * thickness;
        List<Point> pts = List.of(
                new Point(tipHalf, 0),
                new Point(kneeHalf, thickness),
                new Point(headHalf, yFull),
                new Point(headHalf, yHead),
                new Point(-headHalf, yHead),
                new Point(-headHalf, yFull),
                new Point(-kneeHalf, thickness),
                new Point(-tipHalf, 0));

        // The sloped faces are found on this final outline, so with a fillet they are counted over
        // the rounded vertex list.
        Polygon outline = fillet > 0.0 ? Fillet.round(pts, fillet) : new Polygon(pts);
        return Part.of("wedge", outline, grain, thickness).withNoTabEdges(slopedFaces(outline));
    }

    /** Indices of edges that are neither horizontal nor vertical. */
    private static List<Integer> slopedFaces(Polygon outline) {
        List<Point> v = outline.vertices();
        int n = outline.size();
        List<Integer> faces = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Point a = v.get(i);
            Point b = v.get((i + 1) % n);
            // For a sharp outline with distinct tip, knee and head widths, this leaves the four
            // flank edges, tip to knee to full width on each side.
            boolean axisAligned = Math.abs(a.x() - b.x()) < 1e-6 || Math.abs(a.y() - b.y()) < 1e-6;
            if (!axisAligned) {
                faces.add(i);
            }
        }
        return faces;
    }
}
