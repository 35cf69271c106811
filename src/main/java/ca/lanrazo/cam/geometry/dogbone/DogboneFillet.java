package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Rounds a relief's two tangent seams with fillet arcs of a fixed radius, each tangent to both
 * the relief arc and the adjoining edge. The fillet grows the edge's trim at that seam; a seam
 * that can't take a fillet keeps its sharp corner.
 *
 * <p>Package-private: used solely by {@link AbstractDogboneModifier}.</p>
 */
final class DogboneFillet {

    /**
     * Any filletRadius at or below this tolerance means no fillet.
     */
    private static final double PRECISION = 0.000000001;

    private final double filletRadius;

    /**
     * @param filletRatio the requested fillet radius as a fraction of the tool diameter
     *                    (0.0 = sharp corner)
     * @param diameter    the tool diameter
     */
    DogboneFillet(double filletRatio, double diameter) {
        // Example: a ratio of 0.25 with a 6.0 tool gives a fillet radius of 1.5.
        this.filletRadius = filletRatio * diameter;
    }

    /**
     * One relief through the fillet: the trims grown by the blended seams, and the body to
     * emit between them.
     */
    record EmittedRelief(double trimIn, double trimOut, List<PathSegment> body) {
    }

    /** One seam fillet: the trim it adds, the arc, and the body's new endpoint on the relief arc. */
    private record FilletSeam(double trim, ArcSegment fillet, Point3D touch) {
    }

    /**
     * Blends both of a relief's tangent seams with fillet arcs.
     *
     * @param trimIn          the relief's entry trim
     * @param trimOut         the relief's exit trim
     * @param arc             the relief arc
     * @param atIn            unit direction into the corner along the incoming edge
     * @param atOut           unit direction out of the corner along the outgoing edge
     * @param isCCW           the loop's winding
     * @return the grown trims and the resolved body; the unmodified arc alone when no fillet
     *         is requested or the blended core would be empty or reversed
     */
    EmittedRelief blend(double trimIn, double trimOut, ArcSegment arc, Point3D atIn, Point3D atOut,
                        boolean isCCW) {
        if (filletRadius <= PRECISION) {
            return new EmittedRelief(trimIn, trimOut, List.of(arc));
        }
        Point3D center = arc.getCenter();
        double radius = arc.getRadius();
        // The entry edge runs away from the arc opposite to atIn, so the direction is negated.
        FilletSeam in = computeFillet(arc.start(), new Point3D(-atIn.x(), -atIn.y()), center,
                radius, arc, true, isCCW);
        FilletSeam out = computeFillet(arc.end(), atOut, center, radius, arc, false, isCCW);
        Point3D newStart = in != null ? in.touch() : arc.start();
        Point3D newEnd = out != null ? out.touch() : arc.end();
        // If the trimmed core collapses or its touch points pass each other, both fillets are
        // dropped and the original trims are kept.
        if (DogboneGeometry.magnitude(newEnd.subtract(newStart)) < PRECISION
                || arc.getClosestParameter(newStart) >= arc.getClosestParameter(newEnd)) {
            return new EmittedRelief(trimIn, trimOut, List.of(arc));
        }
        List<PathSegment> body = new ArrayList<>();
        if (in != null) {
            body.add(in.fillet());
        }
        // The remaining core keeps the arc's own orientation.
        body.add(new ArcSegment(newStart, newEnd, center, arc.isClockwise()));
        if (out != null) {
            body.add(out.fillet());
        }
        // Trims grow only on seams that actually received a fillet.
        return new EmittedRelief(trimIn + (in != null ? in.trim() : 0.0),
                trimOut + (out != null ? out.trim() : 0.0), body);
    }

    /**
     * Builds the blend fillet at one seam, or {@code null} when the seam keeps its sharp corner:
     * when the edge and arc are already tangent, or when the seam turns against the loop's
     * winding.
     */
    @Nullable
    private FilletSeam computeFillet(Point3D p, Point3D awayDir, Point3D center, double radius,
                                     ArcSegment arc, boolean atEntry, boolean isCCW) {
        // This is the unit radial from the arc centre to the seam point; the tangent is that
        // radial rotated 90 degrees in the arc's direction.
        Point3D radial = DogboneGeometry.normalize(p.subtract(center));
        // The arc's forward tangent at p.
        Point3D arcForward = arc.isClockwise()
                ? new Point3D(radial.y(), -radial.x())
                : new Point3D(-radial.y(), radial.x());
        // Travel direction arriving at the seam and leaving it.
        Point3D inDir = atEntry ? new Point3D(-awayDir.x(), -awayDir.y()) : arcForward;
        Point3D outDir = atEntry ? arcForward : awayDir;
        double seamTurn = DogboneGeometry.crossProduct2D(inDir, outDir);
        // A looser tolerance than PRECISION is used, so nearly tangent seams also keep their
        // corner.
        if (Math.abs(seamTurn) < 1e-6) {
            // The seam is already tangent: nothing to blend.
            return null;
        }
        // Only seams that turn with the loop's winding are filleted.
        if ((seamTurn > 0) != isCCW) {
            // The seam turns against the loop's winding: keep the sharp corner.
            return null;
        }
        return searchFillet(p, awayDir, center, radius, arc, atEntry, inDir);
    }

    /**
     * Finds the fillet with the smallest trim at one seam. The fillet centre sits
     * {@code filletRadius} off the edge (on either side) and at {@code radius ± filletRadius}
     * from the arc centre; each combination is solved for the trim along the edge, and
     * candidates are validated by {@link #buildFilletCandidate}.
     *
     * @param p         the arc endpoint at this seam
     * @param awayDir   the edge's direction moving away from the arc
     * @param atEntry   whether this is the entry seam
     * @param inDir     the travel direction arriving at the seam
     * @return the seam's blend, or {@code null} meaning a sharp corner
     */
    @Nullable
    private FilletSeam searchFillet(Point3D p, Point3D awayDir, Point3D center, double radius,
                                    ArcSegment arc, boolean atEntry, Point3D inDir) {
        // Both perpendicular sides are tried, since the side of the edge the fillet sits on is not
        // known in advance.
        Point3D perp = new Point3D(-awayDir.y(), awayDir.x());
        Point3D v = p.subtract(center);
        FilletSeam best = null;
        for (int s = -1; s <= 1; s += 2) {
            Point3D normal = new Point3D(perp.x() * s, perp.y() * s);
            // Fillet touching the arc circle from outside, then from inside.
            for (double target : new double[]{radius + filletRadius, radius - filletRadius}) {
                best = betterOf(best, tryRoots(p, awayDir, center, radius, arc, atEntry, inDir,
                        normal, v, target));
            }
        }
        return best;
    }

    @Nullable
    private FilletSeam tryRoots(Point3D p, Point3D awayDir, Point3D center, double radius,
                                ArcSegment arc, boolean atEntry, Point3D inDir, Point3D normal,
                                Point3D v, double target) {
        // An inside target is zero or negative when filletRadius is at least the arc radius.
        if (target <= PRECISION) {
            return null; // fillet too large to touch the arc circle from inside
        }
        // solve t² + 2·t·(w·awayDir) + (|w|² − target²) = 0, w = v + ρ·normal
        Point3D w = new Point3D(v.x() + filletRadius * normal.x(), v.y() + filletRadius * normal.y());
        double we = w.x() * awayDir.x() + w.y() * awayDir.y();
        // This is the quarter discriminant, because the linear coefficient is 2·we.
        double disc = we * we - (w.x() * w.x() + w.y() * w.y() - target * target);
        if (disc < 0) {
            return null; // no fillet centre on this side
        }
        double sqrt = Math.sqrt(disc);
        FilletSeam best = null;
        for (double trim : new double[]{-we - sqrt, -we + sqrt}) {
            // Only positive trims are kept, which move along the edge away from the arc; zero or
            // negative roots would cut into the relief.
            if (trim > PRECISION) {
                best = betterOf(best, buildFilletCandidate(p, awayDir, center, radius, arc, atEntry,
                        normal, trim, inDir));
            }
        }
        return best;
    }

    private static FilletSeam betterOf(@Nullable FilletSeam a, @Nullable FilletSeam b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On equal trims the earlier candidate is kept.
        return b.trim() < a.trim() ? b : a;
    }

    /**
     * Validates one solved trim and builds its fillet arc: the touch point on the relief arc
     * must lie on this seam's half of the arc, and the fillet must leave its edge-side
     * endpoint in the seam's travel direction.
     */
    @Nullable
    private FilletSeam buildFilletCandidate(Point3D p, Point3D awayDir, Point3D center,
                                            double radius, ArcSegment arc, boolean atEntry,
                                            Point3D normal, double trim, Point3D inDir) {
        // pl is the tangent point on the edge and f is the fillet centre.
        Point3D pl = DogboneGeometry.along(p, awayDir, trim);
        Point3D f = DogboneGeometry.along(pl, normal, filletRadius);
        Point3D fc = f.subtract(center);
        double fcLen = DogboneGeometry.magnitude(fc);
        if (fcLen < PRECISION) {
            return null;
        }
        // The touch point on the relief circle lies on the ray from the arc centre through the
        // fillet centre.
        Point3D pa = DogboneGeometry.along(center, new Point3D(fc.x() / fcLen, fc.y() / fcLen), radius);
        double param = arc.getClosestParameter(pa);
        // The endpoints 0 and 1 are excluded, so a touch exactly at the seam point is rejected.
        boolean nearEnd = atEntry ? (param > PRECISION && param < 0.5)
                : (param > 0.5 && param < 0.999999999);
        if (!nearEnd) {
            return null; // touch point not on this seam's half of the arc
        }
        Point3D from = atEntry ? pl : pa;
        Point3D to = atEntry ? pa : pl;
        // The fillet's direction is taken from the sign of the turn from its start radius to its
        // end radius.
        boolean filletCw = DogboneGeometry.crossProduct2D(from.subtract(f), to.subtract(f)) < 0;
        ArcSegment fillet = new ArcSegment(from, to, f, filletCw);
        // The fillet must start out heading along the seam's travel direction.
        if (DogboneGeometry.dot(filletTangent(fillet, from, filletCw), inDir) <= 0) {
            return null;
        }
        return new FilletSeam(trim, fillet, pa);
    }

    /**
     * Forward tangent of a fillet arc at a point on it, for the given direction.
     */
    private static Point3D filletTangent(ArcSegment fillet, Point3D at, boolean clockwise) {
        Point3D r = DogboneGeometry.normalize(at.subtract(fillet.getCenter()));
        return clockwise ? new Point3D(r.y(), -r.x()) : new Point3D(-r.y(), r.x());
    }
}
