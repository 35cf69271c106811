package ca.lanrazo.tenon.ui.outline;

/**
 * Receives a position on a named part, e.g. while a decal is being dragged over it.
 */
@FunctionalInterface
public interface PlacementTarget {

    /**
     * Places at a position on the named part.
     *
     * @param part the part name
     * @param x    horizontal position on the part
     * @param y    vertical position on the part
     */
    void placeAt(String part, double x, double y);
}
