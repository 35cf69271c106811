package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;

import java.util.List;

/**
 * Strategy interface for generating region clearing toolpaths.
 *
 */
public interface ClearingStrategy {

	/** Name of this clearing strategy for display. */
	String getName();

	/**
	 * Generate clearing toolpaths for the given region.
	 *
	 * @param region    the region to clear
	 * @param toolWidth the effective tool width
	 * @param stepover  the stepover distance between passes
	 * @return list of cutting paths in machining order
	 */
	List<CuttingPath> generateClearing(PolygonSet region, double toolWidth, double stepover);

	/**
	 * Configure the execution strategy used while generating this clearing shape.
	 */
	default void setExecutionStrategy(ExecutionStrategy strategy) {
		// No-op by default.
	}
}
