package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.Segment;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate parallel hatching lines for raster pocket clearing.
 *
 * <p>Creates line segments parallel to machining direction, spaced by stepover.
 * Lines are generated in world coordinates and clipped to pocket boundaries.
 *
 * <h2>Algorithm</h2>
 * <pre>
 * 1. Calculate bounding box and direction vectors from angle
 * 2. Create scan lines with perpendicular spacing = stepover
 * 3. Clip each scan line to shape boundary
 * 4. Return clipped segments ready for toolpath generation
 * </pre>
 *
 * <h2>Coordinate Convention</h2>
 * <ul>
 *   <li>0° = horizontal (lines go left-right, spaced vertically)</li>
 *   <li>90° = vertical (lines go bottom-top, spaced horizontally)</li>
 *   <li>-45° = diagonal (45° from horizontal)</li>
 * </ul>
 */
public final class LineGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(LineGenerator.class);

    /** Tolerance for bounds checking (mm). Accounts for floating-point rounding in polygon conversion. */
    private static final double BBOX_TOLERANCE_MM = 0.001;

    private LineGenerator() {
        // utility class
    }

    /**
     * Result of line generation.
     *
     * @param segments List of line segments (clipped to shape, in world coordinates)
     * @param directionX X component of direction vector
     * @param directionY Y component of direction vector
     */
    public record GeneratedLines(
        List<LineSegment> segments,
        double directionX,
        double directionY
    ) {}

    /**
     * Generate parallel lines within a shape boundary.
     *
     * <p>Backed by {@link PolygonSet#clipSegments(List, FillRule, ExecutionStrategy)}
     * using the non-zero fill rule; the whole shape is clipped in one batched call
     * (serial here; pass a strategy to the overload to parallelize).
     *
     * @param shape the pocket shape containing boundary and inner holes
     * @param stepover spacing between lines (mm)
     * @param angleDegrees line angle in degrees (0=horizontal, 90=vertical)
     * @return generated lines with direction vector
     */
    public static GeneratedLines generateLines(PolygonSet shape, double stepover, double angleDegrees) {
        return generateLines(shape, stepover, angleDegrees, ExecutionStrategy.serial());
    }

    /**
     * Generate parallel lines within a shape boundary with an explicit
     * {@link ExecutionStrategy}. The shape is clipped in a single batched
     * {@link PolygonSet#clipSegments} call.
     *
     * @param shape the pocket shape containing boundary and inner holes
     * @param stepover spacing between lines (mm)
     * @param angleDegrees line angle in degrees (0=horizontal, 90=vertical)
     * @param strategy execution strategy for the batched clip (serial or parallel)
     * @return generated lines with direction vector
     */
    public static GeneratedLines generateLines(PolygonSet shape, double stepover, double angleDegrees,
            ExecutionStrategy strategy) {

        // A null or empty shape yields no lines with the default 0° direction (1, 0), so callers
        // can still read a unit direction vector.
        if (shape == null || shape.isEmpty()) {
            return new GeneratedLines(List.of(), 1, 0);
        }

        // Calculate direction vectors
        double angleRad = Math.toRadians(angleDegrees);
        double dirX = Math.cos(angleRad);
        double dirY = Math.sin(angleRad);

        // Perpendicular direction for spacing lines
        double perpX = -Math.sin(angleRad);
        double perpY = Math.cos(angleRad);

        // Get bounding box of shape
        BoundingBox bbox = calculateBoundingBox(shape);
        // A non-empty set with no polygons gives no bbox; the returned direction still matches the
        // requested angle.
        if (bbox == null) {
            return new GeneratedLines(List.of(), dirX, dirY);
        }

        // Corner projections bound the perpendicular span because the shape lies inside the bbox,
        // so scan lines from min to max cover every part of it.
        double[] range = projectionRange(bbox, perpX, perpY);

        // Build the unclipped hatch runs (spaced along perp, long enough to span the shape).
        List<Segment> unclippedSegments = buildScanLines(
            bbox, range[0], range[1], stepover, perpX, perpY, dirX, dirY
        );

        // One batched clip for the whole shape.
        List<List<Segment>> clippedPerLine = shape.clipSegments(unclippedSegments, FillRule.NON_ZERO, strategy);

        // Each clipped run's endpoints are checked against the bbox before they are returned.
        return new GeneratedLines(toLineSegments(clippedPerLine, bbox), dirX, dirY);
    }

    /**
     * Projects the bounding-box corners onto the perpendicular direction and returns
     * [min, max] of those projections — the span that scan lines must cover.
     */
    private static double[] projectionRange(BoundingBox bbox, double perpX, double perpY) {
        double p1 = projectPoint(bbox.minX, bbox.minY, perpX, perpY);
        double p2 = projectPoint(bbox.maxX, bbox.minY, perpX, perpY);
        double p3 = projectPoint(bbox.minX, bbox.maxY, perpX, perpY);
        double p4 = projectPoint(bbox.maxX, bbox.maxY, perpX, perpY);
        double min = Math.min(Math.min(p1, p2), Math.min(p3, p4));
        double max = Math.max(Math.max(p1, p2), Math.max(p3, p4));
        return new double[]{min, max};
    }

    /**
     * Builds the unclipped hatch runs: one long segment per scan line, stepped
     * perpendicular by {@code stepover} from the bbox center. Extent is long enough
     * to span the bbox at any angle.
     */
    private static List<Segment> buildScanLines(BoundingBox bbox, double minProj, double maxProj, double stepover,
            double perpX, double perpY, double dirX, double dirY) {
        // The diagonal() value is twice the larger bbox side, which exceeds the half-diagonal.
        // Each line therefore reaches past the bbox at any angle before it is clipped.
        double extent = bbox.diagonal();
        Point3D bboxCenter = bbox.center();
        double centerProj = projectPoint(bboxCenter.x(), bboxCenter.y(), perpX, perpY);

        List<Segment> unclippedSegments = new ArrayList<>();
        int maxIterations = 10000;
        int iteration = 0;
        // The loop stops after 10000 lines, so a tiny stepover can leave part of the shape without
        // hatching. With a stepover of zero or less, dist never advances and only the iteration
        // cap ends the loop.
        for (double dist = minProj; dist <= maxProj && iteration < maxIterations; dist += stepover, iteration++) {
            // The offset is taken relative to the center's projection, so lines are placed as the
            // center plus perp times offset. For example, with the center projecting to 5 and dist
            // 7, the line sits 2 mm along perp from the center.
            double offset = dist - centerProj;
            double cx = bboxCenter.x() + perpX * offset;
            double cy = bboxCenter.y() + perpY * offset;
            unclippedSegments.add(new Segment(
                new Point(cx - dirX * extent, cy - dirY * extent),
                new Point(cx + dirX * extent, cy + dirY * extent)
            ));
        }
        return unclippedSegments;
    }

    /**
     * Wraps each clipped hatch run {@code Segment} into a {@code LineSegment}, dropping
     * any run whose endpoint escapes the shape bbox.
     */
    private static List<LineSegment> toLineSegments(List<List<Segment>> clippedPerLine, BoundingBox bbox) {
        List<LineSegment> allSegments = new ArrayList<>();
        int dropped = 0;
        LineSegment firstDropped = null;
        for (List<Segment> lineClipped : clippedPerLine) {
            for (Segment seg : lineClipped) {
                Point3D start = PolygonConverter.toLibcamPoint(seg.start());
                Point3D end = PolygonConverter.toLibcamPoint(seg.end());
                LineSegment line = new LineSegment(start, end);
                // A run is kept only if both endpoints lie within the bbox plus BBOX_TOLERANCE_MM.
                // Clipper output outside the shape's extent is dropped instead of being machined.
                if (withinBounds(start, bbox) && withinBounds(end, bbox)) {
                    allSegments.add(line);
                } else {
                    dropped++;
                    if (firstDropped == null) firstDropped = line;
                }
            }
        }
        // Only a count and the first dropped run are logged, so one warning is emitted per call
        // however many runs are lost.
        if (dropped > 0) {
            LOG.warn("Dropped {} clipped hatch run(s) escaping shape bounds x[{}, {}] y[{}, {}] "
                + "(lib-polygon#5); first: ({}, {})->({}, {})",
                dropped, bbox.minX, bbox.maxX, bbox.minY, bbox.maxY,
                firstDropped.start().x(), firstDropped.start().y(),
                firstDropped.end().x(), firstDropped.end().y());
        }
        return allSegments;
    }

    /**
     * Project a point onto a direction vector.
     *
     * @param x point X
     * @param y point Y
     * @param dirX direction X
     * @param dirY direction Y
     * @return scalar projection
     */
    private static double projectPoint(double x, double y, double dirX, double dirY) {
        return x * dirX + y * dirY;
    }

    /**
     * Check if a point is within the bounding box.
     */
    private static boolean withinBounds(Point3D p, BoundingBox bbox) {
        return p.x() >= bbox.minX - BBOX_TOLERANCE_MM &&
               p.x() <= bbox.maxX + BBOX_TOLERANCE_MM &&
               p.y() >= bbox.minY - BBOX_TOLERANCE_MM &&
               p.y() <= bbox.maxY + BBOX_TOLERANCE_MM;
    }

    /**
     * Simple bounding box record.
     */
    private record BoundingBox(double minX, double minY, double maxX, double maxY) {
        double diagonal() {
            double dx = maxX - minX;
            double dy = maxY - minY;
            // The doubling is the margin that lets rotated scan lines span the box. A degenerate
            // box with both sides zero gives an extent of 0.
            return 2 * Math.max(dx, dy); // Extra margin for rotated lines
        }

        Point3D center() {
            return new Point3D((minX + maxX) / 2, (minY + maxY) / 2, 0);
        }
    }

    /**
     * Calculate bounding box of a shape. Returns {@code null} when the shape carries no
     * polygons.
     */
    @Nullable
    private static BoundingBox calculateBoundingBox(PolygonSet shape) {
        // Boxed Double values start as null, which marks "no polygon seen yet" without relying on
        // sentinel infinities.
        Double minX = null;
        Double minY = null;
        Double maxX = null;
        Double maxY = null;

        for (Polygon polygon : shape.polygons()) {
            ca.lanrazo.polygon.BoundingBox pb = polygon.bounds();
            if (minX == null || pb.minX() < minX) minX = pb.minX();
            if (minY == null || pb.minY() < minY) minY = pb.minY();
            if (maxX == null || pb.maxX() > maxX) maxX = pb.maxX();
            if (maxY == null || pb.maxY() > maxY) maxY = pb.maxY();
        }

        if (minX == null) {
            return null;
        }

        return new BoundingBox(minX, minY, maxX, maxY);
    }

    /**
     * Clip a line to the shape boundary via {@link PolygonSet#clipSegment}. The line is
     * centered on the bounding box center and extended past the bounds so the clip
     * exposes all in-shape runs.
     *
     * @param dist distance from origin along perpendicular direction
     * @param perpX perpendicular X component
     * @param perpY perpendicular Y component
     * @param dirX direction X component
     * @param dirY direction Y component
     * @param extent half-length of line to extend
     * @param validRegion the region to clip against
     * @param bboxCenter center of the bounding box
     * @return list of clipped line segments (may be multiple for non-convex shapes)
     */
    private static List<LineSegment> clipLineToShape(
            double dist, double perpX, double perpY, double dirX, double dirY,
            double extent, PolygonSet validRegion, Point3D bboxCenter) {

        // Create line centered on bbox center at current perpendicular distance
        // First compute center of bbox projected onto perpendicular direction
        double centerProj = projectPoint(bboxCenter.x(), bboxCenter.y(), perpX, perpY);
        double offset = dist - centerProj;

        // Line center point at current offset from bbox center
        double cx = bboxCenter.x() + perpX * offset;
        double cy = bboxCenter.y() + perpY * offset;

        // Line endpoints extend "extent" in both directions along the line
        double lineX1 = cx - dirX * extent;
        double lineY1 = cy - dirY * extent;
        double lineX2 = cx + dirX * extent;
        double lineY2 = cy + dirY * extent;

        Point segStart = new Point(lineX1, lineY1);
        Point segEnd = new Point(lineX2, lineY2);

        List<Segment> clipped = validRegion.clipSegment(segStart, segEnd, FillRule.NON_ZERO);
        List<LineSegment> result = new ArrayList<>(clipped.size());
        for (Segment seg : clipped) {
            Point3D start = PolygonConverter.toLibcamPoint(seg.start());
            Point3D end = PolygonConverter.toLibcamPoint(seg.end());
            result.add(new LineSegment(start, end));
        }
        return result;
    }

    /**
     * Reorder line segments for tool motion: sort by the perpendicular position of
     * each segment's midpoint.
     *
     * @param segments input segments
     * @param dirX direction X (main scan direction)
     * @param dirY direction Y (main scan direction)
     * @return reordered segments
     */
    public static List<LineSegment> orderSegmentsForMachining(
            List<LineSegment> segments, double dirX, double dirY) {

        // An empty input is returned as the same list instance, not as a copy.
        if (segments.isEmpty()) {
            return segments;
        }

        // Perpendicular direction
        double perpX = -dirY;
        double perpY = dirX;

        // Sort by perpendicular position (left to right in perpendicular direction)
        List<LineSegment> sorted = new ArrayList<>(segments);
        // Segments are sorted by the projection of their midpoint onto the perpendicular. Runs on
        // the same scan line compare equal and keep their input order, because List.sort is
        // stable.
        sorted.sort((a, b) -> {
            double aProj = projectPoint(
                (a.start().x() + a.end().x()) / 2,
                (a.start().y() + a.end().y()) / 2,
                perpX, perpY
            );
            double bProj = projectPoint(
                (b.start().x() + b.end().x()) / 2,
                (b.start().y() + b.end().y()) / 2,
                perpX, perpY
            );
            return Double.compare(aProj, bProj);
        });

        return sorted;
    }

    /**
     * Create a reversed version of a segment.
     *
     * @param segment input segment
     * @return segment with start and end swapped
     */
    public static LineSegment reverse(LineSegment segment) {
        return new LineSegment(segment.end(), segment.start());
    }
}
