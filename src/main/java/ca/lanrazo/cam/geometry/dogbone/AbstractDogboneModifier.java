package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Abstract base class for dog-bone modifiers using the template method pattern.
 *
 * <p>Dog-bone features add reliefs at sharp corners to allow tools with circular cutters
 * to reach into corners. The common notch geometry is implemented in one template, while
 * subclasses provide the relief shape.
 */
public abstract class AbstractDogboneModifier extends PathModifier {

    /** Tolerance for geometric comparisons in mm. */
    private static final double PRECISION = 1e-9;

    /** Default fillet start ratio, as a fraction of the tool diameter. */
    public static final double DEFAULT_FILLET_RATIO = 0.125;

    /**
     * Diameter of the tool in mm (always positive).
     */
    protected final double diameter;

    /**
     * Side of path to cut material (always non-null).
     */
    protected final CutSide cutSide;

    /**
     * Detected corner points (immutable, never null).
     */
    private List<Point3D> cornerMarkers = List.of();

    /** Where each relief arc begins on its edge, as a fraction of the tool diameter. */
    private double filletRatio = DEFAULT_FILLET_RATIO;

    /**
     * Creates a dog-bone modifier for a path using inside-cut.
     *
     * @param base base path to wrap (must not be null, must be closed)
     * @param diameter tool diameter in mm (must be positive)
     */
    protected AbstractDogboneModifier(Path base, double diameter) {
        this(base, diameter, CutSide.INSIDE);
    }

    /**
     * Creates a dog-bone modifier for a path with explicit cut side.
     *
     * @param base base path to wrap (must not be null, must be closed)
     * @param diameter tool diameter in mm (must be positive)
     * @param cutSide side of path to cut material (must not be null)
     *
     * @throws IllegalArgumentException if any constraint is violated
     */
    protected AbstractDogboneModifier(Path base, double diameter, CutSide cutSide) {
        super(base);
        // This check runs after super(base), so base.isClosed() below would throw on a null base
        // before the null-cut-side check is reached.
        if (diameter <= 0) {
            throw new IllegalArgumentException("Diameter must be positive");
        }
        // Dog-bone notches are generated as the inside or outside relief around a
        // closed cutter contour. Open paths never have a volumetric cut side.
        if (!base.isClosed()) {
            throw new IllegalArgumentException("Dogbone modifier requires a closed path");
        }
        if (cutSide == null) {
            throw new IllegalArgumentException("Cut side must not be null");
        }
        this.diameter = diameter;
        this.cutSide = cutSide;
    }

    /**
     * Gets the tool diameter.
     *
     * @return diameter in mm
     */
    public double getDiameter() {
        return diameter;
    }

    /**
     * Where each fillet's relief arc begins on its edge, as a fraction of the tool diameter.
     *
     * @return the fraction of the tool diameter at which the relief arc begins
     */
    public double getFilletRatio() {
        return filletRatio;
    }

    /**
     * Sets {@link #getFilletRatio()}, invalidating the cached modified paths so the next read
     * rebuilds against the new ratio.
     *
     * @param filletRatio fraction of the tool diameter at which the relief arc begins, in [0, 0.5)
     */
    public void setFilletRatio(double filletRatio) {
        // The ratio must stay below 0.5 and setFilletRatio validates it, but the field starts at
        // DEFAULT_FILLET_RATIO without going through this check.
        if (filletRatio < 0 || filletRatio >= 0.5) {
            throw new IllegalArgumentException("Fillet ratio must be in [0, 0.5), got " + filletRatio);
        }
        this.filletRatio = filletRatio;
        invalidateCache();
    }

    /**
     * Gets the cut side.
     *
     * @return cut side
     */
    public CutSide getCutSide() {
        return cutSide;
    }

    /**
     * Gets the detected corner markers (immutable snapshot, never null).
     *
     * @return detected corners or empty list
     */
    public List<Point3D> getCornerMarkers() {
        return cornerMarkers;
    }

    /**
     * Sets the detected corner markers (snapshot copy, null defaults to empty list).
     *
     * @param markers corner markers to set, or null to clear
     */
    public void setCornerMarkers(@Nullable List<Point3D> markers) {
        // The list is copied, so later changes to the caller's list do not affect the stored
        // markers.
        cornerMarkers = markers == null ? List.of() : List.copyOf(markers);
        invalidateCache();
    }

    /**
     * How many corners of the current base path are relieved. Delegates to
     * {@link DogboneCorners#countCorners(boolean)}.
     *
     * @return number of relieved corners
     */
    public int relievedCornerCount() {
        return new DogboneCorners(this).countCorners(true);
    }

    /**
     * Corners of the current base path dropped because their edges are too short.
     * Delegates to {@link DogboneCorners#countCorners(boolean)}.
     *
     * @return number of dropped corners
     */
    public int shortEdgeDroppedCornerCount() {
        return new DogboneCorners(this).countCorners(false);
    }

    /**
     * How many relieved notches overlap. Delegates to
     * {@link DogboneCorners#overlappingNotchCount()}.
     *
     * @return number of overlapping notches
     */
    public int overlappingNotchCount() {
        return new DogboneCorners(this).overlappingNotchCount();
    }

    /**
     * Computes the modified segments by adding reliefs at each eligible corner of the contour.
     * Paths with fewer than three segments are returned unchanged.
     *
     * @return modified path segments (never null)
     */
    @Override
    protected List<PathSegment> computeModifiedSegments() {
        List<PathSegment> baseSegments = base.getSegments();
        // Fewer than three segments cannot form a corner worth relieving, so a copy is returned
        // unchanged and callers never share the base's list.
        if (baseSegments == null || baseSegments.size() < 3) {
            return baseSegments == null ? new ArrayList<>() : new ArrayList<>(baseSegments);
        }
        // Winding comes from the endpoint-only shoelace sum, so arc bulges are ignored, and a
        // zero-area contour is treated as CW.
        boolean isCCW = calculateSignedArea(baseSegments) > 0;
        DogboneCorners corners = new DogboneCorners(this);
        DogboneFillet fillet = new DogboneFillet(filletRatio, diameter);
        DogboneFillet.EmittedRelief[] relief = buildReliefs(baseSegments, isCCW, corners, fillet);
        return emitContour(baseSegments, relief);
    }

    /**
     * Computes each relieved corner's emitted relief, indexed by corner -- {@code null} where that
     * corner gets none.
     */
    private DogboneFillet.EmittedRelief[] buildReliefs(List<PathSegment> baseSegments, boolean isCCW,
                                                       DogboneCorners corners, DogboneFillet fillet) {
        int n = baseSegments.size();
        double radius = diameter / 2.0;
        // A null selection means every corner is a candidate; a non-null set limits relief to the
        // indices it holds.
        Set<Integer> selected = corners.selectedCorners(baseSegments);
        DogboneFillet.EmittedRelief[] relief = new DogboneFillet.EmittedRelief[n];
        for (int i = 0; i < n; i++) {
            // Relief index i refers to the corner at the end of segment i, which emitContour
            // relies on.
            if (selected != null && !selected.contains(i)) {
                continue;
            }
            DogboneCorners.CornerInfo info = corners.cornerInfo(baseSegments, i, isCCW);
            if (info == null || !info.eligible() || !info.edgesLongEnough()) {
                continue;
            }
            Relief raw = buildRelief(info.corner(), info.inNorm(), info.outNorm(),
                    info.intoMaterial(), info.inLen(), info.outLen(), radius);
            // The blend may change the raw trims, and emitContour uses the blended trims.
            relief[i] = fillet.blend(raw.trimIn(), raw.trimOut(), raw.arc(),
                    info.inNorm(), info.outNorm(), isCCW);
        }
        return relief;
    }

    /**
     * Emits the final contour: each original edge shortened by its neighbouring corners' trims,
     * followed by the relief body of the corner it ends at.
     */
    private List<PathSegment> emitContour(List<PathSegment> baseSegments, DogboneFillet.EmittedRelief[] relief) {
        int n = baseSegments.size();
        List<PathSegment> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Segment i starts at the corner that ends segment i-1, so the trimOut of the previous
            // corner shortens this segment's start. Index 0 wraps to n-1.
            int prev = (i - 1 + n) % n;
            double startTrim = relief[prev] != null ? relief[prev].trimOut() : 0.0;
            double endTrim = relief[i] != null ? relief[i].trimIn() : 0.0;
            emitEdge(baseSegments.get(i), startTrim, endTrim, result);
            if (relief[i] != null) {
                result.addAll(relief[i].body());
            }
        }
        return result;
    }

    /** Emits one edge; a trimmed line is shortened and dropped when nothing of it remains. */
    private static void emitEdge(PathSegment seg, double startTrim, double endTrim,
                                 List<PathSegment> result) {
        // Arcs, and other non-line segments, are never trimmed, even when a neighbouring relief
        // asks for a trim.
        if (!(seg instanceof LineSegment) || (startTrim <= 0 && endTrim <= 0)) {
            result.add(seg);
            return;
        }
        Point3D u = DogboneGeometry.normalize(seg.end().subtract(seg.start()));
        Point3D start = DogboneGeometry.along(seg.start(), u, startTrim);
        Point3D end = DogboneGeometry.along(seg.end(), u, -endTrim);
        // Trims that meet or overlap leave nothing of the line, so it is dropped and the reliefs
        // on each side join directly.
        if (DogboneGeometry.dot(end.subtract(start), u) > PRECISION) {
            result.add(new LineSegment(start, end));
        }
    }

    /**
     * Direction from a corner into the material: a perpendicular of the bisector of the incoming
     * and outgoing travel directions, on the side chosen by winding and cut side.
     */
    protected Point3D directionIntoMaterial(Point3D inNorm, Point3D outNorm, boolean isCCW) {
        Point3D bisector = normalize(inNorm.add(outNorm));
        // CCW with an OUTSIDE cut, or CW with an INSIDE cut, takes the left perp of the
        // bisector; the other two cases take the right perp. Left perp of b is (-b.y, b.x);
        // its right perp is (b.y, -b.x).
        boolean leftOfTravel = isCCW == (cutSide == CutSide.OUTSIDE);
        return leftOfTravel ? new Point3D(-bisector.y(), bisector.x())
                : new Point3D(bisector.y(), -bisector.x());
    }

    /**
     * Builds the relief for one corner.
     *
     * <p>{@code inNorm}/{@code outNorm} point along the incoming/outgoing travel; {@code
     * intoMaterial} points from the corner into the material; {@code radius} is the tool
     * radius. Returns the trims shortening each edge ({@code trimIn}, {@code trimOut} mm,
     * measured from the corner along that edge) and the relief {@link ArcSegment}.
     */
    protected abstract Relief buildRelief(Point3D corner, Point3D inNorm, Point3D outNorm,
                                          Point3D intoMaterial, double inLen, double outLen,
                                          double radius);

    /**
     * A corner's relief: the trims shortening each edge ({@code trimIn}, {@code trimOut},
     * measured from the corner along that edge) and the relief arc.
     */
    protected record Relief(double trimIn, double trimOut, ArcSegment arc) {}

    /** Perpendicular to an edge, taken on the side pointing into the material. */
    protected Point3D perpendicularIntoMaterial(Point3D edgeDir, Point3D intoMaterial) {
        Point3D perp = new Point3D(-edgeDir.y(), edgeDir.x());
        double dot = perp.x() * intoMaterial.x() + perp.y() * intoMaterial.y();
        // Of the two perpendiculars, the one with a non-negative dot product with intoMaterial is
        // chosen, so an exactly orthogonal case takes the left one.
        return dot >= 0 ? perp : new Point3D(edgeDir.y(), -edgeDir.x());
    }

    /**
     * Axis-aware relief: the relief arc is centered one radius from the corner along whichever
     * edge is more perpendicular to {@code axis}, and bulges one radius along {@code axis}. That
     * edge is trimmed by a full diameter; the other is not trimmed.
     *
     * @param corner reflex corner
     * @param inNorm unit direction of the incoming edge
     * @param outNorm unit direction of the outgoing edge
     * @param axis unit vector going INTO the material
     * @param radius tool radius (arc radius and reach)
     * @return the trims and arc
     */
    protected Relief axisRelief(Point3D corner, Point3D inNorm, Point3D outNorm,
                                Point3D axis, double radius) {
        double outPerp = Math.abs(crossProduct2D(outNorm, axis));
        double inPerp = Math.abs(crossProduct2D(inNorm, axis));
        // On a tie, the relief goes on the outgoing edge.
        if (outPerp >= inPerp) {
            // The relief sits on the outgoing edge, running from the corner to one diameter along it.
            Point3D center = DogboneGeometry.along(corner, outNorm, radius);
            Point3D exit = DogboneGeometry.along(corner, outNorm, 2.0 * radius);
            // The outgoing edge loses a full diameter (2r) from the corner, while the incoming
            // edge is untouched.
            return new Relief(0.0, 2.0 * radius,
                    arcThrough(center, corner, exit, DogboneGeometry.along(center, axis, radius)));
        }
        Point3D center = DogboneGeometry.along(corner, inNorm, -radius);
        Point3D entry = DogboneGeometry.along(corner, inNorm, -2.0 * radius);
        return new Relief(2.0 * radius, 0.0,
                arcThrough(center, entry, corner, DogboneGeometry.along(center, axis, radius)));
    }

    /**
     * Relief centered one radius from the corner along the negated {@code diagonal}, passing
     * through the corner. Each edge is trimmed by twice the radius times the projection of its
     * direction onto {@code diagonal}.
     *
     * @param corner   reflex corner
     * @param inNorm   unit direction of the incoming edge
     * @param outNorm  unit direction of the outgoing edge
     * @param diagonal unit vector from the corner into the material side
     * @param radius   tool radius
     * @return the trims and arc
     */
    protected Relief diagonalRelief(Point3D corner, Point3D inNorm, Point3D outNorm,
                                    Point3D diagonal, double radius) {
        Point3D center = DogboneGeometry.along(corner, diagonal, -radius);
        // The trims are signed projections scaled by -2r. If inNorm·diagonal = -0.7 with r = 3,
        // trimIn is 4.2 mm back along the incoming edge.
        double trimIn = -2.0 * radius * DogboneGeometry.dot(inNorm, diagonal);
        double trimOut = -2.0 * radius * DogboneGeometry.dot(outNorm, diagonal);
        Point3D entry = DogboneGeometry.along(corner, inNorm, trimIn);
        Point3D exit = DogboneGeometry.along(corner, outNorm, trimOut);
        // The magnitudes are stored because emitEdge measures trims inward from the corner.
        return new Relief(Math.abs(trimIn), Math.abs(trimOut),
                arcThrough(center, entry, exit, corner));
    }

    /**
     * Returns the shoelace area of the segmented contour: positive when the path
     * winds CCW, negative when it winds CW (for non-degenerate, non-self-crossing input).
     *
     * @param segments path segments to measure
     * @return signed area
     */
    protected double calculateSignedArea(List<PathSegment> segments) {
        double area = 0.0;
        for (PathSegment segment : segments) {
            double x1 = segment.start().x();
            double y1 = segment.start().y();
            double x2 = segment.end().x();
            double y2 = segment.end().y();
            // Only segment endpoints enter the sum, so an arc counts as its chord.
            area += x1 * y2 - x2 * y1;
        }
        return area / 2.0;
    }

    /**
     * Computes the 2D scalar cross product of two vectors.
     *
     * @param a first vector
     * @param b second vector
     * @return cross product
     */
    protected double crossProduct2D(Point3D a, Point3D b) {
        return DogboneGeometry.crossProduct2D(a, b);
    }

    /**
     * Normalizes a vector to unit length.
     *
     * @param p vector to normalize
     * @return normalized vector
     */
    protected Point3D normalize(Point3D p) {
        return DogboneGeometry.normalize(p);
    }

    protected ArcSegment arcThrough(Point3D center, Point3D entry,
                                    Point3D exit, Point3D apex) {
        return DogboneGeometry.arcThrough(center, entry, exit, apex);
    }

}
