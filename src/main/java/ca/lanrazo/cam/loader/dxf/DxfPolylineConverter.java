package ca.lanrazo.cam.loader.dxf;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Converts LWPOLYLINE and legacy POLYLINE DXF entities into {@link LineSegment} and
 * {@link ArcSegment} path segments, handling both straight edges (bulge = 0) and
 * curved edges (bulge ≠ 0).
 *
 * <p>LWPOLYLINE entities encode curved edges via bulge values in group code 42; these
 * are converted to {@link ArcSegment}s via {@link Arc#fromBulge(Point, Point, double)}.
 * Legacy POLYLINE entities store geometry in child VERTEX entities.
 */
final class DxfPolylineConverter {

    /**
     * Endpoint gap, in mm after scaling, below which an unflagged polyline is still treated as
     * closed; 0.05 mm counts as closed, 0.1 mm does not.
     */
    private static final double CONNECTION_TOLERANCE = 0.1;

    private final DxfScaler scaler;

    DxfPolylineConverter(DxfScaler scaler) {
        this.scaler = scaler;
    }

    /**
     * Processes a LWPOLYLINE entity into a single path.
     *
     * <p>LWPOLYLINE uses inline vertex data (group codes 10/20/42 repeated per vertex)
     * and a closed-flag bit in group code 70. Each vertex may carry a bulge value in code 42
     * that encodes curvature of the edge toward the next vertex. Bulges of ~0 produce
     * {@link LineSegment}s; non-zero bulges produce {@link ArcSegment}s via
     * {@link #bulgeToArcSegment(double, double, double, double, double)}.
     *
     * @param entity the LWPOLYLINE {@link DXFParser.DXFEntity} to process.
     * @param paths the accumulator list to which the resulting path is appended.
     */
    void processLWPolyline(DXFParser.DXFEntity entity, List<Path> paths) {
        List<double[]> vertices = parseLwVertices(entity);
        // Fewer than two vertices cannot form a segment, so the entity adds no path.
        if (vertices.size() < 2) {
            return;
        }

        // A polyline whose last vertex repeats the first is marked closed too, so the closing
        // segment from last to first has zero length.
        boolean closed = (entity.getInt(70, 0) & 1) != 0 || isGeometricallyClosed(vertices);
        paths.add(new BasePath(null, buildBulgeSegments(vertices, closed), closed));
    }

    /**
     * Collects vertex data from a LWPOLYLINE entity by pairing repeated group codes
     * 10 (x), 20 (y), and optionally 42 (bulge) into {@code [x, y, bulge]} triplets.
     *
     * <p>A vertex is committed when the next group-10 code is seen (or at end of list).
     * The bulge for the <em>previous</em> vertex is therefore available at commit time.
     *
     * @param entity the LWPOLYLINE entity.
     * @return a list of {@code [x, y, bulgeToNext]} arrays, one per vertex.
     */
    private List<double[]> parseLwVertices(DXFParser.DXFEntity entity) {
        List<double[]> vertices = new ArrayList<>();
        double currentX = 0;
        double currentY = 0;
        double currentBulge = 0;
        boolean hasX = false;
        boolean hasY = false;

        for (Map.Entry<Integer, String> attr : entity.getOrderedAttributes()) {
            int code = attr.getKey();
            Double parsed = tryParse(attr.getValue());
            // Values that do not parse as numbers are dropped before the code is looked at, so
            // they never become a vertex or a bulge.
            if (parsed == null) {
                continue;
            }
            if (code == 10) {
                // A new group 10 commits the vertex gathered so far together with any bulge read
                // since, so a 42 that follows 10/20 belongs to that vertex.
                if (hasX && hasY) {
                    vertices.add(new double[]{currentX, currentY, currentBulge});
                    // Reset so a vertex without its own 42 reads as a straight edge instead of
                    // taking the previous bulge.
                    currentBulge = 0;
                }
                currentX = scaler.scale(parsed);
                hasX = true;
            } else if (code == 20) {
                currentY = scaler.scale(parsed);
                hasY = true;
            } else if (code == 42) {
                // Bulge is a ratio, not a length, so it is not passed through the scaler.
                currentBulge = parsed.doubleValue();
            }
        }

        // The last vertex has no following group 10, so it is committed here; a trailing X without
        // a Y is dropped.
        if (hasX && hasY) {
            vertices.add(new double[]{currentX, currentY, currentBulge});
        }
        return vertices;
    }

    @Nullable
    private static Double tryParse(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * lastConsumed is the index the caller resumes after, so its loop does not read VERTEX or
     * SEQEND entities again.
     */
    private record PolylineScan(List<double[]> vertices, int lastConsumed) {}

    /**
     * Scans the flat entity list starting at {@code polylineIndex + 1} to collect
     * VERTEX entities until a SEQEND marker is found, then assembles the geometry
     * into a {@link BasePath}.
     *
     * <p>Legacy POLYLINE entities are headers followed by one VERTEX entity per vertex
     * and terminated by a SEQEND entity. Mesh polylines (flags 16 or 64) are skipped
     * entirely and no path is added. Vertex coordinates in group codes 10/20
     * and optional bulge in 42 are scaled and read from each VERTEX entity.
     *
     * @param polylineEntity the POLYLINE header {@link DXFParser.DXFEntity}.
     * @param entities the flat entity list.
     * @param polylineIndex the index of the POLYLINE header entity in {@code entities}.
     * @param paths the accumulator list to which the resulting path is appended.
     * @return the index of the last entity consumed (SEQEND index, or the last VERTEX
     *         index if SEQEND is absent), so the caller can advance its loop counter.
     */
    int processPolyline(DXFParser.DXFEntity polylineEntity, List<DXFParser.DXFEntity> entities,
                        int polylineIndex, List<Path> paths) {

        int flags = polylineEntity.getInt(70, 0);
        // Bit 16 marks a 3D polygon mesh and bit 64 a polyface mesh; their vertices are stepped
        // over without adding a path.
        if ((flags & 16) != 0 || (flags & 64) != 0) {
            return skipMeshVertices(entities, polylineIndex);
        }

        PolylineScan scan = collectVertices(entities, polylineIndex);
        if (scan.vertices().size() < 2) {
            return scan.lastConsumed();
        }

        boolean closed = (flags & 1) != 0 || isGeometricallyClosed(scan.vertices());
        paths.add(new BasePath(null, buildBulgeSegments(scan.vertices(), closed), closed));
        return scan.lastConsumed();
    }

    private PolylineScan collectVertices(List<DXFParser.DXFEntity> entities, int polylineIndex) {
        List<double[]> vertices = new ArrayList<>();
        int i = polylineIndex + 1;
        while (i < entities.size()) {
            DXFParser.DXFEntity vertexEntity = entities.get(i);
            // The scan stops at the first entity that is not a VERTEX, whether it is SEQEND or
            // anything else.
            if (!"VERTEX".equals(vertexEntity.getType())) {
                break;
            }
            double x = scaler.scale(vertexEntity.getDouble(10, 0));
            double y = scaler.scale(vertexEntity.getDouble(20, 0));
            double bulge = vertexEntity.getDouble(42, 0);
            vertices.add(new double[]{x, y, bulge});
            i++;
        }
        // SEQEND is only consumed when it directly follows the vertices; otherwise the next entity
        // is left for the caller to handle.
        int lastConsumed = (i < entities.size() && "SEQEND".equals(entities.get(i).getType()))
                ? i
                : i - 1;
        return new PolylineScan(vertices, lastConsumed);
    }

    private static int skipMeshVertices(List<DXFParser.DXFEntity> entities, int polylineIndex) {
        int i = polylineIndex + 1;
        while (i < entities.size()) {
            String type = entities.get(i).getType();
            if ("SEQEND".equals(type)) {
                return i;
            }
            if (!"VERTEX".equals(type)) {
                // A missing SEQEND leaves the entity that ended the run to the caller.
                return i - 1;
            }
            i++;
        }
        return i - 1;
    }

    /** Returns true when the first and last vertices are within {@link #CONNECTION_TOLERANCE} mm. */
    private static boolean isGeometricallyClosed(List<double[]> vertices) {
        if (vertices.size() < 2) {
            return false;
        }
        double[] first = vertices.get(0);
        double[] last = vertices.get(vertices.size() - 1);
        return Math.hypot(first[0] - last[0], first[1] - last[1]) < CONNECTION_TOLERANCE;
    }

    /**
     * Converts bulge-encoded vertex data to a list of {@link LineSegment}s (bulge ≈ 0)
     * or {@link ArcSegment}s (non-zero bulge).
     *
     * @param vertices list of {@code [x, y, bulge]} triplets as produced by
     *                 {@link #parseLwVertices}.
     * @param closed {@code true} to add a closing segment from the last to the first vertex.
     * @return an ordered list of path segments connecting consecutive vertices.
     */
    private static List<PathSegment> buildBulgeSegments(List<double[]> vertices, boolean closed) {
        List<PathSegment> segments = new ArrayList<>();
        int numVertices = vertices.size();
        // Closed polylines get one extra segment, wrapping from the last vertex back to the first
        // with the modulo below; for 4 vertices that is 4 segments instead of 3.
        int numSegmentsToDraw = closed ? numVertices : numVertices - 1;

        for (int i = 0; i < numSegmentsToDraw; i++) {
            double[] v1 = vertices.get(i);
            double[] v2 = vertices.get((i + 1) % numVertices);
            // The bulge stored on a vertex shapes the edge leaving it, so the closing edge uses
            // the last vertex's bulge.
            double bulge = v1[2];

            // Bulges this close to zero are drawn as lines, so near-zero values never reach the
            // arc construction.
            if (Math.abs(bulge) < 1e-10) {
                segments.add(new LineSegment(new Point3D(v1[0], v1[1], 0), new Point3D(v2[0], v2[1], 0)));
            } else {
                segments.add(bulgeToArcSegment(v1[0], v1[1], v2[0], v2[1], bulge));
            }
        }

        return segments;
    }

    /**
     * Converts a bulge value to an ArcSegment using the Arc class.
     *
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     * @param bulge the bulge factor (tan(sweepAngle / 4))
     * @return the arc segment
     */
    private static ArcSegment bulgeToArcSegment(double x1, double y1, double x2, double y2, double bulge) {
        Point start = new Point(x1, y1);
        Point end = new Point(x2, y2);
        Arc arc = Arc.fromBulge(start, end, bulge);
        // The arc from Arc.fromBulge supplies only the centre and the direction; the endpoints
        // stay the exact vertex coordinates so neighbouring segments meet.
        Point3D center3D = new Point3D(arc.center().x(), arc.center().y(), 0);

        // bulge < 0 → sweepAngle < 0 → decreasing angle → clockwise
        boolean clockwise = arc.sweepAngle() < 0;

        return new ArcSegment(
            new Point3D(x1, y1, 0),
            new Point3D(x2, y2, 0),
            center3D,
            clockwise
        );
    }

}
