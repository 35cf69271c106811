/*
 * Triangle whose unit normal follows a-to-b-to-c winding, or zero when degenerate.
 */
package ca.lanrazo.mesh;

public record Tri3(Vec3 a, Vec3 b, Vec3 c) {

    private static final double DEGEN_EPS = 1e-12;

    public Vec3 normal() {
        Vec3 cross = b.subtract(a).cross(c.subtract(a));
        double len = cross.length();
        return len < DEGEN_EPS ? Vec3.ZERO : cross.scale(1.0 / len);
    }
}
