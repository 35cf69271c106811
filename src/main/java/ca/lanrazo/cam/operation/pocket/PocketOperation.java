package ca.lanrazo.cam.operation.pocket;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Pocket operation - mills out a closed shape area
 */
public class PocketOperation extends BaseClearingOperation {
    /** Deterministic shape derived from edge/island geometry and tool width. */
    private transient PolygonSet cachedClearingShape;
    /** The edge, islands, tool preset and end depth the cached shape was built from. */
    private transient List<Object> cachedClearingInputs;

    public PocketOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public PocketOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public PocketOperation(String name) {
        super(name);
    }

    @Override
    public Volume getOperationVolume(StockVolume stockVolume) {
        PolygonSet region = getOperationRegion();
        if (region == null) {
            return null;
        }

        // Get depth bounds; a missing start depth means the stock top
        Double startDepthVal = resolveStartDepthValue();
        Double endDepthVal = resolveEndDepthValue();
        // A missing start depth counts as 0.0, taken as the stock top; depths below it are
        // negative.
        double sd = startDepthVal != null ? startDepthVal : 0.0;
        // A missing end depth falls to the full stock thickness below the top, or to -10.0 when no
        // project or stock is set.
        double ed = endDepthVal != null ? endDepthVal
                : (getProject() != null && getProject().getStock() != null ? -getProject().getStock().z() : -10.0);
        // Use a rounded tool volume to account for the tool tip curve
        Volume rounded = roundedToolVolume(stockVolume, region, sd, ed);
        // A null here means the rounded volume could not be built, so the base class volume is
        // used instead.
        if (rounded != null) {
            return rounded;
        }
        // Fallback to the base class implementation
        return super.getOperationVolume(stockVolume);
    }

    @Override
    protected PolygonSet getClearingShape() {
        // The cached shape is reused only while the edge, islands, tool preset and end depth it
        // was built from are unchanged.
        List<Object> inputs = Arrays.asList(getEdge().orElse(null), getIslands(), getToolPreset().orElse(null), resolveEndDepthValue());
        PolygonSet cached = cachedClearingShape;
        if (cached != null && inputs.equals(cachedClearingInputs)) {
            return cached;
        }

        // This throws IllegalStateException when no tool preset resolves or the eroded shape is
        // empty; nothing is cached then, so the next call tries again.
        cached = computeClearingShape();
        cachedClearingShape = cached;
        cachedClearingInputs = inputs;
        return cached;
    }

    /**
     * Unlike getClearingShape, this reports an unusable tool or empty erosion as false instead of
     * throwing.
     */
    public boolean hasClearableRegion() {
        ToolPreset preset = getToolPreset().orElse(null);
        if (preset == null || getProject() == null || getProject().tools().get(preset.getToolId()) == null || getEdge().isEmpty()) {
            return false;
        }
        // The region is inset by the tool radius at the end depth; no outer boundary left means
        // the tool center has nowhere to go.
        return !erodedRegion(toolRadiusAtEndDepth()).outerBoundaries().isEmpty();
    }

    /**
     * Returns the largest clearable outer boundary from the eroded shape.
     */
    @Override
    protected Path getClearingEdge() {
        PolygonSet clearingShape = getClearingShape();

        // An eroded shape can split into several pieces; only the largest by area becomes the
        // clearing edge.
        List<Polygon> outers = clearingShape.outerBoundaries();
        if (outers.isEmpty()) {
            throw new IllegalStateException("Shape has no clearable area left after insetting by the tool radius (the eroded region degenerated to a sliver)");
        }

        // On equal areas the first one listed wins, because the compare is strict.
        Polygon largest = outers.get(0);
        for (int i = 1; i < outers.size(); i++) {
            if (outers.get(i).absArea() > largest.absArea()) {
                largest = outers.get(i);
            }
        }
        return PolygonConverter.toPath(largest, "clearing-edge");
    }

    /**
     * Returns holes from the eroded shape as island paths.
     */
    @Override
    protected List<Path> getClearingIslands() {
        PolygonSet clearingShape = getClearingShape();

        List<Polygon> holes = clearingShape.holes();
        List<Path> islandPaths = new ArrayList<>();
        for (int i = 0; i < holes.size(); i++) {
            // Holes whose path conversion gives null are dropped, and the later index numbers are
            // not shifted to fill the gap.
            Path path = PolygonConverter.toPath(holes.get(i), "clearing-island-" + i);
            if (path != null) {
                islandPaths.add(path);
            }
        }
        return islandPaths;
    }

    /**
     * Compute the eroded clearing shape for a specific tool radius.
     */
    @Override
    protected PolygonSet getClearingShapeForRadius(double toolRadius) {
        return computeClearingShapeForRadius(toolRadius);
    }

    /** Compute the valid clearing shape (eroded edge minus offset islands). */
    private PolygonSet computeClearingShape() {
        ToolPreset preset = getToolPreset().orElse(null);
        if (preset == null || getProject() == null || getProject().tools().get(preset.getToolId()) == null) {
            throw new IllegalStateException("Pocket operation requires a tool preset");
        }
        return computeClearingShapeForRadius(toolRadiusAtEndDepth());
    }

    /**
     * Callers must first check that a tool preset exists and that the project holds its tool; here
     * orElseThrow and a null tool are left unguarded.
     */
    private double toolRadiusAtEndDepth() {
        Tool tool = getProject().tools().get(getToolPreset().orElseThrow().getToolId());
        Double endDepth = resolveEndDepthValue();
        // The end depth is negative below the top, so it is negated to get a height for the tool
        // profile: an end depth of -3.0 reads the width at 3.0.
        double depth = endDepth != null ? -endDepth : 0.0;
        // With a tapered tool the width depends on height, so the radius is taken at the deepest
        // cut, where the tool is tightest against the walls.
        return tool.getWidthAtHeight(depth) / 2.0;
    }

    /**
     * Compute the eroded clearing shape for a specific tool radius.
     */
    private PolygonSet computeClearingShapeForRadius(double toolRadius) {
        // The region can be non-empty and still have no outer boundary; that case is handled in
        // getClearingEdge.
        PolygonSet clearingShape = erodedRegion(toolRadius);
        if (clearingShape.isEmpty()) {
            throw new IllegalStateException("Shape is too small for the selected tool");
        }
        return clearingShape;
    }

    private PolygonSet erodedRegion(double toolRadius) {
        Path edge = getEdge().orElse(null);
        if (edge == null) {
            throw new IllegalArgumentException("Pocket operation requires an edge path");
        }
        PolygonSet cuttingRegion = PolygonConverter.toPolygonSet(edge, new ArrayList<>(getIslands()));
        // A negative offset erodes: every wall and island grows inward by the tool radius, leaving
        // only where the tool center may go.
        return cuttingRegion.offset(-toolRadius, OffsetOptions.defaults().withStrategy(executionStrategy()));
    }

    @Override
    public String toString() {
        return "PocketOperation[name=" + getName() + "]";
    }

    @Override
    public PocketOperation copy() {
        // The cached clearing shape is transient and is not copied; the copy builds its own on
        // first use.
        PocketOperation copy = new PocketOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copyClearingStateTo(copy);
        return copy;
    }

}
