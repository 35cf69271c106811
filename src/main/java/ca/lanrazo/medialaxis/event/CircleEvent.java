package ca.lanrazo.medialaxis.event;

/**
 * Circle event type for the sweep-line Voronoi algorithm.
 * <p>
 * A circle event is described by the center of a circle and the lower x-coordinate
 * at which the sweep line reaches it.
 *
 * @see SiteEvent for the site event type
 */
public class CircleEvent {
    
    /** Center x-coordinate of the circle */
    private double centerX;
    
    /** Center y-coordinate of the circle */
    private double centerY;
    
    /** Lower x-coordinate of the circle event */
    private double lowerX;
    
    /** Active status for lazy deletion */
    private boolean isActive;

    // ========================================================================
    // Constructors
    // ========================================================================

    /** Default constructor - creates an active circle event at the origin */
    public CircleEvent() {
        // A new event is active by default; only deactivate() clears the flag.
        centerX = 0;
        centerY = 0;
        lowerX = 0;
        isActive = true;
    }

    /**
     * Creates a circle event with the specified parameters.
     *
     * @param cx     center x-coordinate
     * @param cy     center y-coordinate
     * @param lowerX lower x-coordinate of the circle event
     */
    public CircleEvent(double cx, double cy, double lowerX) {
        this.centerX = cx;
        this.centerY = cy;
        this.lowerX = lowerX;
        this.isActive = true;
    }

    // ========================================================================
    // Identity
    // ========================================================================

    /**
     * Returns the event type discriminator.
     */
    public String eventType() { return "circle_event"; }

    // ========================================================================
    // Coordinate Accessors
    // ========================================================================

    /** Returns the center x-coordinate */
    public double x() {
        return centerX;
    }

    /** Sets the center x-coordinate */
    public CircleEvent x(double value) {
        this.centerX = value;
        return this;
    }

    /** Returns the center y-coordinate */
    public double y() {
        return centerY;
    }

    /** Sets the center y-coordinate */
    public CircleEvent y(double value) {
        this.centerY = value;
        return this;
    }

    /** Returns the lower x-coordinate */
    public double lowerX() {
        return lowerX;
    }

    /** Sets the lower x-coordinate */
    public CircleEvent lowerX(double value) {
        this.lowerX = value;
        return this;
    }

    /** Returns the lower y-coordinate (same as center y) */
    public double lowerY() {
        // The lowest point of the circle has the same y as the center, so no separate field is
        // kept.
        return centerY;
    }

    // ========================================================================
    // Active Status (Lazy Deletion)
    // ========================================================================

    /** Returns true if this event is active (not marked as deleted) */
    public boolean isActive() {
        return isActive;
    }

    /** Marks this event as inactive (logically deleted) */
    public CircleEvent deactivate() {
        // The event is only flagged, not taken out of any queue that holds it; consumers are
        // expected to skip inactive events.
        this.isActive = false;
        return this;
    }

    // ========================================================================
    // Utility
    // ========================================================================

    @Override
    public String toString() {
        return "CircleEvent{" +
                "cx=" + centerX +
                ", cy=" + centerY +
                ", lowerX=" + lowerX +
                ", active=" + isActive +
                '}';
    }

}
