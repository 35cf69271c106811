package ca.lanrazo.polygon;

/** An axis-aligned 2D bounding box; all tests include the edges. */
public record BoundingBox(double minX, double minY, double maxX, double maxY) {

    public double width() {
        return maxX - minX;
    }

    public double height() {
        return maxY - minY;
    }

    public double area() {
        return width() * height();
    }

    public Point center() {
        return new Point((minX + maxX) / 2.0, (minY + maxY) / 2.0);
    }

    public boolean contains(Point p) {
        // Edges count: a point on the border is contained.
        return p.x() >= minX && p.x() <= maxX && p.y() >= minY && p.y() <= maxY;
    }

    public boolean contains(BoundingBox other) {
        return other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY;
    }

    /** True when the two boxes share at least one point (touching edges count). */
    public boolean overlaps(BoundingBox other) {
        // Touching counts: x-ranges [0,1] and [1,2] overlap at x = 1.
        return other.minX <= maxX && other.maxX >= minX && other.minY <= maxY && other.maxY >= minY;
    }

    /** This box grown by {@code margin} on every side. */
    public BoundingBox expand(double margin) {
        // A negative margin shrinks the box. Past half the width, minX exceeds maxX and width()
        // becomes negative.
        return new BoundingBox(minX - margin, minY - margin, maxX + margin, maxY + margin);
    }

    /** The smallest box holding both boxes. */
    public BoundingBox merge(BoundingBox other) {
        return new BoundingBox(Math.min(minX, other.minX), Math.min(minY, other.minY),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY));
    }
}
