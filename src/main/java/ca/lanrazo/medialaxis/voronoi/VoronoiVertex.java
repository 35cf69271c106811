package ca.lanrazo.medialaxis.voronoi;

/**
 * A vertex of the diagram: the center of a circle touching three or more sites. Vertices are
 * compared by identity.
 */
public class VoronoiVertex {

    /**
     * equals is not overridden. build merges near-equal vertices with its ulp test instead.
     */
    private final double x;
    private final double y;
    /**
     * Set by build to an edge starting here. Vertices left with null here are dropped.
     */
    private VoronoiEdge incidentEdge;

    public VoronoiVertex(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    /** Returns one half-edge that starts at this vertex, or {@code null} before the diagram is built. */
    public VoronoiEdge incidentEdge() {
        return incidentEdge;
    }

    void incidentEdge(final VoronoiEdge edge) {
        this.incidentEdge = edge;
    }
}
