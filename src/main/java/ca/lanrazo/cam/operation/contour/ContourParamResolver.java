package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathPoint;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.WindingDirection;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Resolves property values, validates inputs, computes the side-offset, and
 * builds the {@link ContourOperation.ContourParams} consumed by single- and
 * multi-path contour toolpath generation. Stateless;
 * instance-specific values are passed as arguments and no state is cached.
 */
final class ContourParamResolver {
    private ContourParamResolver() {
    }

    /**
     * Resolve, validate, and fill op defaults for the path-independent base
     * parameters; computes the total side-offset (from side, tool radius and
     * user offset) and the winding direction. Throws if required fields (edge,
     * tool, feeds, end-depth) are missing/invalid.
     */
    static ContourOperation.BaseParams resolveBaseParams(ContourOperation op) {
        Tool tool = requireTool(op);
        Project project = op.getProject();

        // Missing tabs are replaced by Tabs.off(), so BaseParams never carries null tabs and
        // tabZ() returns null for an op without tabs.
        Tabs resolvedTabs = op.getTabs() != null ? op.getTabs() : Tabs.off();
        Double startDepth = op.resolveStartDepthValue();
        // The end depth is resolved before the feeds are checked, so an op with neither an end
        // depth nor stock fails on depth first.
        Double endDepth = requireEndDepth(op, project);
        Double depthOfCut = op.resolveDepthOfCutValue();
        Double hFeedRate = op.resolveHFeedRateValue();
        Double vFeedRate = op.resolveVFeedRateValue();
        requireFeeds(depthOfCut, hFeedRate, vFeedRate);

        CutDirection direction = op.resolveDirectionValue();
        Double finishPass = op.resolveFinishPassValue();
        Boolean springPass = op.resolveSpringPassValue();

        // Entry strategy: operation's override wins, else project default.
        EntryStrategy entryStrategyParam = op.resolveEntryStrategyValue();
        if (entryStrategyParam == null) {
            // Both the op override and the project default may be null; a null entry strategy is
            // passed through unchanged.
            entryStrategyParam = project.getEntryStrategy();
        }

        // Tool width measured at the end depth.
        double toolWidth = tool.getWidthAtHeight(-endDepth);
        double toolRadius = toolWidth / 2.0;

        // Total side-offset from side, tool radius and the user's additional offset.
        ContourSide side = op.resolveSideValue();
        double userOffset = op.resolveOffsetValue();
        // For OUTSIDE the offset grows with the radius and for INSIDE it shrinks; a 6 mm tool with
        // a 0.5 mm user offset gives roughly plus or minus 3.5 mm, depending on how
        // computeTotalOffset treats the side.
        double totalOffset = ContourOperation.computeTotalOffset(side, toolRadius, userOffset);

        // Winding direction derived from side and climb/conventional.
        boolean wantCCW = wantsCounterClockwise(side, direction);

        return new ContourOperation.BaseParams(
                tool, side, userOffset, toolRadius,
                startDepth != null ? startDepth : 0.0,
                endDepth,
                depthOfCut,
                hFeedRate,
                vFeedRate,
                direction,
                entryStrategyParam,
                finishPass != null ? finishPass : 0.0,
                springPass != null && springPass,
                project.getSafeZ(),
                project.getClearance(),
                totalOffset,
                wantCCW,
                resolvedTabs);
    }

    // ==================== Validation Helpers ====================

    /** Resolve and validate the tool from the operation's edge and tool preset. */
    private static Tool requireTool(ContourOperation op) {
        // This only checks that the edge is present; requireEdge later unwraps it with its own
        // message.
        if (op.getEdge().isEmpty()) {
            throw new IllegalArgumentException("Contour operation requires an edge path");
        }
        Project project = op.getProject();
        if (project == null) {
            throw new IllegalArgumentException("Operation must be associated with a project");
        }
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) {
            throw new IllegalArgumentException("Operation must have a tool preset");
        }
        // The preset refers to the tool by id, so a preset whose tool was removed from the project
        // ends up here as null.
        Tool tool = project.tools().get(preset.getToolId());
        if (tool == null) {
            throw new IllegalArgumentException("Tool preset must have a tool");
        }
        return tool;
    }

    /** Resolve the end depth from the param or fall back to stock thickness. */
    private static Double requireEndDepth(ContourOperation op, Project project) {
        Double endDepth = op.resolveEndDepthValue();
        if (endDepth != null) {
            return endDepth;
        }
        if (project.getStock() != null) {
            // Default: cut through the stock.
            return -project.getStock().z();
        }
        throw new IllegalStateException("End depth must be specified (no stock defined)");
    }

    /** Validate that the depth-of-cut and feed rates are all specified and valid. */
    private static void requireFeeds(Double depthOfCut, Double hFeedRate, Double vFeedRate) {
        // Zero or negative depth of cut would give no step count, or an infinite one, in the pass
        // loops.
        if (depthOfCut == null || depthOfCut <= 0) {
            throw new IllegalStateException("Depth of cut must be specified and positive");
        }

        if (hFeedRate == null) {
            throw new IllegalStateException("Horizontal feed rate must be specified");
        }

        if (vFeedRate == null) {
            throw new IllegalStateException("Vertical feed rate must be specified");
        }
    }

    /** Whether the tool path should run counter-clockwise. */
    static boolean wantsCounterClockwise(ContourSide side, CutDirection direction) {
        // ON_LINE is grouped with OUTSIDE, so it follows the outside climb/conventional rule.
        boolean isOutside = (side == ContourSide.OUTSIDE || side == ContourSide.ON_LINE);
        // Outside + climb = CCW; inside + conventional = CCW; otherwise CW.
        return (isOutside && direction == CutDirection.CLIMB) ||
                (!isOutside && direction == CutDirection.CONVENTIONAL);
    }

    /** Resolve the edge path or throw if missing. */
    static Path requireEdge(ContourOperation op) {
        return op.getEdge()
                .orElseThrow(() -> new IllegalStateException("Contour operation requires an edge path"));
    }

    /**
     * Compute the Z coordinate for tab top (or {@code null} when tabs are disabled
     * / unset).
     */
    static @Nullable Double tabZ(ContourOperation.BaseParams base) {
        // The tab top is measured upward from the end depth: end -18 with height 3 gives a tab top
        // at Z = -15.
        return (base.tabs() != null && base.tabs().isEnabled())
                ? base.endDepth() + base.tabs().getHeight()
                : null;
    }

    /**
     * Orient the tool path to the desired climb/conventional direction and start
     * it at the entry point.
     *
     * @param entryPoint optional pre-resolved entry point; {@code null} starts
     *                   at the path's current start
     */
    static Path prepareToolPath(Path toolPath, boolean wantCCW, @Nullable Point3D entryPoint) {
        boolean isCCW = toolPath.getDirection() == WindingDirection.CCW;

        Path path = toolPath;
        // Reversal happens before reordering so that the chosen entry point becomes the start of
        // the path that is already oriented.
        if (wantCCW != isCCW) {
            path = path.reverse();
        }

        PathPoint entryPathPoint = entryPoint != null
                ? path.closestPointTo(entryPoint)
                : path.getPointAtDistance(0);
        return path.reorderFrom(entryPathPoint);
    }

    /** Assemble a single {@link ContourOperation.ContourParams} around a tool path. */
    private static ContourOperation.ContourParams createContourParams(
            Path toolPath, ContourOperation.BaseParams base) {
        // The entry point is read from the reordered path, so it matches the point the path was
        // rotated to start at; a path with no segments would throw here.
        Point3D entryPoint = toolPath.getSegments().get(0).start();

        // Tab intervals along the tool path, using the tool diameter.
        List<TabCalculator.TabInterval> tabIntervals = TabCalculator.calculateIntervals(
                toolPath,
                base.tabs(),
                base.toolRadius() * 2.0);

        return new ContourOperation.ContourParams(
                toolPath,
                entryPoint,
                base.startDepth(),
                base.endDepth(),
                base.depthOfCut(),
                base.hFeedRate(),
                base.vFeedRate(),
                base.entryStrategy(),
                base.finishPass(),
                base.springPass(),
                base.safeZ(),
                base.clearance(),
                base.tabs(),
                tabIntervals,
                tabZ(base),
                base.tool(),
                base.side(),
                base.userOffset(),
                base.wantCCW());
    }

    /**
     * Resolve all validated contour parameters for a single offset tool path.
     * Offsets the edge path by the total side-offset.
     *
     * @throws IllegalStateException if the offset path is empty
     */
    static ContourOperation.ContourParams resolveParams(
            ContourOperation op) {
        ContourOperation.BaseParams base = resolveBaseParams(op);

        // Offset the path by totalOffset.
        // Positive totalOffset = outside (larger path), negative = inside (smaller path).
        Path toolPath = requireEdge(op).offset(base.totalOffset());

        // This is a null check, not an isEmpty check: offset() returns null when the edge
        // collapses, such as an inside offset larger than a narrow part.
        if (toolPath == null) {
            throw new IllegalStateException("Path offset resulted in empty path - offset may be too large");
        }

        toolPath = prepareToolPath(toolPath, base.wantCCW(), op.getEntryPoint().orElse(null));

        return createContourParams(toolPath, base);
    }

    /**
     * Resolve all validated contour parameters for multiple disconnected offset
     * paths. Like {@link #resolveParams} but uses a multi-path offset, producing
     * one set of parameters per resulting path.
     *
     * @throws IllegalStateException if the offset produced no paths
     */
    static List<ContourOperation.ContourParams> resolveAllParams(
            ContourOperation op) {
        ContourOperation.BaseParams base = resolveBaseParams(op);

        // Offset the path with ROUND joins for smooth contours.
        // Positive totalOffset = outside (larger path), negative = inside (smaller path).
        // Use multiple variant to handle polygons that may produce disconnected results.
        List<Path> toolPaths = requireEdge(op).offsetToMultiple(
                base.totalOffset(), JoinStyle.ROUND);

        if (toolPaths.isEmpty()) {
            throw new IllegalStateException("Path offset resulted in empty path - offset may be too large");
        }

        // Every disconnected path is rotated toward the same entry point, each to its own nearest
        // point.
        Point3D entryPoint = op.getEntryPoint().orElse(null);

        List<ContourOperation.ContourParams> allParams = new ArrayList<>();
        for (Path toolPath : toolPaths) {
            Path prepared = prepareToolPath(toolPath, base.wantCCW(), entryPoint);
            allParams.add(createContourParams(prepared, base));
        }
        return allParams;
    }
}
