package ca.lanrazo.medialaxis.core;

import ca.lanrazo.polygon.Point;

/**
 * Immutable 2D segment defined by two points.
 * The source point is called the "low" point and the target point is called the "high" point.
 * 
 * Segments are ordered lexicographically:
 * - first, by the low point,
 * - second, by the high point,
 * where points are compared by x first, then by y.
 */
public record SegmentData(Point low, Point high)
{
    public SegmentData(long lowx, long lowy, long highx, long highy) {
        this(new Point(lowx, lowy), new Point(highx, highy));
    }
    
    /**
     * Return a point corresponding to the direction.
     * @param direction LOW or HIGH
     * @return low or high point of the segment
     */
    public Point get(int direction)
    {
        return direction == Constants.LOW ? low : high;
    }
    
    /**
     * "Less than" comparison with another segment.
     * low() points of two segments are considered first for the comparison, then high() points.
     * @return true if this segment is "less than" segment, false otherwise.
     */
    public boolean lessThan(SegmentData segment)
    {
        // Point equality decides the tie-break, and lessThanPoint compares x then y, so
        // (0,0)-(1,1) sorts before (0,0)-(2,0).
        if (low.equals(segment.low))
        {
            return lessThanPoint(this.high, segment.high);
        }
        
        return lessThanPoint(this.low, segment.low);
    }
    
    /**
     * Comparison for lessThanOrEqual with another segment.
     * Check if this segment is "less than" segment or the segments are equal to each other.
     * @return true if this segment is "less than" segment or segments are equal, false otherwise.
     */
    public boolean lessThanOrEqual(SegmentData segment)
    {
        // This relies on the record's generated equals, which compares both endpoints.
        return lessThan(segment) || equals(segment);
    }
    
    /**
     * Comparison for greaterThan with another segment.
     * Check if this segment is greaterThan other segment.
     * @return true if this segment is greaterThan segment, false otherwise.
     */
    public boolean greaterThan(SegmentData segment)
    {
        // Strictly greater is the case where the segment is neither less nor equal.
        return !lessThanOrEqual(segment);
    }
    
    /**
     * Comparison for greaterThanOrEqual with another segment.
     * Check if this segment is "greater than" segment or the segments are equal to each other.
     * @return true if this segment is "greater than" or segments are equal, false otherwise.
     */
    public boolean greaterThanOrEqual(SegmentData segment)
    {
        // Because lessThan is a total lexicographic order, not-less is exactly greater or equal.
        return !lessThan(segment);
    }
    
    /**
     * x is compared first; y decides only when x values are equal, so (1,9) sorts before (2,0).
     */
    private static boolean lessThanPoint(Point l, Point r)
    {
        // Compare lexicographic with x first
        if (l.x() != r.x())
        {
            return l.x() < r.x();
        }
        
        return l.y() < r.y();
    }
}
