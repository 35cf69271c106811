package ca.lanrazo.medialaxis.event;

import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.polygon.Point;

import java.util.Objects;

/**
 * Site event type for the sweep-line Voronoi algorithm.
 * <p>
 * A site is either a point (both endpoints equal) or a segment (endpoints differ).
 * <p>
 * The source category and the inverse flag are bit-packed into a single flags field.
 */
public class SiteEvent {
    // Flag for inverse segment (bit 5 of packed field)
    static final int IS_INVERSE = 1 << Constants.BITS_SHIFT;

    // Access points via point0() and point1() methods
    private Point point0;
    private Point point1;

    // Position of this site in the sorted site order
    private int sortedIndex;

    // Index of this site in the original input order
    private int initialIndex;

    // ========================================================================
    // Flags - source category bit-packed with inverse flag
    // ========================================================================

    // Bit-packed field: source category (bits 0-4) + inverse flag (bit 5)
    private int flags;

    // ========================================================================
    // Constructors
    // ========================================================================

    // Default constructor - creates a site event at the origin
    public SiteEvent() {
        // Every constructor starts with category 0 and the inverse bit clear.
        point0 = Point.ZERO;
        point1 = Point.ZERO;
        sortedIndex = 0;
        initialIndex = 0;
        flags = 0;
    }

    // Constructor for point site (convenience overload)
    public SiteEvent(long x, long y) {
        this.point0 = new Point(x, y);
        this.point1 = new Point(x, y);
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Constructor for point site with double coordinates (convenience overload)
    public SiteEvent(double x, double y) {
        this.point0 = new Point(x, y);
        this.point1 = new Point(x, y);
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Constructor for point site
    public SiteEvent(Point point) {
        this.point0 = point;
        this.point1 = point;
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Constructor for segment site (convenience overload)
    public SiteEvent(long x0, long y0, long x1, long y1) {
        this.point0 = new Point(x0, y0);
        this.point1 = new Point(x1, y1);
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Constructor for segment site with double coordinates (convenience overload)
    public SiteEvent(double x0, double y0, double x1, double y1) {
        this.point0 = new Point(x0, y0);
        this.point1 = new Point(x1, y1);
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Constructor for segment site
    public SiteEvent(Point point0, Point point1) {
        this.point0 = point0;
        this.point1 = point1;
        this.sortedIndex = 0;
        this.initialIndex = 0;
        this.flags = 0;
    }

    // Copy constructor - the points are shared with the original
    public SiteEvent(SiteEvent other) {
        // Only references to the points are copied, so the new event shares its Point objects with
        // the original.
        this.point0 = other.point0;
        this.point1 = other.point1;
        this.sortedIndex = other.sortedIndex;
        this.initialIndex = other.initialIndex;
        this.flags = other.flags;
    }

    // ========================================================================
    // Identity
    // ========================================================================

    // Returns the event type discriminator.
    public String eventType() { return "site_event"; }

    // ========================================================================
    // Equality
    // ========================================================================

    // Equality: two site events are equal if both points match.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SiteEvent other)) return false;
        // Only the endpoints take part in equality; sortedIndex, initialIndex and flags are
        // ignored, so an inverted copy of a segment is not equal to the original.
        return point0.equals(other.point0)
                && point1.equals(other.point1);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals so that equal events hash alike.
        return Objects.hash(point0, point1);
    }

    // ========================================================================
    // Coordinate Accessors
    // ========================================================================

    // Returns the x-coordinate (of endpoint 0)
    public double x() {
        // For a segment this is endpoint 0, which changes after inverse().
        return point0.x();
    }

    // Returns the y-coordinate (of endpoint 0)
    public double y() {
        return point0.y();
    }

    // Returns the x-coordinate of endpoint 0
    public double x0() {
        return point0.x();
    }

    // Returns the y-coordinate of endpoint 0
    public double y0() {
        return point0.y();
    }

    // Returns the x-coordinate of endpoint 1
    public double x1() {
        return point1.x();
    }

    // Returns the y-coordinate of endpoint 1
    public double y1() {
        return point1.y();
    }

    // Returns endpoint 0 as a Point
    public Point point0() {
        return point0;
    }

    // Returns endpoint 1 as a Point
    public Point point1() {
        return point1;
    }

    // ========================================================================
    // Sorted and Initial Index
    // ========================================================================

    // Returns the sorted index
    public int sortedIndex() {
        return sortedIndex;
    }

    // Sets the sorted index
    public SiteEvent sortedIndex(int value) {
        this.sortedIndex = value;
        return this;
    }

    // Returns the initial index
    public int initialIndex() {
        return initialIndex;
    }

    public SiteEvent initialIndex(int value) {
        this.initialIndex = value;
        return this;
    }

    // ========================================================================
    // Inverse flag
    // ========================================================================

    // Returns the inverse segment flag
    public boolean isInverse() {
        // The flag sits above the five category bits, so it never overlaps a stored category
        // value.
        return (flags & IS_INVERSE) > 0;
    }

    // Swaps the endpoints and toggles the inverse flag
    public SiteEvent inverse() {
        // Swap points
        Point temp = point0;
        // Swapping the endpoints and toggling the bit together keeps isInverse true exactly when
        // the points are in the opposite order from construction, and calling it twice restores
        // the original.
        point0 = point1;
        point1 = temp;
        flags ^= IS_INVERSE;
        return this;
    }

    // ========================================================================
    // Source Category (bit-packed with inverse flag)
    // ========================================================================

    // Returns the source category (lower 5 bits)
    public int sourceCategory() {
        return flags & Constants.BITS_MASK;
    }

    // Sets the source category, preserving the inverse bit
    public SiteEvent sourceCategory(int category) {
        // The category is masked to the low five bits first; larger values wrap, for example 33 is
        // stored as 1, and the inverse bit is not disturbed.
        flags = (flags & ~Constants.BITS_MASK) | (category & Constants.BITS_MASK);
        return this;
    }

    // ========================================================================
    // Utility Methods
    // ========================================================================

    // Returns true if the site is a point (both endpoints are identical)
    public boolean isPoint() {
        // A site counts as a point only when both endpoints are equal, so a segment of zero length
        // is treated as a point.
        return point0.equals(point1);
    }

    // Returns true if the site is a segment (endpoints differ)
    public boolean isSegment() {
        return !isPoint();
    }

    // ========================================================================
    // toString
    // ========================================================================

    @Override
    public String toString() {
        return "SiteEvent{" +
                "p0=" + point0 +
                ", p1=" + point1 +
                ", sorted=" + sortedIndex +
                ", initial=" + initialIndex +
                ", flags=" + flags +
                '}';
    }

}
