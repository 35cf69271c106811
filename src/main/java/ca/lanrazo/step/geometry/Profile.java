package ca.lanrazo.step.geometry;

import ca.lanrazo.polygon.Polygon;

import java.util.List;
import java.util.Objects;

/**
 * A 2D profile in local frame coordinates — a {@link Polygon} outer ring minus zero or more hole rings.
 *
 * <p>Invariant guaranteed by the factory:
 * <ul>
 *   <li>Outer ring is CCW.
 *   <li>Every hole ring is CW.
 * </ul>
 */
public final class Profile {
    private final Polygon outer;
    private final List<Polygon> holes;

    private Profile(Polygon outer, List<Polygon> holes) {
        this.outer = outer;
        // The list comes from Stream.toList and cannot be changed, but holes() still hands out a
        // copy.
        this.holes = holes;
    }

    /**
     * Build a Profile from an outer ring and zero or more holes.
     *
     * <p>Outer ring is normalized to CCW. Hole rings are normalized to CW. Containment of the holes in
     * the outer ring is not checked.
     *
     * @param outer the outer boundary ring; winding is normalized to CCW
     * @param holes the hole rings; winding is normalized to CW
     */
    public static Profile of(Polygon outer, List<Polygon> holes) {
        Objects.requireNonNull(outer, "outer must not be null");
        Objects.requireNonNull(holes, "holes must not be null");
        // Every hole is forced to CW so the emitter's loop directions stay consistent; a null hole
        // fails here and not later.
        var cwHoles =
                holes.stream()
                        .map(h -> Objects.requireNonNull(h, "hole must not be null").ensureCW())
                        .toList();
        // The outer ring is forced to CCW so the side-face normals computed from edge × axis point
        // outward.
        return new Profile(outer.ensureCCW(), cwHoles);
    }

    /** Convenience: no holes. */
    public static Profile of(Polygon outer) {
        return of(outer, List.of());
    }

    public Polygon outer() {
        return outer;
    }

    public List<Polygon> holes() {
        // Returns a copy so callers cannot change the profile.
        return List.copyOf(holes);
    }

    /** Profile area: outer area minus all hole areas (in mm²). */
    public double area() {
        // Absolute areas are used so the subtraction does not depend on winding; overlapping or
        // outside holes are not detected.
        double a = outer.absArea();
        for (var hole : holes) {
            a -= hole.absArea();
        }
        return a;
    }
}
