package ca.lanrazo.cam.geometry.dogbone;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Corner detection shared by the {@link AbstractDogboneModifier} families: which vertices
 * qualify as relievable internal corners, the user's corner-marker selection, and the
 * per-corner context ({@link CornerInfo}) the relief builders consume.
 *
 * <p>Package-private: driven solely by {@link AbstractDogboneModifier}.</p>
 *
 * @see AbstractDogboneModifier
 */
final class DogboneCorners {

    /**
     * Absolute tolerance in path units, shared by the collinearity test, the length comparisons
     * and the degenerate checks below.
     */
    private static final double PRECISION = 0.000000001;

    /**
     * Corners turning by more than this angle are relieved.
     */
    private static final double MIN_TURN_ANGLE_DEGREES = 30.0;

    /**
     * Cosine threshold derived from {@link #MIN_TURN_ANGLE_DEGREES}: corners are relieved
     * when the dot product of the edge directions is less than this value.
     */
    private static final double MAX_DOT_FOR_DOGBONE = Math.cos(Math.toRadians(MIN_TURN_ANGLE_DEGREES));

    /**
     * The tool diameter, cut side and markers are read once here, so a modifier whose parameters
     * change needs a new instance of this class.
     */
    private final AbstractDogboneModifier modifier;
    private final double diameter;
    private final CutSide cutSide;
    private final List<Point3D> cornerMarkers;

    DogboneCorners(AbstractDogboneModifier modifier) {
        this.modifier = modifier;
        this.diameter = modifier.getDiameter();
        this.cutSide = modifier.getCutSide();
        this.cornerMarkers = modifier.getCornerMarkers();
    }

    /**
     * Everything the per-family geometry needs to know about one corner, computed once.
     *
     * @param corner           the corner vertex (the end of the incoming line)
     * @param inNorm           unit direction into the corner along the incoming edge
     * @param outNorm          unit direction out of the corner along the outgoing edge
     * @param intoMaterial     unit direction into the stock from the corner
     * @param inLen            incoming edge length
     * @param outLen           outgoing edge length
     * @param eligible         the corner's angle makes it relievable with a dogbone
     *                         (internal, sharp enough, non-collinear)
     * @param edgesLongEnough  both edges are at least one tool diameter long
     */
    record CornerInfo(Point3D corner, Point3D inNorm, Point3D outNorm, Point3D intoMaterial,
                      double inLen, double outLen, boolean eligible, boolean edgesLongEnough) {
    }

    /**
     * The context for the corner at vertex index i.
     *
     * @param segments the base path's segments
     * @param i        the corner vertex index
     * @param isCCW    whether the path winds counter-clockwise
     * @return the corner context, or {@code null} when either adjoining edge is not a line
     */
    @Nullable CornerInfo cornerInfo(List<PathSegment> segments, int i, boolean isCCW) {
        int n = segments.size();
        PathSegment inSegment = segments.get(i);
        // The outgoing edge wraps to index 0 after the last segment, so the path is treated as a
        // closed loop.
        PathSegment outSegment = segments.get((i + 1) % n);
        if (!(inSegment instanceof LineSegment) || !(outSegment instanceof LineSegment)) {
            return null;
        }

        Point3D inVec = inSegment.end().subtract(inSegment.start());
        Point3D outVec = outSegment.end().subtract(outSegment.start());
        Point3D atIn = DogboneGeometry.normalize(inVec);
        Point3D atOut = DogboneGeometry.normalize(outVec);

        // Signed turn at the vertex: positive for a left (CCW) turn, negative for a right
        // (CW) turn, zero if collinear.
        double cross = DogboneGeometry.crossProduct2D(atIn, atOut);
        // Cosine of the turn angle (1 = straight, -1 = 180° U-turn, 0 = 90° L-turn).
        double dotp = atIn.x() * atOut.x() + atIn.y() * atOut.y();
        // Lengths come from the raw vectors, because atIn and atOut are already unit length.
        double inLength = DogboneGeometry.magnitude(inVec);
        double outLength = DogboneGeometry.magnitude(outVec);
        // Both edges must be at least one tool diameter long to hold the relief.
        boolean lengthOk = inLength >= diameter && outLength >= diameter;

        // Relief lives on the material interior: concave for OUTSIDE cuts, convex for INSIDE.
        boolean materialInside = cutSide == CutSide.OUTSIDE;
        // For a CCW loop a right turn (negative cross) bends toward the outside, which is the
        // concave case; a CW loop flips the sign.
        boolean concaveVertex = isCCW ? (cross < 0) : (cross > 0);
        // With an INSIDE cut the material lies outside the loop, so the convex vertices are the
        // internal corners.
        boolean isInternalCorner = materialInside ? concaveVertex : !concaveVertex;

        // Only relieve internal corners that turn more sharply than the threshold.
        boolean isSharpEnough = dotp < MAX_DOT_FOR_DOGBONE;

        // The cross-product guard keeps out near-collinear and near-reversed edges, where atIn and
        // atOut give no stable direction into the material.
        boolean eligible = isInternalCorner && isSharpEnough && Math.abs(cross) > PRECISION;

        // The corner reported is the end of the incoming segment; the start of the outgoing one is
        // assumed to coincide with it.
        return new CornerInfo(inSegment.end(), atIn, atOut, modifier.directionIntoMaterial(atIn, atOut, isCCW),
                inLength, outLength, eligible, lengthOk);
    }

    /**
     * Resolves the user's corner selection to vertex indices (nearest vertex for each marker),
     * or {@code null} meaning "all qualifying corners" when no markers are set.
     */
    @Nullable Set<Integer> selectedCorners(List<PathSegment> segments) {
        // An empty marker list means every eligible corner is relieved, which is why the result is
        // null rather than an empty set.
        if (cornerMarkers.isEmpty()) {
            return null;
        }
        int n = segments.size();
        Set<Integer> selected = new HashSet<>();
        for (Point3D marker : cornerMarkers) {
            // Vertex i is the end of segment i, matching the corner index that cornerInfo uses.
            int best = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                Point3D vertex = segments.get(i).end();
                double dx = marker.x() - vertex.x();
                double dy = marker.y() - vertex.y();
                double distSq = dx * dx + dy * dy;
                // The strict less-than lets the lowest index win a tie between equidistant
                // vertices.
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    best = i;
                }
            }
            if (best >= 0) {
                // Two markers that snap to the same vertex add it only once, so duplicates are not
                // double counted.
                selected.add(best);
            }
        }
        return selected;
    }

    /**
     * Counts the selected eligible corners of the base path whose edge-length check matches
     * the given state. Built on {@link #cornerInfo} so the count uses the same decision.
     *
     * @param edgesLongEnough {@code true} counts corners whose edges are long enough for the
     *                        relief, {@code false} those whose edges are too short
     */
    int countCorners(boolean edgesLongEnough) {
        List<PathSegment> segments = modifier.getBase().getSegments();
        // Fewer than three segments cannot form a closed corner loop, so no corners are counted.
        if (segments == null || segments.size() < 3) {
            return 0;
        }
        // A positive signed area is taken to mean CCW winding; this must match the test used when
        // the reliefs are emitted.
        boolean isCCW = modifier.calculateSignedArea(segments) > 0;
        Set<Integer> selected = selectedCorners(segments);
        int count = 0;
        for (int i = 0; i < segments.size(); i++) {
            if (selected != null && !selected.contains(i)) {
                continue;
            }
            CornerInfo info = cornerInfo(segments, i, isCCW);
            if (info != null && info.eligible()
                    && info.edgesLongEnough() == edgesLongEnough) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts line edges whose two neighbouring reliefs together trim away the whole edge
     * (or more), i.e. adjacent reliefs that meet or pass each other along their shared edge.
     */
    int overlappingNotchCount() {
        List<PathSegment> segments = modifier.getBase().getSegments();
        if (segments == null || segments.size() < 3) {
            return 0;
        }
        boolean isCCW = modifier.calculateSignedArea(segments) > 0;
        double radius = diameter / 2.0;
        int n = segments.size();
        Set<Integer> selected = selectedCorners(segments);
        // Entries stay 0.0 for corners that get no relief, so an edge with only one relieved end
        // is judged by that end alone.
        double[] trimIn = new double[n];
        double[] trimOut = new double[n];
        for (int i = 0; i < n; i++) {
            if (selected != null && !selected.contains(i)) {
                continue;
            }
            CornerInfo info = cornerInfo(segments, i, isCCW);
            // Only corners that would actually receive a relief contribute trims, the same filter
            // as countCorners(true).
            if (info != null && info.eligible() && info.edgesLongEnough()) {
                AbstractDogboneModifier.Relief raw = modifier.buildRelief(info.corner(), info.inNorm(),
                        info.outNorm(), info.intoMaterial(), info.inLen(), info.outLen(), radius);
                trimIn[i] = raw.trimIn();
                trimOut[i] = raw.trimOut();
            }
        }
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (!(segments.get(i) instanceof LineSegment)) {
                continue;
            }
            // The edge at index i runs from corner prev to corner i, so it loses trimOut of prev
            // at its start and trimIn of i at its end.
            int prev = (i - 1 + n) % n;
            // The tolerance also counts reliefs that just meet: on a 10-unit edge, trims of 5 and
            // 5 are counted as overlapping.
            if (trimOut[prev] + trimIn[i] > segments.get(i).getLength() - PRECISION) {
                count++;
            }
        }
        return count;
    }
}
