package ca.lanrazo.tenon.ui.decal;

import java.util.OptionalDouble;

/**
 * How a decal's spot in the part box relates to its fit box: where the fit box sits once the spot pins
 * it, and the spot-anchored offsets that could have produced a given fit box.
 *
 * <p>"Spot-anchored" means a coordinate the spot pins is computed from the part edge plus a stored
 * offset. A coordinate the spot does not pin is left where the box already has it.
 *
 * <p>Both operations are the inverse of each other for the values they produce: {@code offsetsFor}
 * followed by {@code resolve} with the same spot and anchor recovers the same box.
 */
public final class DecalFrame {

    private DecalFrame() {
    }

    /**
     * Where the spot puts the fit box, given its {@code offsetX}/{@code offsetY} from the spot's point.
     * When the spot does not touch an axis that coordinate is left as it is (the left-right centred and
     * up-down centred spots). A null spot leaves the box wherever it is.
     */
    public static DecalPlacement resolve(DecalPlacement box, double partWidth, double partHeight,
                                         PlacementSpot spot, double margin, BoxAnchor anchor,
                                         double offsetX, double offsetY) {
        // With no spot the same box instance comes back unchanged.
        if (spot == null) {
            return box;
        }
        // The current anchor point supplies any axis the spot leaves unpinned.
        Point current = anchor.pointOn(box);
        OptionalDouble spotX = spot.xOn(partWidth, margin);
        OptionalDouble spotY = spot.yOn(partHeight, margin);
        // Offsets apply only on pinned axes; with margin 5, TOP_LEFT and offsetX 2 put the anchor
        // at x = 7.
        double px = spotX.isPresent() ? spotX.getAsDouble() + offsetX : current.x();
        double py = spotY.isPresent() ? spotY.getAsDouble() + offsetY : current.y();
        // The anchor point is turned back into a centre because DecalPlacement stores centres.
        Point centre = anchor.centreFrom(px, py, box.width(), box.height());
        return box.movedTo(centre.x(), centre.y());
    }

    /**
     * The spot-anchored offsets that would make {@code spot} leave the anchor point of {@code box}
     * exactly where it stands — the inverse of {@link #resolve}.
     * An axis the spot does not touch carries no offset; a null spot gives no offsets at all.
     */
    public static Point offsetsFor(DecalPlacement box, double partWidth, double partHeight,
                                   PlacementSpot spot, double margin, BoxAnchor anchor) {
        if (spot == null) {
            return new Point(0, 0);
        }
        Point current = anchor.pointOn(box);
        OptionalDouble spotX = spot.xOn(partWidth, margin);
        OptionalDouble spotY = spot.yOn(partHeight, margin);
        // An unpinned axis yields 0, which resolve then ignores, keeping the round trip exact.
        double ox = spotX.isPresent() ? current.x() - spotX.getAsDouble() : 0;
        double oy = spotY.isPresent() ? current.y() - spotY.getAsDouble() : 0;
        return new Point(ox, oy);
    }
}
