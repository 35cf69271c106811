/*
 * Resolves a reference point for a part from its bounding box: an Anchored pivot picks one of five
 * box positions, while a Custom pivot returns fixed coordinates and ignores the box.
 */
package ca.lanrazo.cam.geometry;

public sealed interface Pivot permits Pivot.Anchored, Pivot.Custom {
    enum Anchor {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER
    }

    Point3D resolve(Part.BoundingBox box);

    static Pivot center() {
        return new Anchored(Anchor.CENTER);
    }

    record Anchored(Anchor anchor) implements Pivot {
        public Anchored {
            // A null anchor is rejected here so the switch in resolve never meets one.
            if (anchor == null) throw new IllegalArgumentException("Anchor cannot be null");
        }

        @Override
        public Point3D resolve(Part.BoundingBox box) {
            // Top uses maxY and bottom minY; CENTER averages each axis, so a box from (0,0) to
            // (10,4) gives (5,2).
            return switch (anchor) {
                case TOP_LEFT -> new Point3D(box.minX(), box.maxY());
                case TOP_RIGHT -> new Point3D(box.maxX(), box.maxY());
                case BOTTOM_LEFT -> new Point3D(box.minX(), box.minY());
                case BOTTOM_RIGHT -> new Point3D(box.maxX(), box.minY());
                case CENTER -> new Point3D(
                        (box.minX() + box.maxX()) / 2,
                        (box.minY() + box.maxY()) / 2);
            };
        }
    }

    record Custom(double x, double y) implements Pivot {
        @Override
        public Point3D resolve(Part.BoundingBox box) {
            return new Point3D(x, y);
        }
    }
}
