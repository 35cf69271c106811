package ca.lanrazo.cam.geometry;

import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.DogboneStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Mirrors source paths across axis through pivot
 *
 * Axis definition:
 * X = mirror over axis parallel to X, result: Y is flipped
 * Y = mirror over axis parallel to Y, result: X is flipped
 */
public final class FlipPart extends PartModifier {

    public static final String TYPE = "flip";

    public enum Axis {
        X,
        Y
    }

    private Axis axis;
    private Pivot pivot;

    /**
     * @param base input part
     * @param axis axis used for mirror
     */
    public FlipPart(Part base, Axis axis) {
        this(base, "Flip", axis, Pivot.center());
    }

    /**
     * @param base input part
     * @param axis axis used for mirror
     * @param pivot pivot used for mirror
     */
    public FlipPart(Part base, Axis axis, Pivot pivot) {
        this(base, "Flip", axis, pivot);
    }

    /**
     * @param base input part
     * @param label optional label
     * @param axis axis used for mirror
     * @param pivot pivot used for mirror
     */
    public FlipPart(Part base, String label, Axis axis, Pivot pivot) {
        super(base, label);
        if (axis == null) {
            throw new IllegalArgumentException("Axis cannot be null");
        }
        this.axis = axis;
        this.pivot = pivot != null ? pivot : Pivot.center();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public Axis getAxis() {
        return axis;
    }

    public void setAxis(Axis axis) {
        if (axis == null) {
            throw new IllegalArgumentException("Axis cannot be null");
        }
        this.axis = axis;
        markChanged();
    }

    public Pivot getPivot() {
        return pivot;
    }

    public void setPivot(Pivot pivot) {
        this.pivot = pivot != null ? pivot : Pivot.center();
        markChanged();
    }

    @Override
    protected SortedSet<Path> transform(SortedSet<Path> input) {
        // The pivot is resolved against the box of the whole input, so every path mirrors about
        // one shared point.
        Point3D p = pivot.resolve(boundingBox(input));
        TreeSet<Path> out = new TreeSet<>();
        for (Path path : input) {
            out.add(mirrorPath(path, p));
        }
        // Paths keep their ids, so the output keeps the input's id order.
        return Collections.unmodifiableSortedSet(out);
    }

    private Path mirrorPath(Path path, Point3D pivotPoint) {
        // A dogbone is regenerated on the mirrored base with the same style,
        // diameter, cut side and fillet ratio instead of being mirrored
        // geometrically.
        if (path instanceof AbstractDogboneModifier dogbone) {
            // The base is mirrored recursively, so nested dogbones are rebuilt from the inside
            // out.
            Path mirroredBase = mirrorPath(dogbone.getBase(), pivotPoint);
            AbstractDogboneModifier fresh = DogboneStyle.of(dogbone)
                    .create(mirroredBase, dogbone.getDiameter(), dogbone.getCutSide());
            fresh.setFilletRatio(dogbone.getFilletRatio());
            return fresh;
        }

        List<PathSegment> segments = new ArrayList<>();
        for (PathSegment segment : path.getSegments()) {
            Point3D start = mirror(segment.start(), pivotPoint);
            Point3D end = mirror(segment.end(), pivotPoint);

            if (segment instanceof ArcSegment arc) {
                Point3D center = mirror(arc.getCenter(), pivotPoint);
                // A mirror reverses orientation, so the direction flips to keep the arc on the
                // mirrored curve.
                segments.add(new ArcSegment(start, end, center, !arc.isClockwise()));
            } else {
                segments.add(new LineSegment(start, end));
            }
        }

        // Keeps the id so the mirrored path takes the original's place in id-based lookups.
        return new BasePath(path.getId(), path.getName(), segments, path.isClosed(), path.getAttributes());
    }

    private Point3D mirror(Point3D point, Point3D pivotPoint) {
        return switch (axis) {
            // Reflection about the pivot: y' = 2·py - y. Example: pivot y 5, point y 2 gives 8. Z
            // is left unchanged.
            case X -> new Point3D(point.x(), 2 * pivotPoint.y() - point.y(), point.z());
            case Y -> new Point3D(2 * pivotPoint.x() - point.x(), point.y(), point.z());
        };
    }
}
