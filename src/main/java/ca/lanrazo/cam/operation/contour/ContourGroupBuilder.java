package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.DepthCalculator;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLoop;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Creates the per-pass cutting groups for a contour operation.
 *
 * <p>
 * Owns the depth ladder (depth + finish pass + spring pass), the
 * offset-path generation, tab placement, and the variable-width shoulder
 * clearing pass for V-bit
 * tools. Delegates resolved-parameter extraction to
 * {@link ContourParamResolver} and keeps geometry math ({@link TabCalculator}
 * etc.) out.
 */
final class ContourGroupBuilder {

	private ContourGroupBuilder() {}

	static List<CuttingGroup> createCuttingGroups(ContourOperation op) {
		List<Point3D> offContourTabs = ContourTabs.offContourManualTabs(op);
		// Manual tabs that do not sit on the contour fail the whole operation before any path is
		// built, and the message names only the first such tab.
		if (!offContourTabs.isEmpty()) {
			throw new IllegalStateException(
					ContourTabs.offContourTabMessage(offContourTabs.get(0)));
		}
		ContourOperation.BaseParams base = ContourParamResolver.resolveBaseParams(op);
		List<Double> depths = DepthCalculator.calculatePassesWithFinish(base.startDepth(), base.endDepth(),
				base.depthOfCut(), base.finishPass());
		// The spring pass repeats the final depth once more. It is added only when there is at
		// least one pass, and the list is copied first so the calculator's list is never changed.
		if (base.springPass() && !depths.isEmpty()) {
			depths = new ArrayList<>(depths);
			depths.add(base.endDepth());
		}
		if (base.tool().isVariableWidth()) {
			return createVariableWidthGroups(op, base, depths);
		}
		return createConstantWidthGroups(op, base, depths);
	}

	// ===== Constant-width path =====

	private static List<CuttingGroup> createConstantWidthGroups(ContourOperation op,
			ContourOperation.BaseParams base, List<Double> depths) {
		Path edge = ContourParamResolver.requireEdge(op);
		List<Path> toolPaths = edge.offsetToMultiple(base.totalOffset(), JoinStyle.ROUND);
		if (toolPaths.isEmpty()) {
			throw new IllegalStateException("Path offset resulted in empty path - offset may be too large");
		}
		Point3D entryPoint = op.getEntryPoint().orElse(null);
		Double tabZ = ContourParamResolver.tabZ(base);
		List<CuttingGroup> groups = new ArrayList<>();
		for (Path raw : toolPaths) {
			Path toolPath = ContourParamResolver.prepareToolPath(raw, base.wantCCW(), entryPoint);
			List<TabCalculator.TabInterval> tabIntervals = TabCalculator.calculateIntervals(
					toolPath, base.tabs(), base.toolRadius() * 2.0);
			for (double depth : depths) {
				// Tabs apply only at or below the tab top, which means depth <= tabZ in this Z
				// convention. Passes above tabZ are cut as plain loops even when tab intervals
				// exist.
				boolean passNeedsTabs = tabZ != null && !tabIntervals.isEmpty() && depth <= tabZ;
				CuttingLoop loop = passNeedsTabs
						? CuttingPathConverter.toLoopWithTabs(toolPath, depth, tabZ, tabIntervals)
						: CuttingPathConverter.toLoop(toolPath, depth);
				// Each loop at each depth becomes its own group, ordered by offset path first and
				// then by depth.
				groups.add(new CuttingGroup(List.of(loop)));
			}
		}
		return groups;
	}

	// ===== Variable-width (V-bit / engraving) path =====

	private static List<CuttingGroup> createVariableWidthGroups(ContourOperation op,
			ContourOperation.BaseParams base, List<Double> depths) {
		Path edge = ContourParamResolver.requireEdge(op);
		Point3D entryPoint = op.getEntryPoint().orElse(null);
		Double tabZ = ContourParamResolver.tabZ(base);
		double stepoverFraction = resolveStepoverFraction(op);
		boolean clearShoulders = op.resolveClearShouldersValue();

		List<CuttingGroup> groups = new ArrayList<>();
		double prevToolWidth = 0.0;

		for (int depthIdx = 0; depthIdx < depths.size(); depthIdx++) {
			double depth = depths.get(depthIdx);
			// A V-bit is narrower near its tip, so width is read at -depth. The tool path offset
			// and the stepover both change from pass to pass.
			double toolWidth = base.tool().getWidthAtHeight(-depth);
			double toolRadius = toolWidth / 2.0;
			double offset = ContourOperation.computeTotalOffset(base.side(), toolRadius, base.userOffset());
			double shoulderStepover = toolWidth * stepoverFraction;
			// Shoulder passes need a previous pass, so the first depth never gets one. They are
			// added only when the width grew by at least one stepover since the last depth.
			if (clearShoulders && depthIdx > 0 && toolWidth - prevToolWidth >= shoulderStepover) {
				appendShoulderPasses(groups, edge, base, entryPoint, prevToolWidth, offset, shoulderStepover,
						depthIdx, depths);
			}
			// prevToolWidth starts at 0.0 and is updated only after the main pass, so the shoulder
			// step above always compares against the last depth's width.
			appendMainPass(groups, edge, base, entryPoint, depth, toolWidth, offset, tabZ);
			prevToolWidth = toolWidth;
		}
		// Each offset that collapses is skipped without error, so the operation fails only when no
		// depth produced any path.
		if (groups.isEmpty()) {
			throw new IllegalStateException("No valid tool paths could be generated");
		}
		return groups;
	}

	/**
	 * Shoulder-clearing passes between depths: expand the cut from the previous
	 * depth's tool-path offset to the new one. The clearing loops are repeated
	 * at the Z of every earlier depth.
	 */
	private static void appendShoulderPasses(List<CuttingGroup> groups, Path edge, ContourOperation.BaseParams base,
			@Nullable Point3D entryPoint, double prevToolWidth, double offset, double shoulderStepover,
			int depthIdx, List<Double> depths) {
		List<Path> shoulderPaths = generateShoulderClearing(edge, base, entryPoint,
				prevToolWidth, offset, shoulderStepover);
		if (shoulderPaths.isEmpty()) {
			return;
		}
		List<CuttingLoop> shoulderLoops = new ArrayList<>(shoulderPaths.size());
		for (Path toolPath : shoulderPaths) {
			shoulderLoops.add(CuttingPathConverter.toLoop(toolPath, 0.0));
		}
		// Shoulder loops are built at Z 0 and then copied to every earlier depth (indices below
		// depthIdx), one group per depth; depths at or below the tab top are rebuilt with tabs.
		// The current depth is cut by its own main pass.
		Double tabZ = ContourParamResolver.tabZ(base);
		for (int j = 0; j < depthIdx; j++) {
			List<CuttingLoop> depthLoops = new ArrayList<>(shoulderLoops.size());
			if (tabZ != null && depths.get(j) <= tabZ) {
				double toolWidth = base.tool().getWidthAtHeight(-depths.get(j));
				for (Path toolPath : shoulderPaths) {
					depthLoops.add(tabbedLoop(toolPath, null, 0, base, entryPoint, depths.get(j), tabZ, toolWidth));
				}
			} else {
				for (CuttingLoop loop : shoulderLoops) {
					depthLoops.add(loop.atDepth(depths.get(j)));
				}
			}
			groups.add(new CuttingGroup(new ArrayList<>(depthLoops)));
		}
	}

	/**
	 * The contour pass(es) at this depth, with tabs if the depth is at or below
	 * the tab top.
	 */
	private static void appendMainPass(List<CuttingGroup> groups, Path edge, ContourOperation.BaseParams base,
			@Nullable Point3D entryPoint, double depth, double toolWidth, double offset,
			@Nullable Double tabZ) {
		List<Path> toolPaths = edge.offsetToMultiple(offset, JoinStyle.ROUND);
		if (toolPaths.isEmpty()) {
			return;
		}
		List<Path> tabPaths = resolveTabPaths(edge, base, depth, offset, tabZ);
		// Tabs depend on depth alone. When tabPaths is null, tabbedLoop falls back to plain tabs
		// on the tool path itself.
		boolean passNeedsTabs = tabZ != null && depth <= tabZ;
		for (int i = 0; i < toolPaths.size(); i++) {
			Path toolPath = ContourParamResolver.prepareToolPath(toolPaths.get(i), base.wantCCW(), entryPoint);
			CuttingLoop loop = passNeedsTabs
					? tabbedLoop(toolPath, tabPaths, i, base, entryPoint, depth, tabZ, toolWidth)
					: CuttingPathConverter.toLoop(toolPath, depth);
			groups.add(new CuttingGroup(List.of(loop)));
		}
	}

	/**
	 * The offset paths the tab ledges follow: the tab-height tool's offsets, or
	 * null when there are no tabs, this depth is above the tab top, or the
	 * tab-height offset matches this depth's.
	 */
	private static @Nullable List<Path> resolveTabPaths(Path edge, ContourOperation.BaseParams base, double depth,
			double offset, @Nullable Double tabZ) {
		if (tabZ == null || depth > tabZ) {
			return null;
		}
		double tabToolWidth = base.tool().getWidthAtHeight(-tabZ);
		double tabOffset = ContourOperation.computeTotalOffset(base.side(), tabToolWidth / 2.0, base.userOffset());
		// When the tool width at the tab top gives the same offset as this depth (within 0.001
		// mm), the ledges follow the tool path itself and no separate paths are needed.
		if (Math.abs(tabOffset - offset) <= 0.001) {
			return null;
		}
		return edge.offsetToMultiple(tabOffset, JoinStyle.ROUND);
	}

	private static CuttingLoop tabbedLoop(Path toolPath, @Nullable List<Path> tabPaths, int i,
			ContourOperation.BaseParams base, @Nullable Point3D entryPoint, double depth, Double tabZ,
			double toolWidth) {
		List<TabCalculator.TabInterval> tabIntervals = TabCalculator.calculateIntervals(toolPath, base.tabs(), toolWidth);
		if (tabPaths == null || tabPaths.isEmpty()) {
			return CuttingPathConverter.toLoopWithTabs(toolPath, depth, tabZ, tabIntervals);
		}
		// Tab paths are matched to tool paths by index. If there are fewer tab paths, the last one
		// is reused.
		Path tabPath = ContourParamResolver.prepareToolPath(tabPaths.get(Math.min(i, tabPaths.size() - 1)),
				base.wantCCW(), entryPoint);
		return CuttingPathConverter.toLoopWithVariableWidthTabs(toolPath, tabPath, depth, tabZ, tabIntervals);
	}

	/**
	 * Default stepover for shoulder clearing: 50% of tool diameter. Users
	 * can override via {@code resolveStepoverValue}.
	 */
	private static double resolveStepoverFraction(ContourOperation op) {
		Double stepoverFraction = op.resolveStepoverValue();
		// A null override falls back to 0.5, so a 6 mm wide cut gets a 3 mm shoulder stepover.
		return stepoverFraction != null ? stepoverFraction : 0.5;
	}

	private static List<Path> generateShoulderClearing(Path edge, ContourOperation.BaseParams base,
			@Nullable Point3D entryPoint, double prevToolWidth, double currCenter, double stepover) {
		List<Path> paths = new ArrayList<>();
		double prevCenter = ContourOperation.computeTotalOffset(base.side(), prevToolWidth / 2.0, base.userOffset());
		double span = currCenter - prevCenter;
		// A zero stepover would divide by zero below, and a near-zero span needs no clearing, so
		// both cases return no paths.
		if (stepover <= 0 || Math.abs(span) < 1e-9) {
			return paths;
		}
		// The step count is rounded up so no step is larger than the stepover. Example: a 2.5 mm
		// span with a 1 mm stepover gives 3 steps of about 0.833 mm.
		int steps = (int) Math.ceil(Math.abs(span) / stepover);
		double step = span / steps;
		for (int k = 0; k < steps; k++) {
			// Steps run from the current offset toward the previous one. The previous offset (k =
			// steps) is left out because the earlier pass already cut it.
			double d = currCenter - k * step;
			List<Path> offsetPaths = edge.offsetToMultiple(d, JoinStyle.ROUND);
			for (Path offsetPath : offsetPaths) {
				paths.add(ContourParamResolver.prepareToolPath(offsetPath, base.wantCCW(), entryPoint));
			}
		}
		return paths;
	}

}
