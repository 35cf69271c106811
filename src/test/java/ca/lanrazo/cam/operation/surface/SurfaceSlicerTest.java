package ca.lanrazo.cam.operation.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.PolygonSet;

import org.junit.jupiter.api.Test;

/** Level regions cut from a heightfield: nested rings and rings stitched across shared edges. */
class SurfaceSlicerTest {

    private static final Aabb BOX = new Aabb(new Vec3(0, 0, -10), new Vec3(40, 40, 0));

    @Test
    void bossInsidePitStaysKeptMaterial() {
        // A boss of radius 5 stands in a pit that reaches radius 12; the model covers the box only.
        HeightSampler bossInPit = (x, y) -> {
            // NaN marks samples off the model, outside the 40 x 40 box.
            if (x < 0 || y < 0 || x > 40 || y > 40) {
                return Double.NaN;
            }
            double r = Math.hypot(x - 20, y - 20);
            return r < 5 ? 0 : r < 12 ? -8 : 0;
        };
        // At level -4 the boss top (0) and the surround (0) are kept and the pit floor (-8) is
        // not, so the kept region is a boss island inside a hole.
        PolygonSet keep = SurfaceSlicer.regionAtOrAbove(bossInPit, BOX, 1.0, -4);

        assertEquals(PointLocation.INSIDE, keep.contains(new Point(20, 20)));
        assertEquals(PointLocation.OUTSIDE, keep.contains(new Point(28, 20)));
        assertEquals(PointLocation.INSIDE, keep.contains(new Point(3, 3)));
    }

    @Test
    void bowlRimRingIsStitchedClosed() {
        // A paraboloid bowl, deepest at its centre; the model covers the box only.
        HeightSampler bowl = (x, y) -> x < 0 || y < 0 || x > 40 || y > 40 ? Double.NaN
                : -10 + 0.03 * ((x - 20.3) * (x - 20.3) + (y - 19.6) * (y - 19.6));
        // The level -2.83 is met where 0.03 r² = 7.17, a ring of radius about 15.5 around (20.3,
        // 19.6) that lies wholly inside the box.
        PolygonSet keep = SurfaceSlicer.regionAtOrAbove(bowl, BOX, 0.3, -2.83);

        // The bowl bottom (-10) is below the level, so it falls outside the kept region only if
        // the ring is closed.
        assertEquals(PointLocation.OUTSIDE, keep.contains(new Point(20.3, 19.6)));
        assertEquals(PointLocation.INSIDE, keep.contains(new Point(3, 3)));
    }
}
