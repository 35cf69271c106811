package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * A hook pin: a rectangular plate with a V notch cut into the middle of its
 * top edge, the V apex optionally rounded.
 */
public final class HookPin {
    /**
     * Static factory only.
     */
    private HookPin() {}

    /**
     * The plate with a V notch in its top edge.
     *
     * @param width       plate width, mm
     * @param height      plate height, mm
     * @param vOpen       V opening across the top edge, mm, in (0, width)
     * @param flankAngleDeg flank angle from vertical, in (0, 90); the V depth
     *                    is derived as {@code (vOpen / 2) / tan(flankAngleDeg)}
     * @param apexRound   V apex rounding radius, mm (>= 0)
     * @param thickness   stock thickness, mm
     */
    public static Part of(double width, double height, double vOpen,
                          double flankAngleDeg, double apexRound,
                          double thickness, Grain grain) {
        if (width <= 0 || height <= 0 || thickness <= 0) {
            throw new IllegalArgumentException("width, height and thickness must be > 0");
        }
        if (vOpen <= 0 || vOpen >= width) {
            throw new IllegalArgumentException("vOpen must be in (0, width), got " + vOpen);
        }
        if (flankAngleDeg <= 0 || flankAngleDeg >= 90) {
            throw new IllegalArgumentException(
                    "flankAngleDeg must be in (0, 90), got " + flankAngleDeg);
        }
        if (apexRound < 0) {
            throw new IllegalArgumentException("apexRound must be >= 0, got " + apexRound);
        }
        // The V depth that gives the requested flank angle.
        double vDepth = (vOpen / 2.0) / Math.tan(Math.toRadians(flankAngleDeg));
        // A V at least as deep as the plate would cut through to the bottom edge.
        if (vDepth >= height) {
            throw new IllegalArgumentException("V is deeper (" + vDepth
                    + ") than the plate height (" + height + ")");
        }

        double cx = width / 2.0;
        // Vertex order fixes the indices used for the apex radius and the no-tab flank edges
        // below.
        List<Point> pts = List.of(
                new Point(0, height),                          // top-left corner
                new Point(cx - vOpen / 2.0, height),            // V opening, left
                new Point(cx, height - vDepth),                 // V apex
                new Point(cx + vOpen / 2.0, height),            // V opening, right
                new Point(width, height),                       // top-right corner
                new Point(width, 0),                            // bottom-right corner
                new Point(0, 0));                               // bottom-left corner
        // Round only the V apex (vertex 2).
        Polygon plate = Fillet.round(pts, List.of(0.0, 0.0, apexRound, 0.0, 0.0, 0.0, 0.0));

        // The V flank edges take no tabs; a rounded apex adds an edge between them.
        List<Integer> flanks = apexRound > 0
                ? List.of(1, 3)
                : List.of(1, 2);
        // The name is fixed, so every hook pin carries the same part name.
        return Part.of("hook_pin", plate, grain, thickness).withNoTabEdges(flanks);
    }
}
