package ca.lanrazo.step.geometry;

/**
 * A right-handed orthonormal placement frame: maps local {@code (u, v, h)} coordinates to world
 * {@link Vec3} via {@code origin + u * xDir + v * yDir + h * zDir}. Used to place a 2D {@link Profile}
 * in 3D space.
 */
public final class Frame {
    private final Vec3 origin;
    private final Vec3 xDir;
    private final Vec3 yDir;
    private final Vec3 zDir;

    private Frame(Vec3 origin, Vec3 xDir, Vec3 yDir, Vec3 zDir) {
        this.origin = origin;
        this.xDir = xDir;
        this.yDir = yDir;
        this.zDir = zDir;
    }

    /**
     * Build a Frame from an origin and two direction vectors.
     *
     * <p>The {@code zDir} is normalized first. The {@code xDir} is orthogonalized to {@code zDir} via
     * Gram-Schmidt and then normalized. The {@code yDir} is computed as {@code zDir × xDir}.
     *
     * @param origin the world-space position of local {@code (0, 0, 0)} (mm)
     * @param xDir   the local +u direction (need not be exactly orthogonal to {@code zDir})
     * @param zDir   the local +h direction (the extrusion axis)
     */
    public static Frame of(Vec3 origin, Vec3 xDir, Vec3 zDir) {
        // The normal is normalized first so the projection below subtracts exactly the component
        // of xDir along it.
        var z = safeNormalize(zDir, "zDir");
        // Gram-Schmidt: orthogonalize xDir against z
        var xOrtho = xDir.subtract(z.scale(xDir.dot(z)));
        // A near-zero remainder means xDir has no direction left once the normal is removed, so no
        // in-plane axis exists.
        if (xOrtho.length() < 1e-9) {
            throw new IllegalArgumentException("xDir and zDir must not be parallel");
        }
        var x = xOrtho.normalized();
        // Taking z × x instead of x × z keeps the frame right-handed, so x × y = z.
        var y = z.cross(x); // right-handed: z × x = y
        return new Frame(origin, x, y, z);
    }

    private static Vec3 safeNormalize(Vec3 v, String name) {
        // Rejects zero and near-zero vectors before normalized() would divide by their length.
        if (v.length() < 1e-9) {
            throw new IllegalArgumentException(name + " must not be degenerate");
        }
        return v.normalized();
    }

    /** Identity frame: local {@code (u, v, h)} maps to world {@code (u, v, h)}. */
    public static Frame identity() {
        // The axes are already unit and orthogonal, so this skips the checks in of().
        return new Frame(Vec3.ZERO, Vec3.X, new Vec3(0, 1, 0), Vec3.Z);
    }

    /**
     * Convert local {@code (u, v, h)} to its world-space {@link Vec3}:
     * {@code origin + u*xDir + v*yDir + h*zDir}.
     *
     * @param u local u coordinate (mm)
     * @param v local v coordinate (mm)
     * @param h local height along zDir (mm)
     * @return the corresponding world-space position
     */
    public Vec3 toWorld(double u, double v, double h) {
        // Expects orthonormal axes, which both factories ensure, so distances in u, v and h come
        // out in mm.
        return origin.add(xDir.scale(u)).add(yDir.scale(v)).add(zDir.scale(h));
    }

    public Vec3 origin() {
        return origin;
    }

    public Vec3 xDir() {
        return xDir;
    }

    public Vec3 yDir() {
        return yDir;
    }

    public Vec3 zDir() {
        return zDir;
    }
}
