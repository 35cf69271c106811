package ca.lanrazo.medialaxis.beachline;

import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.voronoi.VoronoiEdge;

/**
 * Value of a beach line node: the half-edge traced by the bisector (null for the temporary
 * bisector of a segment) and the circle event currently tied to the node, if any.
 */
public class BeachLineNodeData {

    /**
     * Null marks a temporary node of a segment bisector, so readers must check before use.
     */
    private VoronoiEdge edge;
    private CircleEvent circleEvent;

    /**
     * @param edge the half-edge of the bisector, or {@code null} for a temporary node
     */
    public BeachLineNodeData(VoronoiEdge edge) {
        this.edge = edge;
        // A new node has no circle event until one is tied with circleEvent(CircleEvent).
        this.circleEvent = null;
    }

    /** Returns the half-edge of the bisector, or {@code null}. */
    public VoronoiEdge edge() {
        return edge;
    }

    /** Sets the half-edge of the bisector. */
    public BeachLineNodeData edge(VoronoiEdge newEdge) {
        this.edge = newEdge;
        // Returns this so that setters can be chained.
        return this;
    }

    /** Returns the circle event tied to this node, or {@code null}. */
    public CircleEvent circleEvent() {
        return circleEvent;
    }

    /** Ties a circle event to this node, or clears the link with {@code null}. */
    public BeachLineNodeData circleEvent(CircleEvent event) {
        this.circleEvent = event;
        return this;
    }
}
