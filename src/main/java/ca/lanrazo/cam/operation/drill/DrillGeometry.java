package ca.lanrazo.cam.operation.drill;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.PointLocation;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Pure helpers for the drill operation's edge-derived geometry.
 *
 * <p>The drill flow is edge-only with no islands (see
 * {@link DrillOperation#supportsIslands()}): the drill point is the edge's
 * area centroid (the first segment's start point for open paths) and the
 * operation region is a circle around that point.
 *
 * <p>Stateless static helpers — {@link DrillOperation} owns the property state
 * (depths, peck setting) and delegates the geometry derivation here so the op
 * stays focused on wiring.
 */
final class DrillGeometry {

    private DrillGeometry() {}

    // ------------------------------------------------------------------
    // Centroid + drill point.
    // ------------------------------------------------------------------

    /**
     * Returns the drill point in XY-stock-relative coordinates, or null when
     * the operation has no edge to derive a centroid from.
     */
    @Nullable
    static Point3D drillPoint(DrillOperation op) {
        Path edge = op.getEdge().orElse(null);
        // An edge with no segments has no start point and no vertices, so it is treated like a
        // missing edge.
        if (edge == null || edge.getSegments().isEmpty()) return null;
        // Only closed edges get the area centroid; an open path uses its first segment's start,
        // with Z always flattened to 0.
        if (edge.isClosed()) return computeAreaCentroid(edge);
        Point3D start = edge.getSegments().get(0).start();
        return new Point3D(start.x(), start.y(), 0.0);
    }

    /**
     * Computes the polygon area-weighted centroid (shoelace formula).
     * Falls back to the bounding box center if the polygon is degenerate.
     */
    private static Point3D computeAreaCentroid(Path edge) {
        List<PathSegment> segs = edge.getSegments();
        int n = segs.size();
        // The sign of a2 follows winding order, but dividing both sums by the same signed value
        // cancels it, so clockwise and counter-clockwise edges give the same point.
        double a2 = 0; // 2× signed area
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            Point3D p = segs.get(i).start();
            // The modulo wraps the last vertex back to the first, closing the polygon without
            // requiring a repeated end point in the segment list.
            Point3D q = segs.get((i + 1) % n).start();
            // Shoelace term. For the unit square (0,0),(1,0),(1,1),(0,1) the crosses are 0,1,1,0,
            // so a2 = 2 and the centroid is (3/6, 3/6) = (0.5, 0.5).
            double cross = p.x() * q.y() - q.x() * p.y();
            a2 += cross;
            cx += (p.x() + q.x()) * cross;
            cy += (p.y() + q.y()) * cross;
        }
        // Collinear or coincident vertices give near-zero area, and dividing by it would blow up,
        // so the bounding box center is used instead.
        if (Math.abs(a2) < 1e-12) {
            // Degenerate polygon — fall back to bounding box center
            return boundingBoxCenter(segs);
        }
        return new Point3D(cx / (3 * a2), cy / (3 * a2), 0.0);
    }

    private static Point3D boundingBoxCenter(List<PathSegment> segs) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (PathSegment seg : segs) {
            Point3D p = seg.start();
            minX = Math.min(minX, p.x());
            maxX = Math.max(maxX, p.x());
            minY = Math.min(minY, p.y());
            maxY = Math.max(maxY, p.y());
        }
        // Only segment start points are considered, so curved segments bulging past their
        // endpoints do not widen the box.
        return new Point3D((minX + maxX) / 2, (minY + maxY) / 2, 0.0);
    }

    /**
     * Returns true when the resolved drill point lies inside (or on the edge
     * of) the edge polygon. Trivially true when no closed edge is present.
     * For a non-convex edge like an L-bracket the centroid may fall outside
     * the material; returning false lets callers flag the case.
     */
    static boolean isDrillPointInsideEdge(DrillOperation op) {
        Path edge = op.getEdge().orElse(null);
        // An open edge has no interior to test against, so it is reported as inside rather than
        // blocking the operation.
        if (edge == null || !edge.isClosed()) return true;  // open paths are degenerate
        Point3D dp = drillPoint(op);
        if (dp == null) return false;
        // The polygon test uses only the edge; islands are never passed, consistent with the
        // operation not supporting them.
        PolygonSet polySet = PolygonConverter.toPolygonSet(edge, java.util.List.of());
        if (polySet == null || polySet.isEmpty()) return false;
        PointLocation loc = polySet.contains(new Point(dp.x(), dp.y()));
        // A point exactly on the boundary counts as inside, so a centroid lying on the outline is
        // still accepted.
        return loc == PointLocation.INSIDE || loc == PointLocation.ON_EDGE;
    }

    // ------------------------------------------------------------------
    // Operation region + swept volume (circle around the drill point).
    // ------------------------------------------------------------------

    @Nullable
    static PolygonSet region(DrillOperation op) {
        // Selector-fanout operations take their region from the fanout helper and skip the edge,
        // tool and depth checks below.
        if (op.isSelectorFanout()) return OperationRegionFanout.region(op);
        Point3D drillPoint = drillPoint(op);
        if (drillPoint == null) return null;
        Tool tool = resolveTool(op);
        if (tool == null) return null;
        double cuttingDepth = resolveCuttingDepth(op);
        if (cuttingDepth <= 0) return null;
        // The width is taken at the cutting depth, so a tapered tool such as a V-bit yields the
        // bore diameter at the bottom of the cut, not its full width.
        double radius = tool.getWidthAtHeight(cuttingDepth) / 2.0;
        if (radius <= 0) return null;
        return new PolygonSet(circlePolygon(
                drillPoint.x(), drillPoint.y(), radius));
    }

    /**
     * Stock-derived swept volume of the drill bore (circle × |startDepth -
     * endDepth|). Returns null when the op is missing tool, depth, or edge.
     */
    @Nullable
    static Volume volume(DrillOperation op, StockVolume stockVolume) {
        if (op.isSelectorFanout()) return OperationRegionFanout.volume(op, stockVolume);
        PolygonSet region = region(op);
        if (region == null) return null;
        double startDepth = op.resolveStartDepthValue();
        Double endDepth = op.resolveEndDepthValue();
        if (endDepth == null) return null;
        // Min/max ordering keeps the volume valid whichever way round the two depths are entered.
        return stockVolume.polygon(region,
                Math.min(startDepth, endDepth), Math.max(startDepth, endDepth));
    }

    /**
     * Resolves the Tool from the assigned preset. Returns null when the
     * operation isn't assigned to a project, no preset is assigned, or
     * the project has no tool for the preset's tool id.
     */
    @Nullable
    static Tool resolveTool(DrillOperation op) {
        Project project = op.getProject();
        if (project == null) return null;
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) return null;
        return project.tools().get(preset.getToolId());
    }

    static double resolveCuttingDepth(DrillOperation op) {
        double startDepth = op.resolveStartDepthValue();
        Double endDepth = op.resolveEndDepthValue();
        if (endDepth == null) return 0.0;
        // Negative results (end above start) clamp to 0, which callers treat as "no cut".
        return Math.max(0.0, startDepth - endDepth);
    }

    private static Polygon circlePolygon(double cx, double cy, double radius) {
        // Roughly one segment per mm of circumference over two, with at least 16. A 10 mm radius
        // gives ceil(31.4) = 32 segments; a 2 mm radius gives 16.
        int segments = Math.max(16, (int) Math.ceil(radius * Math.PI));
        java.util.List<Point> pts = new ArrayList<>(segments);
        for (int i = 0; i < segments; i++) {
            double theta = 2 * Math.PI * i / segments;
            pts.add(new Point(cx + radius * Math.cos(theta),
                              cy + radius * Math.sin(theta)));
        }
        return new Polygon(pts);
    }
}
