package ca.lanrazo.cam.operation.engrave;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Pure geometry derivation for an {@link EngraveOperation}: the XY envelope of the engraving
 * corridor ({@link #region}) and the carved solid it implies ({@link #volume}). Stateless
 * package-private statics; the swept-stroke mechanic lives in {@link EngraveOperation#pathCorridorRegion}.
 */
final class EngraveGeometry {

    private EngraveGeometry() {
    }

    /**
     * The engraving corridor: the followed paths swept by the tool radius at the operation's cutting
     * height. {@code null} when there is no followed path or no tool.
     * A selector-fronted op fans out to the union of its produced faces' regions instead
     * ({@link OperationRegionFanout}).
     */
    @Nullable
    static PolygonSet region(EngraveOperation op) {
        // A selector-fronted op skips the path and tool checks below, so it can yield a region
        // even with no edge or preset.
        if (op.isSelectorFanout()) return OperationRegionFanout.region(op);
        List<Path> paths = followedPaths(op);
        if (paths.isEmpty()) return null;
        Tool tool = resolveTool(op);
        if (tool == null) return null;
        // The tool's width at the cutting height is halved to a radius; a width of 3.0 mm gives a
        // 1.5 mm sweep on each side of the path.
        double toolRadius = tool.getWidthAtHeight(op.resolveCuttingHeight()) / 2.0;
        return op.pathCorridorRegion(paths, toolRadius);
    }

    /**
     * The carved solid: the engraving corridor extruded between the resolved start and end depths.
     * Without a fan-out, {@code null} iff {@link #region} is.
     */
    @Nullable
    static Volume volume(EngraveOperation op, StockVolume stockVolume) {
        // Fan-out is checked before region(op), so its volume never passes through the null-region
        // exit below.
        if (op.isSelectorFanout()) return OperationRegionFanout.volume(op, stockVolume);
        PolygonSet region = region(op);
        if (region == null) return null;
        Double startDepth = op.resolveStartDepthValue();
        Double endDepth = op.resolveEndDepthValue();
        // A missing start depth falls back to 0.0 and a missing end depth to minus the cutting
        // height, so the solid needs neither to be set.
        double sd = startDepth != null ? startDepth : 0.0;
        double ed = endDepth != null ? endDepth : -op.resolveCuttingHeight();
        // Taking max and min lets the depths arrive in either order; start 0 and end -2 give
        // bottomZ -2 and topZ 0.
        double topZ = Math.max(sd, ed);
        double bottomZ = Math.min(sd, ed);
        return stockVolume.polygon(region, bottomZ, topZ);
    }

    // The followed edge plus any islands.
    private static List<Path> followedPaths(EngraveOperation op) {
        List<Path> paths = new ArrayList<>();
        Path edge = op.getEdge().orElse(null);
        if (edge != null) {
            paths.add(edge);
        }
        // Islands follow the edge, so the edge, when present, is always first in the list.
        paths.addAll(op.getIslands());
        return paths;
    }

    @Nullable
    private static Tool resolveTool(EngraveOperation op) {
        ToolPreset preset = op.getToolPreset().orElse(null);
        // Either a missing preset or a missing project yields null instead of an exception, unlike
        // resolveParams.
        if (preset == null || op.getProject() == null) {
            return null;
        }
        // The tool is looked up by id in the project's table each time, so a preset naming no
        // known tool also gives null.
        return op.getProject().tools().get(preset.getToolId());
    }
}
