/*
 * Translates between geometry Path objects and CuttingLoop or CuttingLine values. toLoop and
 * toLine flatten path segments into vertices placed at a given depth, plus an arc list that stays
 * null until an arc appears. toCuttingPath picks one of them from the path's closed flag.
 * buildPath goes the other way, rebuilding line and arc segments for the cutting paths' cached
 * geometry view. Tabbed loops are delegated to TabbedLoopConverter.
 */
package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.TabCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts geometry paths into cutting-path values and back.
 */
public final class CuttingPathConverter {

    private CuttingPathConverter() {}

    public static CuttingLoop toLoop(Path path, double depth) {
        List<PathSegment> segments = path.getSegments();
        List<Point3D> vertices = new ArrayList<>(segments.size());
        List<ArcInfo> arcs = null;
        boolean hasArcs = false;
        for (PathSegment seg : segments) {
            // One vertex per segment start; the closing edge back to the first vertex is implied
            // by the loop, so no end points are added.
            vertices.add(seg.start().withZ(depth));
            if (seg instanceof ArcSegment arc) {
                if (!hasArcs) {
                    arcs = new ArrayList<>(segments.size());
                    // Backfills null entries for the earlier line segments so that arc entry i
                    // stays aligned with vertex i. For line, line, arc the list gets two nulls,
                    // then the arc at index 2.
                    for (int j = 0; j < vertices.size() - 1; j++) arcs.add(null);
                    hasArcs = true;
                }
                arcs.add(new ArcInfo(arc.getCenter().withZ(depth), arc.isClockwise()));
            } else if (hasArcs) {
                arcs.add(null);
            }
        }
        return hasArcs ? new CuttingLoop(vertices, arcs) : new CuttingLoop(vertices);
    }

    public static CuttingLoop toLoopWithTabs(Path path, double depth, double tabZ,
                                                  List<TabCalculator.TabInterval> tabIntervals) {
        return TabbedLoopConverter.withTabs(path, depth, tabZ, tabIntervals);
    }

    public static CuttingLoop toLoopWithVariableWidthTabs(Path depthPath, Path tabPath,
                                                               double depth, double tabZ,
                                                               List<TabCalculator.TabInterval> tabIntervals) {
        return TabbedLoopConverter.withVariableWidthTabs(depthPath, tabPath, depth, tabZ, tabIntervals);
    }

    public static CuttingLine toLine(Path path, double depth) {
        List<PathSegment> segments = path.getSegments();
        List<Point3D> vertices = new ArrayList<>(segments.size() + 1);
        List<ArcInfo> arcs = null;
        boolean hasArcs = false;
        // Taking the first segment's start throws on a path with no segments. Otherwise n segments
        // yield n + 1 vertices.
        vertices.add(segments.get(0).start().withZ(depth));
        for (PathSegment seg : segments) {
            vertices.add(seg.end().withZ(depth));
            if (seg instanceof ArcSegment arc) {
                if (!hasArcs) {
                    arcs = new ArrayList<>(segments.size());
                    // The current end vertex is already added, so subtracting 2 counts only the
                    // earlier segments. For line, arc the vertices list holds 3 points, and one
                    // null is added before the arc entry.
                    for (int j = 0; j < vertices.size() - 2; j++) arcs.add(null);
                    hasArcs = true;
                }
                arcs.add(new ArcInfo(arc.getCenter().withZ(depth), arc.isClockwise()));
            } else if (hasArcs) {
                arcs.add(null);
            }
        }
        return hasArcs ? new CuttingLine(vertices, arcs) : new CuttingLine(vertices);
    }

    public static CuttingPath toCuttingPath(Path path, double depth) {
        return path.isClosed() ? toLoop(path, depth) : toLine(path, depth);
    }

    public static Path toPath(CuttingPath cuttingPath) {
        return cuttingPath.toGeometryPath();
    }

    /**
     * Arc segments keep their start, end, center and direction; any other segment becomes a
     * straight line between its endpoints.
     */
    static Path buildPath(List<Seg> segs, boolean closed) {
        List<PathSegment> segments = new ArrayList<>(segs.size());
        for (Seg seg : segs) {
            if (seg instanceof Seg.Arc a) {
                segments.add(new ArcSegment(a.start(), a.end(), a.center(), a.clockwise()));
            } else {
                segments.add(new LineSegment(seg.start(), seg.end()));
            }
        }
        return new BasePath("cutting-path", segments, closed);
    }
}
