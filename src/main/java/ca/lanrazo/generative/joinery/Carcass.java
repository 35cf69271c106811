package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.Polygon;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A parameterized flat-pack carcass: its height is fixed, wall joints are
 * finger joints, and the bottom is captured by tabs.
 */
public final class Carcass {
    /** Carcass height, vertical extent of the walls, mm. */
    private final double height;
    /** The material/joinery specification. */
    private final CutSpec spec;
    /** Fingers per jointed wall end. */
    private final int fingerCount;
    /** Grain given to every part built here. */
    private final Grain grain;

    /**
     * Takes the values as given with no range checks; FingerJoint rejects a fingerCount below 2
     * only when a wall is built.
     */
    public Carcass(double height, CutSpec spec, int fingerCount, Grain grain) {
        this.height = height;
        this.spec = spec;
        this.fingerCount = fingerCount;
        this.grain = grain;
    }

    /**
     * One side wall: a finger-jointed rectangle, then the caller's graft.
     */
    public Part wall(String name, double span, boolean evenPhase,
                     UnaryOperator<Polygon> graft) {
        // Both ends fingered, so each end is inset by the material thickness.
        return wall(name, span, evenPhase, true, true, graft);
    }

    /**
     * {@link #wall} with control over which end edges hold fingers.
     */
    public Part wall(String name, double span, boolean evenPhase,
                     boolean fingerLow, boolean fingerHigh,
                     UnaryOperator<Polygon> graft) {
        // The finger pattern is cut first, so the graft sees the crenellated outline and can add
        // to or change the fingers.
        Polygon fingered = FingerJoint.wall(span, height, evenPhase, spec,
                fingerCount, fingerLow, fingerHigh);
        // Every wall shares this carcass's grain and the spec's stock thickness, whatever the
        // graft returns.
        return Part.of(name, graft.apply(fingered), grain, spec.materialThickness());
    }

    /**
     * A {@link #wall} with a row of {@link RectangularSlot} mortises, one at
     * each given x center, all at height {@code band}.
     */
    public Part mortisedWall(String name, double span, boolean evenPhase,
                             UnaryOperator<Polygon> graft,
                             List<Double> mortiseCenters,
                             double band, double slotWidth, double slotThickness) {
        // Slots are added after the graft, so they are never altered by it; their centers are in
        // wall coordinates, x = 0 at the uninset end.
        Part wall = wall(name, span, evenPhase, graft);
        return RectangularSlot.row(wall, mortiseCenters, band, slotWidth, slotThickness);
    }

    /**
     * The bottom: a tab-captured board, passed through the caller's finish step.
     */
    public Part captureBottom(String name, List<TabbedBottom.Edge> edges,
                              double tabW, double rtab,
                              UnaryOperator<Part> finish) {
        // The board always gets this carcass's grain and stock thickness; the finish step may
        // replace the Part entirely.
        Part board = Part.of(name, TabbedBottom.board(edges, tabW, rtab),
                grain, spec.materialThickness());
        return finish.apply(board);
    }
}
