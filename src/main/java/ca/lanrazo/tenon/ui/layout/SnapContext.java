package ca.lanrazo.tenon.ui.layout;

import ca.lanrazo.tenon.api.LayoutPlacement;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PieceOutline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Snap-to-neighbour context: converts the layout + outline cache into placed-neighbour rects and
 *  routes a requested pose through {@link SnapEngine}, honouring a snap-disable toggle (then the pose
 *  is only clamped). */
public final class SnapContext {

    private SnapContext() { }

    /**
     * Resolve a board-local pose through the snap engine against the placed siblings on its board.
     * Returns the requested pose unchanged when the piece's outline is not cached yet.
     *
     * @param layout    current layout (null = unknown, no neighbours).
     * @param outlines  piece outline cache keyed by part id.
     * @param pieceId   the id part being posed (excluded from its own neighbours).
     * @param board     the target board; only its parts are neighbours.
     * @param x,y       the requested min-corner pose in board-local mm.
     * @param rotation  the part's rotation (0/90/180/270).
     * @param boardW,boardL the board extents for wall snap + clamp.
     * @param snapOn    snap toggle; false = no snap but the board clamp still applies.
     * @param tolerance the snap distance threshold in mm.
     * @param gap       the inter-part spacing in mm.
     * @return the snapped pose, clamped to the board, as a length-2 array {x, y}; the clamped pose
     *         if snap is disabled.
     */
    public static double[] pose(
            LayoutView layout,
            Map<String, PieceOutline> outlines,
            String pieceId,
            int board,
            double x,
            double y,
            int rotation,
            double boardW,
            double boardL,
            boolean snapOn,
            double tolerance,
            double gap) {
        PieceOutline outline = outlines.get(pieceId);
        // Without an outline the pose is returned raw, not even clamped to the board.
        if (outline == null) return new double[] { x, y };   // no footprint yet — nothing to snap against
        double[] turned = PlacementMath.turnedSize(outline.width(), outline.height(), rotation);
        double[] clamped = PlacementMath.dropPose(x, y, turned[0], turned[1], boardW, boardL);
        // With snap off only the clamp applies, so the part still stays within the board.
        if (!snapOn) return clamped;

        // Snap starts from the clamped pose; a snap line can lie past the board edge, so the
        // snapped pose is clamped again.
        SnapEngine.Rect rect = new SnapEngine.Rect(clamped[0], clamped[1], turned[0], turned[1]);
        double[] snapped = SnapEngine.snap(rect, neighbours(layout, outlines, pieceId, board),
                boardW, boardL, tolerance, gap);
        return PlacementMath.dropPose(snapped[0], snapped[1], turned[0], turned[1], boardW, boardL);
    }

    /** The footprints of the placed parts on the board with a cached outline, excluding the posed
     *  part itself. */
    private static List<SnapEngine.Rect> neighbours(
            LayoutView layout,
            Map<String, PieceOutline> outlines,
            String pieceId,
            int board) {
        List<SnapEngine.Rect> rects = new ArrayList<>();
        if (layout == null) return rects;
        for (LayoutPlacement p : layout.placements()) {
            PieceOutline o = outlines.get(p.pieceId());
            // Skips the posed part so it never snaps to its own old position, parts on other boards,
            // and parts without outlines since their footprint is unknown.
            if (p.pieceId().equals(pieceId) || p.board() != board || o == null) continue;
            // Neighbours use their own placed rotation, so a turned sibling offers its swapped
            // footprint.
            double[] t = PlacementMath.turnedSize(o.width(), o.height(), p.rotationDeg());
            rects.add(new SnapEngine.Rect(p.x(), p.y(), t[0], t[1]));
        }
        return rects;
    }
}
