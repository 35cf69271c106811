package ca.lanrazo.generative.assembly;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.mesh.Vec3;
import ca.lanrazo.polygon.BoundingBox;

/**
 * One part of a {@link SpatialAssembly}: the flat {@link Part}, extruded through its thickness,
 * carried into space by its {@link Frame}.
 *
 * @param role  what the part is in the assembly ({@code "front"}, {@code "bottom"}, ...)
 * @param part  the flat part
 * @param frame where and how the part sits in the world
 */
public record PlacedPart(String role, Part part, Frame frame) {

    /** The world bounds of the part's extruded box (outline bounds by thickness). */
    public Box3 worldBounds() {
        BoundingBox b = part.outline().bounds();
        // Starting at the infinities lets the first corner set every bound.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // The eight corners of the local box, each carried through the frame.
        for (double x : new double[] {b.minX(), b.maxX()}) {
            for (double y : new double[] {b.minY(), b.maxY()}) {
                // The part spans local z from 0 up to its thickness.
                for (double z : new double[] {0, part.thickness()}) {
                    Vec3 p = frame.toWorld(x, y, z);
                    minX = Math.min(minX, p.x());
                    minY = Math.min(minY, p.y());
                    minZ = Math.min(minZ, p.z());
                    maxX = Math.max(maxX, p.x());
                    maxY = Math.max(maxY, p.y());
                    maxZ = Math.max(maxZ, p.z());
                }
            }
        }
        return new Box3(new Vec3(minX, minY, minZ), new Vec3(maxX, maxY, maxZ));
    }

    /** The world point at the centre of the part's extruded box. */
    public Vec3 worldCentre() {
        BoundingBox b = part.outline().bounds();
        // Half the thickness puts the point midway through the extrusion on local z.
        return frame.toWorld((b.minX() + b.maxX()) / 2, (b.minY() + b.maxY()) / 2, part.thickness() / 2);
    }
}
