package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/// Facade over the planner machinery: owns input validation and the
/// cross-`plan()` overcut tally. Pipeline assembly lives in
/// [PlanRunner]; the voxel probes in [VoxelPlanner].
public class ToolpathPlanner {
	private final double safeZ;
	private final StockVolume stockVolume;
	private final byte materialState;
	private final byte markedState;
	private final Machine machine;
	private final ToolType toolType;
	/**
	 * Accumulates across every plan() call and is never reset by this class.
	 */
	private long overcutVoxelCount;
	private boolean skipRedundantCuts = false;

	private boolean collinearMergeEnabled = true;
	/// Tolerance (mm) below which consecutive collinear moves merge.
	/// Override via [#setCollinearTolerance].
	private double collinearTolerance = 0.001;

	/// Creates a toolpath planner for a rotary tool.
	/// @param safeZ Safe clearance Z for rapid moves
	/// @param stockVolume Stock voxel volume
	/// @param materialState State byte for uncut material
	/// @param markedState State byte for marked material
	/// @param machine Machine configuration (non-null)
	public ToolpathPlanner(
		final double safeZ,
		final StockVolume stockVolume,
		final byte materialState,
		final byte markedState,
		final Machine machine
	) {
		this(safeZ, stockVolume, materialState, markedState, machine, ToolType.ROTARY);
	}

	/// Creates a toolpath planner for the given tool type (null = ROTARY).
	public ToolpathPlanner(
		final double safeZ,
		final StockVolume stockVolume,
		final byte materialState,
		final byte markedState,
		final Machine machine,
		final ToolType toolType
	) {
		// Checked here, before any plan() call, so failures show up at construction time.
		if (stockVolume == null) throw new IllegalArgumentException("stockVolume must not be null");
		if (machine == null) throw new IllegalArgumentException("machine must not be null");
		this.safeZ = safeZ;
		this.stockVolume = stockVolume;
		this.materialState = materialState;
		this.markedState = markedState;
		this.machine = machine;
		// Null falls back to ROTARY so downstream code never sees a null tool type.
		this.toolType = toolType != null ? toolType : ToolType.ROTARY;
		this.overcutVoxelCount = 0;
	}

	/// Gets the total overcut voxel count across all plan() calls.
	public long getOvercutVoxelCount() {
		return overcutVoxelCount;
	}

	/// Skips cut moves that re-traverse already-cut material.
	/// @param enabled true to enable skipping
	public ToolpathPlanner setSkipRedundantCuts(boolean enabled) {
		this.skipRedundantCuts = enabled;
		return this;
	}

	/// Enables or disables collinear-move merging (enabled by default),
	/// using the tolerance set by [#setCollinearTolerance].
	public ToolpathPlanner setCollinearMergeEnabled(boolean enabled) {
		this.collinearMergeEnabled = enabled;
		return this;
	}

	/// Sets the tolerance (mm) used by the collinear-move merge.
	public ToolpathPlanner setCollinearTolerance(double toleranceMm) {
		// No range check here; the value goes straight to PlanRunner.
		this.collinearTolerance = toleranceMm;
		return this;
	}

	/// Plans toolpath from cutting groups. No progress callback.
	public Toolpath plan(final List<CuttingGroup> groups, final Point3D startPosition) {
		return plan(groups, startPosition, null, null, null);
	}

	/// Plans toolpath from cutting groups with a progress callback.
	public Toolpath plan(
		final List<CuttingGroup> groups,
		final Point3D startPosition,
		final @Nullable Consumer<Toolpath> progressCallback
	) {
		return plan(groups, startPosition, progressCallback, null, null);
	}

	/// Plans toolpath from cutting groups with progress and cancellation.
	public Toolpath plan(
		final List<CuttingGroup> groups,
		final Point3D startPosition,
		final @Nullable Consumer<Toolpath> progressCallback,
		final @Nullable Runnable cancelCheck
	) {
		return plan(groups, startPosition, progressCallback, cancelCheck, null);
	}

	/// Plans toolpath from cutting groups with progress, cancellation and
	/// per-group progress.
	public Toolpath plan(
		final List<CuttingGroup> groups,
		final Point3D startPosition,
		final @Nullable Consumer<Toolpath> progressCallback,
		final @Nullable Runnable cancelCheck,
		final @Nullable BiConsumer<Integer, Integer> groupProgress
	) {
		// A new VoxelPlanner and PlanRunner are built on every call, so per-run state does not
		// carry over; only the overcut tally does.
		var voxels = new VoxelPlanner(safeZ, stockVolume, materialState, markedState, toolType);
		var runner = new PlanRunner(
			safeZ, stockVolume, machine, toolType, skipRedundantCuts, voxels,
			collinearMergeEnabled, collinearTolerance);
		var result = runner.run(groups, startPosition, progressCallback, cancelCheck, groupProgress);
		// The tally is added only after run returns; if run throws, that call's overcuts are not
		// counted.
		overcutVoxelCount += voxels.overcutVoxelCount();
		return result;
	}
}
