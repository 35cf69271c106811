package ca.lanrazo.step.geometry;

/** An immutable 3D point or direction in world millimetres, as written to STEP. */
public record Vec3(double x, double y, double z) {

    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public static final Vec3 X = new Vec3(1, 0, 0);

    public static final Vec3 Z = new Vec3(0, 0, 1);

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 subtract(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(double s) {
        return new Vec3(x * s, y * s, z * s);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    /**
     * Right-handed: X cross Y gives Z. Parallel vectors, including a vector with itself, give the
     * zero vector.
     */
    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    /** This vector scaled to unit length; callers reject near-zero vectors first. */
    public Vec3 normalized() {
        // A zero vector divides by zero here and gives NaN components rather than throwing.
        return scale(1.0 / length());
    }
}
