package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.PolygonSet;

/**
 * Internal valid-region representation for clearing entry validation.
 *
 * <p>A valid region is the complete area where the tool center may be placed.
 * It is held as a polygon set for repeated point queries while searching for
 * a safe entry point.
 */
public final class CachedValidRegion {
    private final PolygonSet polygonSet;

    private CachedValidRegion(PolygonSet polygonSet) {
        this.polygonSet = polygonSet;
    }

    public static CachedValidRegion fromPolygonSet(PolygonSet polygonSet) {
        // Null and empty inputs both become the shared empty set, so the stored set is never null.
        if (polygonSet == null || polygonSet.isEmpty()) {
            return new CachedValidRegion(PolygonSet.empty());
        }
        return new CachedValidRegion(polygonSet);
    }

    /**
     * Points on an edge count as inside, so a tool center resting on a boundary passes.
     */
    public boolean containsPoint(double x, double y) {
        // An empty region holds no points at all; validators check isEmpty first and skip
        // validation in that case.
        if (polygonSet.isEmpty()) {
            return false;
        }
        PointLocation location = polygonSet.contains(new Point(x, y));
        return location == PointLocation.INSIDE || location == PointLocation.ON_EDGE;
    }

    public boolean isEmpty() {
        return polygonSet.isEmpty();
    }

    public PolygonSet getPolygonSet() {
        return polygonSet;
    }
}
