package ca.lanrazo.generative.nest;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether a ray from a point reaches free stock connected to the board's edge.
 * <p>The placed outlines are grown by {@code anchor} and subtracted from the board rectangle. Of
 * the remaining free regions, only those touching a board edge count as stock; regions wholly
 * enclosed by placed outlines do not.
 */
public final class Offcut {
    /** Board-edge tolerance. */
    private static final double EDGE_EPS = 1e-6;
    /** Ray march step. */
    private static final double PROBE_STEP = 0.5;

    private final double boardWidth;
    private final double boardLength;
    private final double probe;
    /** Whether points beyond the board count as stock. */
    private final boolean edgeStock;
    /** The free regions that touch a board edge. */
    private final PolygonSet frameStock;

    private Offcut(double boardWidth, double boardLength, double probe, boolean edgeStock, PolygonSet frameStock) {
        this.boardWidth = boardWidth;
        this.boardLength = boardLength;
        this.probe = probe;
        this.edgeStock = edgeStock;
        this.frameStock = frameStock;
    }

    /**
     * Builds the offcut query with points beyond the board not counting as stock.
     *
     * @param boardWidth     board extent along x
     * @param boardLength    board extent along y
     * @param placedOutlines outlines of the placed items at their board poses
     * @param anchor         distance the placed outlines are grown by before subtracting
     * @param probe          how far a ray reaches before it decides
     */
    public static Offcut of(double boardWidth, double boardLength, List<Polygon> placedOutlines, double anchor,
                            double probe) {
        return of(boardWidth, boardLength, placedOutlines, anchor, probe, false);
    }

    /**
     * @param edgeStock whether points beyond the board count as stock; when true, a ray that leaves
     *                  the board reaches stock
     */
    public static Offcut of(double boardWidth, double boardLength, List<Polygon> placedOutlines, double anchor,
                            double probe, boolean edgeStock) {
        // The board rectangle runs from (0,0) to (boardWidth, boardLength), the same frame
        // touchesFrame and reachesStock test against.
        PolygonSet board = new PolygonSet(Polygon.rectangle(0, 0, boardWidth, boardLength));
        PolygonSet stock = board;
        if (!placedOutlines.isEmpty()) {
            List<PolygonSet> parts = new ArrayList<>(placedOutlines.size());
            for (Polygon d : placedOutlines) {
                parts.add(new PolygonSet(d));
            }
            // Outlines are unioned before offsetting so overlapping growth merges into one region
            // instead of leaving seams.
            PolygonSet grown = PolygonSet.unionAll(parts).offset(anchor, OffsetOptions.defaults().withVerify(false));
            // Free stock is the board minus the grown placed outlines.
            stock = board.difference(grown);
        }
        // Keep only the free regions that reach a board edge.
        List<PolygonSet> frame = new ArrayList<>();
        // Components are judged separately so a pocket fully enclosed by grown outlines is dropped
        // even if the board also holds edge-reaching stock.
        for (PolygonSet component : stock.connectedComponents()) {
            // Only the component's bounding box is tested, so a region counts as edge-connected
            // when its bounds come within EDGE_EPS of any board side.
            if (touchesFrame(component.bounds(), boardWidth, boardLength)) {
                frame.add(component);
            }
        }
        // With no edge-reaching region, every ray inside the board fails to find stock.
        PolygonSet frameStock = frame.isEmpty() ? PolygonSet.empty() : PolygonSet.unionAll(frame);
        return new Offcut(boardWidth, boardLength, probe, edgeStock, frameStock);
    }

    /**
     * Whether the ray from {@code p} along {@code outwardNormal}, sampled up to {@code probe}, meets
     * edge-connected free stock. A ray that leaves the board first returns {@code edgeStock}.
     *
     * @param p             the ray's start point
     * @param outwardNormal the unit direction the ray travels
     */
    public boolean reachesStock(Point p, Point outwardNormal) {
        // Sample count rounds up so spacing never exceeds PROBE_STEP; e.g. probe 1.2 gives 3
        // samples at 0.4, 0.8, 1.2. At least one sample is taken even when probe is 0.
        int samples = Math.max(1, (int) Math.ceil(probe / PROBE_STEP));
        // Samples start at k = 1, so the start point itself is never tested; only points out along
        // the ray are.
        for (int k = 1; k <= samples; k++) {
            double d = probe * k / samples;
            Point q = new Point(p.x() + outwardNormal.x() * d, p.y() + outwardNormal.y() * d);
            // The board test comes before the stock test, so a ray leaving the board returns
            // edgeStock even if later samples would have met stock.
            if (q.x() < 0 || q.y() < 0 || q.x() > boardWidth || q.y() > boardLength) {
                return edgeStock; // outside the board: stock only when edgeStock is set
            }
            if (frameStock.isInside(q)) {
                return true; // edge-connected free stock
            }
        }
        return false;
    }

    /** Whether a region's bounds reach the board's perimeter. */
    private static boolean touchesFrame(BoundingBox b, double boardWidth, double boardLength) {
        return b.minX() <= EDGE_EPS || b.minY() <= EDGE_EPS
                || b.maxX() >= boardWidth - EDGE_EPS || b.maxY() >= boardLength - EDGE_EPS;
    }
}
