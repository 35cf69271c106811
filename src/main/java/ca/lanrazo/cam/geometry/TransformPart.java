package ca.lanrazo.cam.geometry;

import ca.lanrazo.cam.geometry.dogbone.AbstractDogboneModifier;
import ca.lanrazo.cam.geometry.dogbone.DogboneStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Part that applies a 2D similarity transform (translate, rotate, scale) about a
 * {@link Pivot} to its base part's paths, plus a Z translation.
 *
 * <p>The defaults -- zero translate, unit scale, zero rotation -- describe the identity transform,
 * so freshly stacking a {@code TransformPart} changes nothing and it can then be edited live.
 *
 * <p>Every mutator routes through {@link #markChanged()}, so the recompute chain observes each
 * edit.
 */
public final class TransformPart extends PartModifier {

    /** Persisted type discriminator. */
    public static final String TYPE = "transform";

    private double translateX;
    private double translateY;
    private double translateZ;
    private double scale;
    private double rotation;
    private Pivot pivot;

    /**
     * Creates a transform carrying the identity transform.
     *
     * @param base base part (never null)
     */
    public TransformPart(Part base) {
        // The arguments are zero translation, unit scale, zero rotation and a center pivot, which
        // is the identity transform. Z translation starts at 0 as the field default.
        this(base, 0, 0, 1, 0, Pivot.center());
    }

    /**
     * Creates a transform with the default label.
     *
     * @param base base part (never null)
     * @param translateX X translation in mm
     * @param translateY Y translation in mm
     * @param scale uniform scale factor (must be positive)
     * @param rotation rotation in degrees, CCW
     * @param pivot pivot anchor for scale and rotation; null means {@link Pivot#center()}
     * @throws IllegalArgumentException if scale is not positive
     */
    public TransformPart(Part base, double translateX, double translateY,
                         double scale, double rotation, Pivot pivot) {
        this(base, "Transform", translateX, translateY, scale, rotation, pivot);
    }

    /**
     * Creates a transform with an explicit label.
     *
     * @param base base part (never null)
     * @param label part label
     * @param translateX X translation in mm
     * @param translateY Y translation in mm
     * @param scale uniform scale factor (must be positive)
     * @param rotation rotation in degrees, CCW
     * @param pivot pivot anchor for scale and rotation; null means {@link Pivot#center()}
     * @throws IllegalArgumentException if scale is not positive
     */
    public TransformPart(Part base, String label, double translateX, double translateY,
                         double scale, double rotation, Pivot pivot) {
        super(base, label);
        // Scale is validated after super(...), so a bad scale throws only after the base part has
        // been handed to the superclass.
        if (scale <= 0) {
            throw new IllegalArgumentException("Scale must be positive");
        }
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
        this.rotation = rotation;
        // A null pivot is replaced here, which keeps getPivot() non-null.
        this.pivot = pivot != null ? pivot : Pivot.center();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public double getTranslateX() {
        return translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    /**
     * Sets the X translation.
     *
     * @param translateX X translation in mm
     */
    public void setTranslateX(double translateX) {
        this.translateX = translateX;
        markChanged();
    }

    /**
     * Sets the Y translation.
     *
     * @param translateY Y translation in mm
     */
    public void setTranslateY(double translateY) {
        this.translateY = translateY;
        markChanged();
    }

    public double getTranslateZ() {
        return translateZ;
    }

    /**
     * Sets the Z translation.
     *
     * @param translateZ Z translation in mm
     */
    public void setTranslateZ(double translateZ) {
        this.translateZ = translateZ;
        markChanged();
    }

    public double getScale() {
        return scale;
    }

    /**
     * Sets the uniform scale factor.
     *
     * @param scale scale factor (must be positive)
     * @throws IllegalArgumentException if scale is not positive
     */
    public void setScale(double scale) {
        // The check runs before assignment, so a rejected scale leaves the state unchanged and
        // does not call markChanged().
        if (scale <= 0) {
            throw new IllegalArgumentException("Scale must be positive");
        }
        this.scale = scale;
        markChanged();
    }

    public double getRotation() {
        return rotation;
    }

    /**
     * Sets the rotation.
     *
     * @param rotation rotation in degrees, CCW
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;
        markChanged();
    }

    /** @return the pivot anchor for scale and rotation (never null). */
    public Pivot getPivot() {
        return pivot;
    }

    /**
     * Sets the pivot anchor for scale and rotation.
     *
     * @param pivot pivot anchor; null means {@link Pivot#center()}
     */
    public void setPivot(Pivot pivot) {
        this.pivot = pivot != null ? pivot : Pivot.center();
        markChanged();
    }

    @Override
    protected SortedSet<Path> transform(SortedSet<Path> input) {
        // Resolve the anchor to a concrete point once, on the untransformed geometry, so the pivot
        // does not itself move when the scale and rotation below are applied.
        Point3D p = pivot.resolve(boundingBox(input));

        double rad = Math.toRadians(rotation);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);

        // Rotation by theta and scale by s leave the linear part [a c; b d]:
        //   [s*cos(theta)  -s*sin(theta)]
        //   [s*sin(theta)   s*cos(theta)]
        double a = scale * cos;
        // The matrix is built to match apply(): x' = a*x + c*y + e and y' = b*x + d*y + f.
        double c = -scale * sin;
        double b = scale * sin;
        double d = scale * cos;

        // Choose the offset so the pivot maps onto itself, then add the translation.
        double e = p.x() - (a * p.x() + c * p.y()) + translateX;
        double f = p.y() - (b * p.x() + d * p.y()) + translateY;

        // The result is a TreeSet, so its order comes from Path's natural ordering, and
        // transformed paths that compare equal collapse into one.
        TreeSet<Path> out = new TreeSet<>();
        for (Path path : input) {
            out.add(transformPath(path, a, b, c, d, e, f));
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Maps one path through the affine, preserving its identity and closedness. A dogbone
     * modifier is rebuilt over its transformed base with a scaled diameter. Otherwise a
     * {@link LineSegment} maps by mapping its endpoints; an {@link ArcSegment} maps its endpoints
     * and center (the radius follows because the linear part is rotation times uniform scale)
     * and keeps its direction.
     */
    private Path transformPath(Path path, double a, double b,
                               double c, double d,
                               double e, double f) {
        if (path instanceof AbstractDogboneModifier dogbone) {
            // The dogbone's base is transformed recursively, and a fresh modifier is built over it
            // rather than mapping its emitted segments.
            Path transformedBase = transformPath(dogbone.getBase(), a, b, c, d, e, f);
            AbstractDogboneModifier fresh = DogboneStyle.of(dogbone)
                    .create(transformedBase, dogbone.getDiameter() * scale, dogbone.getCutSide());
            // Only the fillet ratio is copied; corner markers are not carried onto the new
            // modifier.
            fresh.setFilletRatio(dogbone.getFilletRatio());
            return fresh;
        }
        List<PathSegment> segments = new ArrayList<>();
        for (PathSegment segment : path.getSegments()) {
            Point3D start = apply(segment.start(), a, b, c, d, e, f);
            Point3D end = apply(segment.end(), a, b, c, d, e, f);
            if (segment instanceof ArcSegment arc) {
                Point3D center = apply(arc.getCenter(), a, b, c, d, e, f);
                // Rotation and positive scale preserve orientation, so the arc keeps its direction
                segments.add(new ArcSegment(start, end, center, arc.isClockwise()));
            } else {
                segments.add(new LineSegment(start, end));
            }
        }
        // The path id is reused, so the transformed path keeps the identity of its source.
        return new BasePath(path.getId(), path.getName(), segments, path.isClosed(), path.getAttributes());
    }

    /** Applies the affine to one point; {@code z} is scaled and shifted by the Z translation. */
    private Point3D apply(Point3D point, double a, double b,
                          double c, double d,
                          double e, double f) {
        double x = a * point.x() + c * point.y() + e;
        double y = b * point.x() + d * point.y() + f;
        // Z is scaled by the same uniform factor as XY before the Z shift, so scale 2 with
        // translateZ 1 maps z=3 to z=7.
        return new Point3D(x, y, point.z() * scale + translateZ);
    }
}
