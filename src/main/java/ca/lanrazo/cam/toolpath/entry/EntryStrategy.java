package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.PathSegment;

import java.util.List;

/**
 * Strategy for generating entry move path segments into a workpiece.
 *
 * <p>Implementations generate the actual toolpath geometry for how the tool
 * enters the material. Each implementation uses the spatial parameters from
 * {@link EntryContext} to produce appropriate path segments.</p>
 *
 * <h3>Example Implementation</h3>
 * <pre>{@code
 * public class PlungeEntry implements EntryStrategy {
 *
 *     @Override
 *     public String getName() {
 *         return "Plunge";
 *     }
 *
 *     @Override
 *     public List<PathSegment> generateEntry(EntryContext ctx) {
 *         Point3D entry = ctx.getEntryPoint();
 *         return List.of(
 *             new LineSegment(
 *                 new Point3D(entry.x(), entry.y(), ctx.getStartZ()),
 *                 new Point3D(entry.x(), entry.y(), ctx.getTargetZ())
 *             )
 *         );
 *     }
 * }
 * }</pre>
 */
public interface EntryStrategy {

    /**
     * Returns a human-readable name for this entry strategy.
     *
     * @return the display name
     */
    String getName();

    /**
     * Generates path segments for the entry move into the workpiece.
     * <p>
     * Implementations may create arcs, lines, or compound moves as
     * appropriate for their cutting strategy.
     * </p>
     *
     * @param context the spatial parameters for the entry move
     * @return list of path segments defining the entry move (may be empty)
     */
    List<PathSegment> generateEntry(EntryContext context);

    /**
     * Returns the appropriate feed rate for entry moves.
     *
     * <p>By default, uses the vertical plunge feed rate. Path-following strategies
     * may return the horizontal feed rate instead.
     *
     * @param horizontalFeedRate the horizontal cutting feed rate
     * @param verticalFeedRate   the vertical plunge feed rate
     * @return the feed rate to use for the entry move
     */
    default double resolveEntryFeedRate(double horizontalFeedRate, double verticalFeedRate) {
        // Plunge-style entries move straight down, so the vertical rate fits them; path-following
        // entries override this.
        return verticalFeedRate;
    }
}
