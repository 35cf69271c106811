package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.product.Hole;
import ca.lanrazo.generative.product.box.Handle;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawer or door FRONT --- a rectangular face sized from its opening by the fit, with an
 * optional pull: a cutout grip, a knob hole, or none.
 */
public final class Front {

    /** How the face sizes to the opening it dresses. */
    public enum Fit {
        /** {@code face == opening + 28}, overlapping 14 on each side. */
        OVERLAY,
        /** {@code face == opening − 4}, 2 clear on each side. */
        INSET
    }

    /** The pull a front wears. */
    public enum Pull {
        /** No pull. */
        NONE,
        /** A grip cut into the face. */
        CUTOUT,
        /** One knob hole. */
        KNOB
    }

    private static final double INSET_REVEAL = 2.0;
    private static final double OVERLAY = 14.0;
    private static final double LEAF_GAP = 3.0; // the leaf-to-leaf seam between a pair of doors
    private static final double KNOB_RADIUS = 4.0;
    private static final double KNOB_INSET = 35.0; // the knob's distance in from its edge
    private static final double RAIL_FRACTION = 0.33; // the display rail's share of its opening
    private static final double RAIL_MAX = 90.0;

    private Front() {}

    /** A single drawer face for a carcass opening, its knob centred 35 below the top edge. */
    public static Part drawerFace(
            double openingW, double openingH, Fit fit, Pull pull, double t) {
        double w = faceDim(openingW, fit);
        double h = faceDim(openingH, fit);
        Part face = face("drawer_face", w, h, t);
        // The knob point is used only by KNOB; a CUTOUT ignores it.
        return applyPull(face, w, h, pull, new Point(w / 2.0, h - KNOB_INSET));
    }

    /**
     * Door leaves for a carcass opening --- one leaf or a pair. Each leaf is sized from its share
     * of the opening width, a pair's leaves narrowed by the seam gap.
     */
    public static List<Part> doors(
            double openingW, double openingH, Fit fit, int count, Pull pull, double t) {
        // Rejects counts outside 1..2 with IllegalArgumentException.
        if (count < 1 || count > 2)
            throw new IllegalArgumentException("a door is one or two leaves, got " + count);
        double h = faceDim(openingH, fit);
        // Each leaf takes an equal share of the opening, then a pair loses the 3 seam, e.g.
        // overlay 600 → 300+28−3 = 325 per leaf.
        double w = faceDim(openingW / count, fit) - (count == 2 ? LEAF_GAP : 0.0);
        List<Part> leaves = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            leaves.add(applyPull(face("door", w, h, t), w, h, pull, latch(i, count, w, h)));
        }
        return leaves;
    }

    /**
     * The display rail --- a strip {@code min(0.33·opening, 90)} tall, face-width, with no pull.
     */
    public static Part displayRail(double openingW, double openingH, Fit fit, double t) {
        double w = faceDim(openingW, fit);
        // The rail's height is independent of fit; only its width follows fit, e.g. a 200 opening
        // gives 66 and a 400 opening is capped at 90.
        double h = Math.min(RAIL_MAX, RAIL_FRACTION * openingH);
        return face("display_rail", w, h, t);
    }

    private static double faceDim(double opening, Fit fit) {
        // INSET subtracts 4, OVERLAY adds 28, e.g. 500 → 496 or 528.
        return fit == Fit.INSET ? opening - 2.0 * INSET_REVEAL : opening + 2.0 * OVERLAY;
    }

    /** A lone door or a pair's first leaf takes its pull on the right edge, the second leaf on
     *  the left --- meeting at the seam. */
    private static Point latch(int leaf, int count, double w, double h) {
        // A lone door's knob is 35 from its right edge, and a pair's second leaf 35 from its left,
        // both at mid-height.
        boolean onRight = count == 1 || leaf == 0;
        double x = onRight ? w - KNOB_INSET : KNOB_INSET;
        return new Point(x, h / 2.0);
    }

    private static Part face(String name, double w, double h, double t) {
        Polygon rect = Sketch.startingAt(0, 0).lineTo(w, 0).lineTo(w, h).lineTo(0, h).close();
        return Part.of(name, rect, Grain.NONE, t);
    }

    private static Part applyPull(Part face, double w, double h, Pull pull, Point knob) {
        return switch (pull) {
            // A grip cut into the top edge, centred across the width.
            case CUTOUT -> Handle.cutInto(face, w / 2.0, h, w);
            case KNOB -> new Hole(knob.x(), knob.y(), KNOB_RADIUS).applyTo(face);
            case NONE -> face;
        };
    }
}
