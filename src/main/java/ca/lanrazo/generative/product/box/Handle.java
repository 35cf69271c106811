package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.geometry.Obround;
import ca.lanrazo.generative.joinery.TabLayout;
import ca.lanrazo.generative.model.Part;

/**
 * The carry handle: obround holes cut a fixed gap below the rim, sized to the wall field the
 * holes sit in.
 */
public final class Handle {

    private static final double MIN_WIDTH = 100, MAX_WIDTH = 140;
    private static final double WIDTH_FRACTION = 0.44;   // of the wall field
    private static final double HEIGHT_FRACTION = 0.30;  // of the width
    private static final double MAX_HEIGHT = 45;
    private static final double RIM_GAP = 22;
    private static final double GRIP_PITCH = 700; // wall width per grip

    private Handle() {}

    /** Hole width — 44% of the wall field, clamped to [100, 140] mm. */
    public static double width(double wallWidth) {
        // The clamp means walls under about 227 mm all get 100 mm holes and walls over about 318
        // mm all get 140 mm holes.
        return Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, WIDTH_FRACTION * wallWidth));
    }

    /** Hole height — 30% of its width, capped at 45 mm. */
    public static double height(double wallWidth) {
        // Height hits its 45 mm cap only when the width would reach 150, which the 140 mm cap
        // prevents, so the height is 30 to 42 mm.
        return Math.min(MAX_HEIGHT, HEIGHT_FRACTION * width(wallWidth));
    }

    /** Gap from the rim to the hole. */
    public static double rimGap() {
        return RIM_GAP;
    }

    /** How many holes to cut — one per 700 mm of wall, at least one. */
    public static int count(double wallWidth) {
        // Rounding puts 1050 mm on two holes and 1049 mm on one.
        return Math.max(1, (int) Math.round(wallWidth / GRIP_PITCH));
    }

    /**
     * Cut the hole row into the wall, {@link #rimGap()} below the rim, spread evenly across the
     * field; each hole is also added to the part as a window.
     */
    public static Part cutInto(Part endWall, double centerX, double bodyEndZ, double wallWidth) {
        double hw = width(wallWidth), hh = height(wallWidth);
        double cz = bodyEndZ - RIM_GAP - hh / 2;
        int n = count(wallWidth);
        // The field is split into n + 1 zones and the outer zone is left empty at each end, so
        // with n = 1 the hole sits in the middle.
        double zone = wallWidth / (n + 1);
        double lo = centerX - wallWidth / 2, hi = centerX + wallWidth / 2;
        Part w = endWall;
        for (double cx : TabLayout.spread(lo + zone, hi - zone, n)) {
            Obround obround = new Obround(cx, cz, hw, hh);
            // Each pass builds on the previous result, so every hole stays in the returned part.
            w = obround.applyTo(w).withWindow(obround.toPolygon());
        }
        return w;
    }

}
