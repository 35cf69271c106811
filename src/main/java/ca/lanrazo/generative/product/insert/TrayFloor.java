package ca.lanrazo.generative.product.insert;

import ca.lanrazo.generative.joinery.RectangularSlot;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Point;

import java.util.List;

/** Mortises cut in the {@link Tray}'s floor for the tenons of its walls and dividers. */
final class TrayFloor {

    private TrayFloor() {
    }

    static Part mortises(Part base, Tray.Dimensions d) {
        // The order of the three passes doesn't matter, because each one only adds its own
        // mortises to the part.
        return rowMortises(crossMortises(wallMortises(base, d), d), d);
    }

    /**
     * Long walls: mortises at {@code y=t/2} and {@code y=width-t/2}, at {@code x=0.2*L, 0.8*L}.
     * Short walls: mortises at {@code x=t/2} and {@code x=length-t/2}, at
     * {@code y=t+0.2*internalWidth, t+0.8*internalWidth}.
     */
    private static Part wallMortises(Part base, Tray.Dimensions d) {
        Part f = base;
        // Long-wall mortises sit at 20% and 80% of the outer length, which matches the wall's own
        // tenons because that wall spans the full length.
        for (double y : List.of(d.t / 2, d.width - d.t / 2)) {
            for (double x : List.of(0.2 * d.length, 0.8 * d.length)) {
                f = mortise(f, x, y, 0);
            }
        }
        for (double x : List.of(d.t / 2, d.length - d.t / 2)) {
            for (double f0 : List.of(0.2, 0.8)) {
                // The rotation by π/2 turns the slot so it lies along Y for boards that run across
                // the width.
                f = mortise(f, x, d.t + f0 * d.internalWidth, Math.PI / 2);
            }
        }
        return f;
    }

    /**
     * Interior boundaries between bays (i = 1..bayCount-1): cross divider {@code i} spans the
     * full internal width, with floor tenons at 15% and 85% of it.
     */
    private static Part crossMortises(Part base, Tray.Dimensions d) {
        Part f = base;
        for (int i = 1; i < d.bayCount; i++) {
            for (double f0 : List.of(0.15, 0.85)) {
                // The 15% and 85% fractions must match floorTabs in Tray.crossDivider.
                f = mortise(f, d.bayLeft(i), d.t + f0 * d.internalWidth, Math.PI / 2);
            }
        }
        return f;
    }

    /** Receives each row divider's floor tenons, at 30% and 70% along its run. */
    private static Part rowMortises(Part base, Tray.Dimensions d) {
        Part f = base;
        for (int k = 0; k < d.bayCount; k++) {
            double left = d.rowLeftEnd(k);
            double len = d.rowRightEnd(k) - left;
            for (double yc : d.rowCenters(k)) {
                for (double f0 : List.of(0.30, 0.70)) {
                    // Positions are taken along each divider's own run, including its overhang
                    // past interior boundaries, so they line up with its tenons.
                    f = mortise(f, left + f0 * len, yc, 0);
                }
            }
        }
        return f;
    }

    private static Part mortise(Part f, double cx, double cy, double angle) {
        // The mortise depth is the floor's own thickness, so it cuts all the way through.
        return RectangularSlot.mortise(f, new Point(cx, cy), Tray.TAB_WIDTH, f.thickness(), angle);
    }
}
