package ca.lanrazo.cam.geometry;

import ca.lanrazo.polygon.Point;

import net.jcip.annotations.Immutable;

/**
 * An immutable point (or vector) in machine space, in millimetres: a planar
 * {@link Point} with a Z coordinate. Planar operations inherited from
 * {@code Point} (e.g. {@link #distanceTo(Point)}) ignore Z.
 * Pure CAM concept - no JavaFX dependencies.
 */
@Immutable
public class Point3D extends Point {

    private final double z;

    public Point3D(double x, double y, double z) {
        super(x, y);
        this.z = z;
    }

    /** A planar point at Z = 0. */
    public Point3D(double x, double y) {
        this(x, y, 0.0);
    }

    public double z() {
        return z;
    }

    /** The same X and Y at another Z. */
    public Point3D withZ(double newZ) {
        return new Point3D(x(), y(), newZ);
    }

    /** Straight-line distance in 3D. */
    public double distance(Point3D other) {
        double dx = other.x() - x();
        double dy = other.y() - y();
        // Reads other.z directly, so both points must be three-dimensional here.
        double dz = other.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Component-wise sum; a planar {@code other} adds no Z. */
    @Override
    public Point3D add(Point other) {
        return new Point3D(x() + other.x(), y() + other.y(), z + zOf(other));
    }

    /** Component-wise difference; a planar {@code other} subtracts no Z. */
    @Override
    public Point3D subtract(Point other) {
        return new Point3D(x() - other.x(), y() - other.y(), z - zOf(other));
    }

    @Override
    public Point3D multiply(double factor) {
        // Unlike add and subtract, scaling always affects Z.
        return new Point3D(x() * factor, y() * factor, z * factor);
    }

    private static double zOf(Point p) {
        // A planar point counts as Z = 0, so adding (1, 2) to (0, 0, 5) gives (1, 2, 5).
        return p instanceof Point3D p3 ? p3.z : 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The cast below relies on super.equals having returned false for anything that is not a
        // Point3D.
        if (!super.equals(obj)) return false;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches
        // Double.hashCode.
        return Double.compare(z, ((Point3D) obj).z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Point3D[x=" + x() + ", y=" + y() + ", z=" + z + "]";
    }
}
