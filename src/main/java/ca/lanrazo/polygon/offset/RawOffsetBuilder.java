/*
 * Produces the raw offset loop for one polygon, which may contain arc edges, before any union.
 * build rejects polygons with fewer than two vertices or that the bounding-box test says would
 * shrink away. It then computes per-edge normals and the cusp points where an arc's offset
 * collapses, and walks every vertex emitting a join into parallel point and arc lists. Finally it
 * drops arcs whose center sits on an endpoint, snaps the remaining centers and lets ArcCoalescer
 * merge arcs; a failed merge or too few points gives null, which the caller skips.
 */
package ca.lanrazo.polygon.offset;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

final class RawOffsetBuilder {
    private RawOffsetBuilder() {}

    static Polygon build(Polygon polygon, double groupDelta, JoinStyle joinStyle, double mitLimSqr) {
        List<Point> vertices = polygon.vertices();
        int n = vertices.size();
        if (n < 2) return null;

        // Skip polygons that would shrink away entirely.
        if (wouldCollapse(polygon, groupDelta)) {
            return null;
        }

        EdgeNormals normals = EdgeNormals.compute(polygon, vertices);
        Point[] collapseCusps = computeCollapseCusps(normals, vertices, groupDelta);

        List<Point> pathOut = new ArrayList<>();
        List<EdgeArc> arcsOut = new ArrayList<>();
        buildOffsetPath(vertices, n, normals, collapseCusps, groupDelta,
                joinStyle, mitLimSqr, pathOut, arcsOut);

        if (pathOut.size() < 2) return null;
        // Degenerate arcs are removed first, so snapCenter only receives arcs whose center lies
        // more than 1e-9 from both endpoints.
        sanitizeDegenerateArcs(pathOut, arcsOut);
        // snap arc centers to the output path
        snapArcCenters(pathOut, arcsOut);

        if (!ArcCoalescer.coalesce(pathOut, arcsOut)) {
            return null;
        }

        boolean anyArcs = false;
        for (EdgeArc a : arcsOut) {
            if (a != null) {
                anyArcs = true;
                break;
            }
        }
        // When no arcs remain, the arc list is passed as null rather than as a list of nulls.
        return new Polygon(pathOut, anyArcs ? arcsOut : null);
    }

    private static void buildOffsetPath(
            List<Point> vertices, int n,
            EdgeNormals normals, Point[] collapseCusps,
            double groupDelta, JoinStyle joinStyle,
            double mitLimSqr, List<Point> pathOut, List<EdgeArc> arcsOut) {
        // Edge j runs from vertex j to vertex j+1. Starting prev at n-1 makes vertex 0 join the
        // closing edge (n-1 to 0) with edge 0, so every vertex of the closed loop gets exactly one
        // join.
        int prev = n - 1;
        for (int j = 0; j < n; j++) {
            Point arcJunction = null;
            if (normals.activeArcs[prev] != null || normals.activeArcs[j] != null) {
                arcJunction = OffsetJoin.arcJoin(vertices.get(j),
                        normals.activeArcs[prev], normals.activeArcs[j],
                        normals.endNx[prev], normals.endNy[prev],
                        normals.startNx[j], normals.startNy[j],
                        groupDelta);
            }
            if (arcJunction != null) {
                pathOut.add(arcJunction);
                arcsOut.add(null);
            } else {
                OffsetJoin.offsetPoint(vertices.get(j), vertices.get(prev),
                        normals.endNx[prev], normals.endNy[prev],
                        normals.startNx[j], normals.startNy[j],
                        groupDelta, joinStyle, mitLimSqr,
                        normals.activeArcs[prev], normals.activeArcs[j],
                        collapseCusps[prev], collapseCusps[j],
                        pathOut, arcsOut);
            }
            // The last emitted point starts edge j's offset, so its arc entry is set to a copy of
            // edge j's center and orientation, making that offset edge concentric with the source
            // arc.
            if (normals.activeArcs[j] != null) {
                arcsOut.set(arcsOut.size() - 1,
                        new EdgeArc(normals.activeArcs[j].center(), normals.activeArcs[j].clockwise()));
            }
            prev = j;
        }
    }

    private static void sanitizeDegenerateArcs(List<Point> pathOut, List<EdgeArc> arcsOut) {
        // A squared threshold of 1e-18 corresponds to a radius of 1e-9.
        final double degenerateArcRadiusSq = 1e-18;
        int pathSize = pathOut.size();
        for (int j = 0; j < arcsOut.size(); j++) {
            EdgeArc a = arcsOut.get(j);
            if (a == null) continue;
            Point center = a.center();
            Point start = pathOut.get(j);
            // The arc at index j spans point j to the next point, wrapping from the last point
            // back to point 0.
            Point end = pathOut.get((j + 1) % pathSize);
            if (center.distanceSquaredTo(start) <= degenerateArcRadiusSq
                    || center.distanceSquaredTo(end) <= degenerateArcRadiusSq) {
                arcsOut.set(j, null);
            }
        }
    }

    /**
     * Only active arc edges that OffsetJoin.collapses reports for this delta get a cusp; all other
     * entries stay null. Neighbors wrap around: with n = 4 and j = 3, prevE is 2, nextE is 0 and
     * the far vertex is 1.
     */
    private static Point[] computeCollapseCusps(EdgeNormals normals, List<Point> vertices, double groupDelta) {
        int n = vertices.size();
        Point[] cusps = new Point[n];
        for (int j = 0; j < n; j++) {
            EdgeArc arc = normals.activeArcs[j];
            if (arc == null || !OffsetJoin.collapses(arc, vertices.get(j), groupDelta)) {
                continue;
            }
            int prevE = (j - 1 + n) % n;
            int nextE = (j + 1) % n;
            cusps[j] = OffsetJoin.collapseCusp(
                    vertices.get(j), vertices.get(nextE),
                    normals.activeArcs[prevE], normals.endNx[prevE], normals.endNy[prevE],
                    vertices.get(prevE),
                    normals.activeArcs[nextE], normals.startNx[nextE], normals.startNy[nextE],
                    vertices.get((j + 2) % n),
                    groupDelta);
        }
        return cusps;
    }

    /** Snaps each arc's center to its endpoints in the output path. */
    private static void snapArcCenters(List<Point> pathOut, List<EdgeArc> arcsOut) {
        int n = pathOut.size();
        for (int j = 0; j < arcsOut.size(); j++) {
            EdgeArc a = arcsOut.get(j);
            if (a == null) continue;
            // The last arc's end point wraps to point 0.
            arcsOut.set(j, a.snapCenter(pathOut.get(j), pathOut.get((j + 1) % n)));
        }
    }

    /**
     * Shrinking means a clockwise hole with a positive delta, or any other polygon with a negative
     * delta. The test uses only the bounding box: a 10 by 4 outer contour with delta -2 has minDim
     * 4, which is at most 4, so it is dropped, while a delta of -1.9 keeps it.
     */
    private static boolean wouldCollapse(Polygon polygon, double groupDelta) {
        boolean isHole = polygon.isClockwise();
        boolean isShrinking = isHole ? groupDelta > 0.0 : groupDelta < 0.0;
        if (!isShrinking) return false;
        BoundingBox bb = polygon.bounds();
        double minDim = Math.min(bb.maxX() - bb.minX(), bb.maxY() - bb.minY());
        return minDim <= Math.abs(groupDelta) * 2.0;
    }
}
