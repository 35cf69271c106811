package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Emission of cutting moves: collinear-segment merging, engagement-adaptive
 * feed scaling, and the acceleration-aware arc feed cap.
 */
final class MoveEmitter {

	/** Lower bound on the scale applied when reducing a feed rate. */
	private static final double MIN_ENGAGEMENT_FEED_SCALE = 0.25;

	private final Machine machine;
	private final boolean collinearMergeEnabled;
	private final double collinearTolerance;

	MoveEmitter(Machine machine, boolean collinearMergeEnabled, double collinearTolerance) {

		this.machine = machine;
		this.collinearMergeEnabled = collinearMergeEnabled;
		this.collinearTolerance = collinearTolerance;
	}

	/**
	 * Emits a cutting move: G2/G3 when an arc is given, otherwise G1, merging the
	 * linear move into the previous one when they are collinear. A power level is
	 * attached when one was supplied.
	 */
	void emitCuttingMove(List<ToolMove> moves, Point3D target, @Nullable ArcInfo arc, double feedRate,
			@Nullable Integer power) {

		if (arc != null) {
			if (arc.clockwise()) {
				moves.add(power != null ? BaseToolMove.arcCWWithPower(target, arc.center(), feedRate, power)
						: BaseToolMove.arcCW(target, arc.center(), feedRate));
			}
			else {
				moves.add(power != null ? BaseToolMove.arcCCWWithPower(target, arc.center(), feedRate, power)
						: BaseToolMove.arcCCW(target, arc.center(), feedRate));
			}
		}
		else {
			if (!tryMergeLinear(moves, target, feedRate, power)) {
				moves.add(linearMove(target, feedRate, power));
			}
		}
	}

	/**
	 * Merges a new linear target into the previous move if both are G1 at the same
	 * feed rate and power and the three endpoints are collinear within the
	 * configured tolerance. Non-linear predecessors never absorb the next linear.
	 */
	private boolean tryMergeLinear(List<ToolMove> moves, Point3D target, double feedRate, @Nullable Integer power) {

		// At least two moves are needed, because the previous move's start is taken from the
		// target of the move before it.
		if (!collinearMergeEnabled || moves.size() < 2) return false;

		ToolMove last = moves.getLast();
		if (last.getType() != ToolMove.MoveType.LINEAR) return false;
		// Feeds within 0.001 of each other count as equal, so scaled feeds that differ only by
		// rounding can still merge.
		if (Math.abs(last.getFeedRate() - feedRate) >= 0.001) return false;
		if (!Objects.equals(last.getPower(), power)) return false;

		Point3D prevStart = moves.get(moves.size() - 2).getTarget();
		if (!ArcMath.isCollinear(prevStart, last.getTarget(), target, collinearTolerance)) return false;

		// The previous move is replaced by one that reaches straight to the new target, so its
		// intermediate vertex disappears.
		moves.set(moves.size() - 1, linearMove(target, feedRate, power));
		return true;
	}

	/**
	 * Builds a linear tool move, including a power level when one was supplied.
	 */
	static BaseToolMove linearMove(Point3D target, double feedRate, @Nullable Integer power) {

		return power != null ? BaseToolMove.linearWithPower(target, feedRate, power)
				: BaseToolMove.linear(target, feedRate);
	}

	/**
	 * Calculates engagement-adjusted feed rate for a cutting move.
	 * Reduces feed rate when radial engagement exceeds the target.
	 */
	static double engagementAdjustedFeed(EngagementAnalyzer analyzer, Point3D from, Point3D to,
			double baseFeedRate, double targetEngagement) {

		if (targetEngagement <= 0) return baseFeedRate;

		double engagement = analyzer.radialEngagementAtMidpoint(from, to);
		if (engagement <= 0) return baseFeedRate;

		// Scale down proportionally when engagement exceeds the target — never boost above.
		double scale = targetEngagement / engagement;
		// The scale is clamped to [0.25, 1]: the feed is never raised, and a fully buried cutter
		// cannot stall it below a quarter.
		scale = Math.max(MIN_ENGAGEMENT_FEED_SCALE, Math.min(1.0, scale));

		return baseFeedRate * scale;
	}

	/**
	 * Caps an arc's feed so its centripetal acceleration stays within the smaller of
	 * the machine's X and Y accelerations: {@code v = √(a_min · r)}, converted to
	 * mm/min. The feed is only lowered, and never below a quarter of the requested
	 * value. Non-arc moves, non-positive feeds and missing accelerations leave the
	 * feed unchanged.
	 */
	double capArcFeedForAccel(double feedRate, Point3D from, @Nullable ArcInfo arc) {

		if (arc == null || feedRate <= 0) return feedRate;

		double ax = machine.getXAcceleration();
		double ay = machine.getYAcceleration();
		if (ax <= 0 || ay <= 0) return feedRate;

		double aMax = Math.min(ax, ay);

		// XY radius of the arc, measured from the start point.
		double rx = from.x() - arc.center().x();
		double ry = from.y() - arc.center().y();
		double radius = Math.sqrt(rx * rx + ry * ry);
		if (radius <= 0) return feedRate;

		// The square root of mm/s² × mm gives mm/s, and ×60 converts that to mm/min. With a = 500
		// and r = 2, v ≈ 31.6 mm/s ≈ 1897 mm/min.
		double vMaxMmPerMin = Math.sqrt(aMax * radius) * 60.0;
		if (vMaxMmPerMin >= feedRate) return feedRate;

		// This reuses the engagement floor, so a tight arc is never fed below a quarter of the
		// requested rate, even if that exceeds the acceleration limit.
		return Math.max(feedRate * MIN_ENGAGEMENT_FEED_SCALE, vMaxMmPerMin);
	}
}
