package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Clearing strategy that generates parallel line passes.
 *
 * <p>For conventional cutting every line is reversed.
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>Angle: rotation angle for the line direction (0° = horizontal lines running along X axis)</li>
 * </ul>
 *
 */
public class LineClearingStrategy implements ClearingStrategy {

    private double angle = 0.0;
	private CutDirection cutDirection = CutDirection.CLIMB;
	private ExecutionStrategy strategy = ExecutionStrategy.serial();

	/**
	 * Set the angle for the line direction.
	 *
	 * @param angle angle in degrees (0° = horizontal lines along X axis)
	 * @return this for chaining
	 */
	public LineClearingStrategy setAngle(double angle) {
		this.angle = angle;
		return this;
	}

	/**
	 * Set the cut direction for clearing lines.
	 *
	 * @param cutDirection climb or conventional cutting
	 * @return this for chaining
	 */
	public LineClearingStrategy setCutDirection(CutDirection cutDirection) {
		// A null cut direction falls back to CLIMB, so the field is never null.
		this.cutDirection = cutDirection != null ? cutDirection : CutDirection.CLIMB;
		return this;
	}

	@Override
	public void setExecutionStrategy(ExecutionStrategy strategy) {
		// A null strategy falls back to serial execution.
		this.strategy = strategy != null ? strategy : ExecutionStrategy.serial();
	}

	@Override
	public String getName() {
		return "Line";
	}

	@Override
	public List<CuttingPath> generateClearing(PolygonSet region, double toolWidth, double stepover) {
		// An empty region gives an empty list, not an error; toolWidth is not used here.
		if (region == null || region.isEmpty()) {
			return List.of();
		}

		LineGenerator.GeneratedLines generated = LineGenerator.generateLines(region, stepover, angle, strategy);
		List<LineSegment> segments = generated.segments();

		if (segments.isEmpty()) {
			return List.of();
		}

		// Ordering uses the original line direction, so a conventional reversal applied later
		// keeps this order and flips only each line.
		segments = LineGenerator.orderSegmentsForMachining(segments, generated.directionX(), generated.directionY());

		// Apply cut direction - for conventional cutting, reverse the line direction
		if (cutDirection == CutDirection.CONVENTIONAL) {
			segments = reverseLineDirections(segments);
		}

		List<CuttingPath> result = new ArrayList<>(segments.size());
		for (LineSegment segment : segments) {
			// Z is set to 0.0; depth is applied later by the caller.
			Point3D start = segment.start().withZ(0.0);
			Point3D end = segment.end().withZ(0.0);
			result.add(new CuttingLine(List.of(start, end)));
		}
		return result;
	}

	/**
	 * Reverses the direction of every line for conventional cutting.
	 */
	private List<LineSegment> reverseLineDirections(List<LineSegment> segments) {
		List<LineSegment> reversed = new ArrayList<>(segments.size());
		for (LineSegment seg : segments) {
			reversed.add(LineGenerator.reverse(seg));
		}
		return reversed;
	}

	/**
	 * Get the configured angle.
	 */
	public double getAngle() {
		return angle;
	}

	/**
	 * Get the configured cut direction.
	 */
	public CutDirection getCutDirection() {
		return cutDirection;
	}

	@Override
	public String toString() {
		return "LineClearingStrategy[angle=" + angle + ", cutDirection=" + cutDirection + "]";
	}
}
