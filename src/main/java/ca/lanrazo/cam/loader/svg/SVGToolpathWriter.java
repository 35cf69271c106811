package ca.lanrazo.cam.loader.svg;

import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.svg.SvgStyle;
import ca.lanrazo.svg.SvgWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the toolpath and cut-area overlay layers into an exported SVG.
 *
 * <p>Both layers are built in the cnc-standard polygon domain and re-projected here into SVG user
 * space, then drawn through the same {@link SvgStyle}/{@link SvgWriter} path as the geometry.
 *
 * <p>Each tool's moves are grouped into a single {@code <g>} with the styling applied to the
 * group (stroke width, round caps/joins). Arc moves are emitted as 2-vertex polygon-domain arcs.
 * Positions are offset by {@link SVGExporter#MARGIN_MM}.
 */
final class SVGToolpathWriter {

    /** Distinct, saturated strokes cycled per tool number for the exported toolpath layer. */
    private static final String[] TOOLPATH_PALETTE = {
        "#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd",
        "#8c564b", "#e377c2", "#7f7f7f", "#bcbd22", "#17becf"
    };

    private static final String CUT_AREA_FILL = "#ffd966";
    private static final String CUT_AREA_STROKE = "#b8860b";
    private static final double CUT_AREA_FILL_OPACITY = 0.4;

    private SVGToolpathWriter() {}

    /**
     * Mutable per-export state tracking the active tool group across successive move writers.
     */
    private static final class ToolGroupState {
        /**
         * -1 differs from any first tool number, so the first cut move always opens a group.
         */
        int currentTool = -1;
        boolean groupOpen = false;
    }

    /**
     * Writes the toolpath layer in polygon/cnc-standard space, re-projected into SVG space.
     *
     * @param project project whose generated toolpath to render.
     * @param svg open SVG document to write into (a content group must already be open, matching
     *     the enclosing {@link SvgWriter}).
     * @param flipY cnc-standard Y of the document top ({@code stockHeight + margin}).
     * @param strokeWidth stroke width applied to the tool groups.
     */
    static void writeToolpathLayer(Project project, SvgWriter svg, double flipY, double strokeWidth) {
        Toolpath toolpath = project.generation().getToolpath();
        if (toolpath == null || toolpath.getMoves().isEmpty()) {
            return;
        }
        svg.beginGroup("toolpaths", null, SvgStyle.none());
        ToolGroupState state = new ToolGroupState();
        // The cursor starts at the origin, so a cut before any move with a target is drawn from
        // (0, 0).
        Point3D pos = new Point3D(0, 0, 0);
        for (ToolMove mv : toolpath.getMoves()) {
            pos = writeMove(svg, mv, pos, flipY, strokeWidth, state);
        }
        // Closes the last tool group before the enclosing toolpaths group.
        if (state.groupOpen) {
            svg.endGroup();
        }
        svg.endGroup();
    }

    /**
     * Emits one move into the current tool group and returns the updated cursor position. Only cut
     * moves (linear / arcs) are rendered. The cursor advances to the move's target for every move
     * that has one, except dwell, comment and spindle-speed moves.
     */
    private static Point3D writeMove(
            SvgWriter svg, ToolMove mv, Point3D pos, double flipY, double strokeWidth, ToolGroupState s) {
        ToolMove.MoveType type = mv.getType();
        Point3D target = mv.getTarget();
        if (isCutMove(type)) {
            openToolGroupIfNeeded(svg, mv, strokeWidth, s);
            if (type == ToolMove.MoveType.LINEAR) {
                writeToolpathLine(svg, pos, target, flipY);
            } else {
                writeToolpathArc(svg, pos, target, mv.getArcCenter(), type == ToolMove.MoveType.ARC_CW, flipY);
            }
        }
        // Moves that carry a target but do not move the tool leave the cursor where it was.
        if (target != null
                && type != ToolMove.MoveType.DWELL
                && type != ToolMove.MoveType.COMMENT
                && type != ToolMove.MoveType.SPINDLE_SPEED) {
            return target;
        }
        return pos;
    }

    /** @return true for linear/arc cutting moves, the only ones drawn in the toolpath layer. */
    private static boolean isCutMove(ToolMove.MoveType type) {
        return type == ToolMove.MoveType.LINEAR
                || type == ToolMove.MoveType.ARC_CW
                || type == ToolMove.MoveType.ARC_CCW;
    }

    /** Opens (or switches to) the colour-coded group for the move's tool number. */
    private static void openToolGroupIfNeeded(SvgWriter svg, ToolMove mv, double strokeWidth, ToolGroupState s) {
        // Moves in a row with the same tool share one group; a tool used again after another opens
        // a new group.
        if (mv.getToolNumber() == s.currentTool) {
            return;
        }
        if (s.groupOpen) {
            svg.endGroup();
        }
        s.currentTool = mv.getToolNumber();
        // floorMod keeps the index within range even for negative tool numbers; tool 12 takes
        // palette entry 2.
        String color = TOOLPATH_PALETTE[Math.floorMod(s.currentTool, TOOLPATH_PALETTE.length)];
        // Styling lives on the group, with round caps and joins.
        svg.beginGroup(
                "toolpath-t" + s.currentTool,
                null,
                SvgStyle.none()
                        .stroke(color)
                        .fill("none")
                        .strokeWidth(strokeWidth)
                        .strokeLinecap("round")
                        .strokeLinejoin("round"));
        s.groupOpen = true;
    }

    /**
     * Writes a linear toolpath segment in SVG user space as a plain {@code <line>}.
     */
    private static void writeToolpathLine(SvgWriter svg, Point3D from, Point3D to, double flipY) {
        svg.line(
                from.x() + SVGExporter.MARGIN_MM,
                flipY - from.y(),
                to.x() + SVGExporter.MARGIN_MM,
                flipY - to.y(),
                null,
                SvgStyle.none());
    }

    /**
     * Writes an arc as a 2-vertex arc primitive (endpoints plus one {@link EdgeArc}) in the polygon
     * domain and re-projects it into SVG space.
     */
    private static void writeToolpathArc(
            SvgWriter svg, Point3D from, Point3D to, Point3D center, boolean clockwise, double flipY) {
        List<Point> verts = new ArrayList<>(List.of(new Point(from.x(), from.y()), new Point(to.x(), to.y())));
        List<EdgeArc> edges = new ArrayList<>(2);
        edges.add(new EdgeArc(new Point(center.x(), center.y()), clockwise));
        // The second edge would close the path back to the start; null leaves it straight, and the
        // path is written open.
        edges.add(null);
        PathFitter.FittedPath cnc = new PathFitter.FittedPath(verts, edges);
        svg.addPath(SVGExporter.toSvgSpace(cnc, flipY, SVGExporter.MARGIN_MM, 0), false, null, SvgStyle.none());
    }

    /**
     * Writes the cut-area layer: the NON_ZERO union of every enabled leaf operation's region,
     * rendered as filled polygons.
     */
    static void writeCutAreaLayer(Project project, SvgWriter svg, double flipY, double strokeWidth) {
        List<Operation> ops = new ArrayList<>();
        collectEnabledLeaves(project.getOperations(), ops);
        PolygonSet union = null;
        for (Operation op : ops) {
            PolygonSet region = op.getOperationRegion();
            if (region != null && !region.isEmpty()) {
                // The first region is used as the starting union directly; later ones merge with
                // NON_ZERO so overlaps stay filled.
                union = union == null ? region : union.union(region, FillRule.NON_ZERO);
            }
        }
        if (union == null || union.isEmpty()) {
            return;
        }
        svg.beginGroup(
                "cut-area",
                null,
                SvgStyle.none()
                        .fill(CUT_AREA_FILL)
                        .fillOpacity(CUT_AREA_FILL_OPACITY)
                        .stroke(CUT_AREA_STROKE)
                        .strokeWidth(strokeWidth));
        for (Polygon poly : union.polygons()) {
            writeCutAreaPolygon(svg, poly, flipY);
        }
        svg.endGroup();
    }

    /**
     * Collects enabled leaf operations, recursing into enabled groups and skipping disabled subtrees.
     * A group's children carry their own enabled flags; a disabled child is skipped here.
     */
    private static void collectEnabledLeaves(List<Operation> ops, List<Operation> out) {
        for (Operation op : ops) {
            if (!op.isEnabled()) {
                continue;
            }
            if (op instanceof OperationGroup group) {
                collectEnabledLeaves(group.getChildren(), out);
            } else {
                out.add(op);
            }
        }
    }

    /**
     * Writes a region polygon in SVG space as a closed path (the fill carried by the open
     * cut-area group), in the polygon domain and re-projected like any other layer.
     */
    private static void writeCutAreaPolygon(SvgWriter svg, Polygon poly, double flipY) {
        List<Point> verts = poly.vertices();
        // Fewer than two vertices cannot form a path and are skipped.
        if (verts.size() < 2) {
            return;
        }
        List<EdgeArc> edges = new ArrayList<>(verts.size());
        for (int i = 0; i < verts.size(); i++) {
            // Every edge is straight, so each edge-arc slot is null.
            edges.add(null);
        }
        PathFitter.FittedPath cnc = new PathFitter.FittedPath(new ArrayList<>(verts), edges);
        svg.addPath(SVGExporter.toSvgSpace(cnc, flipY, SVGExporter.MARGIN_MM, 0), true, null, SvgStyle.none());
    }
}
