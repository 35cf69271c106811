package ca.lanrazo.polygon;

/**
 * An immutable 2D point, also used as a 2D vector. Not final: libcam's {@code Point3D} extends it
 * with a Z coordinate, so equality compares the runtime class as well as x and y.
 */
public class Point {

    public static final Point ZERO = new Point(0, 0);

    private final double x;

    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public Point add(Point other) {
        return new Point(x + other.x(), y + other.y());
    }

    public Point subtract(Point other) {
        return new Point(x - other.x(), y - other.y());
    }

    public Point multiply(double factor) {
        return new Point(x * factor, y * factor);
    }

    /** Length of this point taken as a vector from the origin. */
    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    /** This vector scaled to unit length; a zero vector gives NaN components. */
    public Point normalized() {
        double len = length();
        return new Point(x / len, y / len);
    }

    /** This vector rotated 90 degrees counterclockwise: (x, y) becomes (-y, x). */
    public Point perpendicular() {
        return new Point(-y, x);
    }

    public double distanceTo(Point other) {
        return Math.sqrt(distanceSquaredTo(other));
    }

    public double distanceSquaredTo(Point other) {
        double dx = x - other.x();
        double dy = y - other.y();
        return dx * dx + dy * dy;
    }

    /** True when both coordinates differ by less than {@link GeometryUtil#EPSILON}. */
    public boolean approximatelyEquals(Point other) {
        // The test is strict and not transitive: a ~ b and b ~ c do not imply a ~ c.
        return Math.abs(x - other.x()) < GeometryUtil.EPSILON && Math.abs(y - other.y()) < GeometryUtil.EPSILON;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing classes keeps equals symmetric between Point and its subclasses.
        if (obj == null || getClass() != obj.getClass()) return false;
        Point that = (Point) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode, so equal points hash the same.
        return Double.compare(x, that.x) == 0 && Double.compare(y, that.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "Point[x=" + x + ", y=" + y + "]";
    }
}
