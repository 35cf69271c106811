package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.BoundingBox;

/**
 * Places an {@link Artifact} onto a {@link Part}: the artifact is centered on its bounds, scaled to fit, turned by
 * quarter-turns, moved into place and engraved.
 */
public final class Placement {

    private static final double EPS = 1e-9;

    private Placement() {}

    /**
     * Engrave {@code artifact} onto {@code part} centered at {@code (atX, atY)} in part coordinates, scaled uniformly to fit a
     * {@code width x height} patch after {@code quarterTurns} quarter-turns about its center (rotation changes which local axis runs
     * along the patch's width). A degenerate artifact (no extent) or zero-sized patch leaves the part unchanged. {@code block} tags
     * both the engraved strokes and fills.
     */
    public static Part place(Part part, Artifact artifact, double atX, double atY,
                             double width, double height, int quarterTurns, String block) {
        BoundingBox b = artifact.bounds();
        double bw = b.maxX() - b.minX(), bh = b.maxY() - b.minY();
        // A flat artifact or an empty patch would divide by zero in scale, so the part is left
        // unchanged.
        if (bw <= EPS || bh <= EPS || width <= EPS || height <= EPS) return part;
        // Normalizes any turn count, negatives included, to 0..3: -1 becomes 3.
        int turns = ((quarterTurns % 4) + 4) % 4;
        boolean swap = turns % 2 != 0;
        // An odd number of turns swaps the axes, so the artifact's height runs along the patch's
        // width.
        double horiz = swap ? bh : bw, vert = swap ? bw : bh;
        // One scale for both axes keeps the aspect ratio; the tighter axis sets it.
        double scale = Math.min(width / horiz, height / vert);
        double cx = (b.minX() + b.maxX()) / 2, cy = (b.minY() + b.maxY()) / 2;

        // Scale first and move the bounds center to the origin, so the turns that follow keep the
        // artifact centered.
        Marks.Art art = artifact.art().transform(scale, 0, 0, scale, -cx * scale, -cy * scale);
        for (int i = 0; i < turns; i++) {
            art = art.transform(0, -1, 1, 0, 0, 0);   // one quarter-turn about the origin
        }
        // Moved into place last, after the turns, so the turns happen about the artifact's own
        // center.
        art = art.transform(1, 0, 0, 1, atX, atY);
        return art.engraveOnto(part, block, block);
    }
}
