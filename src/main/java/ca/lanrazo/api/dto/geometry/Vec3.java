/*
 * Plain three-component coordinate, built from lib-cam's Point3D by from.
 */
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Point3D;

public record Vec3(double x, double y, double z) {
    public static Vec3 from(Point3D p) {
        return new Vec3(p.x(), p.y(), p.z());
    }
}
