package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.PartPlacement;

import java.util.List;
import java.util.Optional;

/**
 * Picks the {@link PartPlacement} under a sheet-design point. Pure (no JavaFX): given the part placements
 * and a point in the sheet design's frame, it finds the part whose local part-space rectangle contains
 * the point. Topmost wins, so where parts overlap the later-drawn (front) part is picked.
 */
public final class PartPick {

    private PartPick() {
    }

    /** The picked part: its name and the click point in that part's local part-space. */
    public record Hit(String part, double x, double y) {
    }

    /**
     * @param placements the part placements in the sheet design's frame, in draw order (later = on top)
     * @param sheetX     the click X in the sheet design's frame
     * @param sheetY     the click Y in the sheet design's frame
     * @return the topmost part under the point, with its local-space coordinates, or empty if none
     */
    public static Optional<Hit> under(List<PartPlacement> placements, double sheetX, double sheetY) {
        // Walks from last to first so the frontmost (latest-drawn) placement wins where parts
        // overlap.
        for (int i = placements.size() - 1; i >= 0; i--) {
            PartPlacement p = placements.get(i);
            double[] local = invert(p.affine(), sheetX, sheetY);
            // Bounds are inclusive, so a point exactly on a part's edge hits it.
            if (local[0] >= 0 && local[0] <= p.localWidth()
                && local[1] >= 0 && local[1] <= p.localHeight()) {
                return Optional.of(new Hit(p.name(), local[0], local[1]));
            }
        }
        return Optional.empty();
    }

    /** Inverts the forward affine {@code x' = a*x + c*y + e, y' = b*x + d*y + f}, so (x', y') (sheet)
     * maps back to (x, y) (part-local). */
    private static double[] invert(PartPlacement.Affine m, double sx, double sy) {
        // A singular affine (det of zero, e.g. a part scaled to zero along one axis) divides by
        // zero, giving infinite or NaN coordinates that fail every bounds test, so that part is
        // never picked.
        double det = m.a() * m.d() - m.b() * m.c();
        double bx = sx - m.e();
        double by = sy - m.f();
        // Example: a pure translation (a=d=1, b=c=0, e=10, f=5) maps sheet (12, 8) to local (2,
        // 3).
        double lx = (m.d() * bx - m.c() * by) / det;
        double ly = (-m.b() * bx + m.a() * by) / det;
        return new double[] {lx, ly};
    }
}
