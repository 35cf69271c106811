package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.NoEntry;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingLoop;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Contour operation that cuts in helical spirals.
 * The tool follows the contour path while descending, with depth-of-cut per revolution.
 */
public class HelicalContourOperation extends ContourOperation {

    public HelicalContourOperation(UUID id, String name, @Nullable Path edge,
            @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public HelicalContourOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public HelicalContourOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        return false;
    }

    @Override
    protected EntryStrategy resolveEntryStrategy() {
        // The helix itself ramps the tool down, so no separate entry move is added.
        return new NoEntry();
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        // Handle disconnected tool paths - each gets its own set of cutting groups
        List<ContourParams> allParams = resolveAllParams();
        if (allParams.isEmpty()) {
            throw new IllegalStateException("No valid tool paths could be generated");
        }

        List<CuttingGroup> groups = new ArrayList<>();

        for (int piece = 0; piece < allParams.size(); piece++) {
            ContourParams params = allParams.get(piece);
            // Compute the depth range for all cutting phases
            double totalDepth = params.startDepth() - params.endDepth();
            double finishPass = params.finishPass();
            double roughingDepth = totalDepth - finishPass;
            // Roughing stops finishPass above the bottom, and the finish spiral covers that last
            // slice.
            double roughingEndZ = params.endDepth() + finishPass;
            double finalZ = params.endDepth();

            // 1. Spiral cuts for roughing depth (all depth, minus finish)
            int fullRevolutions = 0;
            if (roughingDepth > 0) {
                // ceil makes every revolution at most depthOfCut deep: 18 mm at 5 mm gives 4
                // revolutions of 4.5 mm.
                fullRevolutions = (int) Math.ceil(roughingDepth / params.depthOfCut());
            }

            if (fullRevolutions > 0) {
                CuttingLine roughingLine = HelicalLineBuilder.build(
                        params.toolPath(),
                        params.startDepth(),
                        roughingEndZ,
                        fullRevolutions,
                        params.tabZ(),
                        params.tabIntervals());
                groups.add(new CuttingGroup(List.of(roughingLine)));
            }

            // 2. Single spiral cut for finish pass (same geometry, deeper Z)
            if (finishPass > 0) {
                CuttingLine finishLine = HelicalLineBuilder.build(
                        params.toolPath(),
                        roughingEndZ,
                        finalZ,
                        1,
                        params.tabZ(),
                        params.tabIntervals());
                groups.add(new CuttingGroup(List.of(finishLine)));
            }

            // 3. Contour pass at end depth for final cleanup (same geometry, deeper Z)
            // Use tabs loop if contour goes deeper than tab top
            boolean needsTabs = (params.tabZ() != null
                    && !params.tabIntervals().isEmpty()
                    && finalZ <= params.tabZ());
            // The helix ends at finalZ with a slope, so a flat loop at that depth removes the ramp
            // left on the floor.
            CuttingLoop cleanupLoop = buildLoopWithOptionalTabs(params, piece, finalZ, needsTabs);
            groups.add(new CuttingGroup(List.of(cleanupLoop)));

            // 4. Spring pass at end depth for dimensional accuracy
            if (params.springPass()) {
                // The spring pass repeats the cleanup loop at the same depth to remove material
                // left by tool deflection.
                CuttingLoop springLoop = buildLoopWithOptionalTabs(params, piece, finalZ, needsTabs);
                groups.add(new CuttingGroup(List.of(springLoop)));
            }
        }

        return groups;
    }

    /**
     * Build a CuttingLoop, with variable-width tab support if needed.
     *
     * <p>
     * When the tool is variable-width and its offset at the tab top differs from
     * its offset at this depth, the tab regions follow a separate path offset for
     * the tool width at the tab top; piece {@code piece} of the tool paths uses
     * the tab path of the same index.
     *
     * <p>
     * Otherwise the standard constant-offset tab loop is used.
     */
    private CuttingLoop buildLoopWithOptionalTabs(
            ContourParams params, int piece, double depth, boolean needsTabs) {
        if (!needsTabs) {
            return CuttingPathConverter.toLoop(params.toolPath(), depth);
        }

        if (params.tool() != null && params.tool().isVariableWidth() && params.tabZ() != null) {
            // Compute contour offset for the tool width at the tab top
            double tabHeight = -params.tabZ();
            double tabToolWidth = params.tool().getWidthAtHeight(tabHeight);
            double tabToolRadius = tabToolWidth / 2.0;
            double tabOffset = computeTotalOffset(
                    params.side(), tabToolRadius, params.userOffset());

            // Compute contour offset for this depth
            double depthToolWidth = params.tool().getWidthAtHeight(-depth);
            double depthToolRadius = depthToolWidth / 2.0;
            double depthOffset = computeTotalOffset(
                    params.side(), depthToolRadius, params.userOffset());

            // Only use variable-width path when tab and contour offsets differ
            if (Math.abs(tabOffset - depthOffset) > 0.001) {
                // Compute the tab-region path at the tab offset
                Path edge = getEdge().orElseThrow(
                        () -> new IllegalStateException("Contour operation requires an edge path"));
                List<Path> tabPaths = edge.offsetToMultiple(tabOffset, JoinStyle.ROUND);
                if (tabPaths != null && !tabPaths.isEmpty()) {
                    // Tab paths are matched to tool-path pieces by index, the last one reused when
                    // there are fewer, and oriented and started the same way as the tool path so the
                    // two stay in step.
                    Path tabPath = ContourParamResolver.prepareToolPath(
                            tabPaths.get(Math.min(piece, tabPaths.size() - 1)), params.wantCCW(),
                            params.entryPoint());

                    return CuttingPathConverter.toLoopWithVariableWidthTabs(
                            params.toolPath(), tabPath, depth,
                            params.tabZ(), params.tabIntervals());
                }
            }
        }

        // Constant-width tool or same offset both regions
        return CuttingPathConverter.toLoopWithTabs(
                params.toolPath(), depth, params.tabZ(), params.tabIntervals());
    }

    // ==================== Copy ====================

    @Override
    public HelicalContourOperation copy() {
        HelicalContourOperation copy = new HelicalContourOperation(getName() + " (Copy)");
        // State is copied after the copy is built, so the fixed name above is replaced only if
        // copyStateTo changes it.
        copyStateTo(copy);
        copyContourStateTo(copy);
        return copy;
    }

    @Override
    public String toString() {
        return "HelicalContourOperation[name=" + getName() + ", side=" + getSide() + "]";
    }
}
