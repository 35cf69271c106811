package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered sequence of tool moves, consumed by {@link GCodeGenerator} to produce G-code.
 *
 * <p>A toolpath knows nothing about the output G-code dialect or machine configuration —
 * that is the generator's responsibility. It describes <em>what</em> moves the tool must
 * make, not <em>how</em> they are emitted.
 *
 * <p>Moves are stored in an ordered {@link List} (insertion order). Implementations must contain
 * no null elements.
 */
public interface Toolpath {

    // =========================================================================
    // Required accessor
    // =========================================================================

    /**
     * The ordered sequence of tool moves.
     *
     * @return the tool moves in execution order; never {@code null}
     */
    List<ToolMove> getMoves();

    // =========================================================================
    // Derived accessors (default methods)
    // =========================================================================

    /**
     * The total number of tool moves in this toolpath.
     */
    default int getMoveCount() {
        return getMoves().size();
    }

    /**
     * Whether this toolpath contains no moves.
     */
    default boolean isEmpty() {
        return getMoves().isEmpty();
    }

    /**
     * The tool's last position — the target of the final move, regardless of its kind.
     *
     * @return the endpoint of the final move
     * @throws IllegalStateException if the toolpath has no moves
     */
    default Point3D getExitPoint() {
        List<ToolMove> moves = getMoves();
        if (moves.isEmpty()) {
            throw new IllegalStateException("Cannot get exit point from empty toolpath");
        }
        // This returns the target of the last move whatever its kind, so a trailing DWELL or
        // COMMENT returns that move's target.
        return moves.get(moves.size() - 1).getTarget();
    }

    /**
     * Count of <em>cutting</em> moves ({@link ToolMove#isCutting()}).
     */
    default int getCuttingMoveCount() {
        return (int) getMoves().stream()
                .filter(ToolMove::isCutting)
                .count();
    }

    /**
     * Count of rapid moves ({@link ToolMove#isRapid()}).
     */
    default int getRapidMoveCount() {
        return (int) getMoves().stream()
                .filter(ToolMove::isRapid)
                .count();
    }

    /**
     * Estimated execution duration derived from the geometry and feed rates of the moves,
     * starting from the origin.
     *
     * <ul>
     *   <li><b>Cutting segments:</b> path length / feed rate.</li>
     *   <li><b>Rapid segments:</b> Euclidean distance / a conservative rapid rate.</li>
     *   <li><b>Dwell moves:</b> {@code getDwellTimeMs()} directly.</li>
     *   <li><b>Tool changes and non-positional moves</b> are skipped and do not change the
     *       tracked position.</li>
     * </ul>
     *
     * @return estimated execution time in seconds; {@code 0.0} for empty toolpaths
     */
    default double getEstimatedDurationSeconds() {
        double totalSeconds = 0.0;
        // The estimate assumes the tool starts at the origin, so the first move's distance is
        // measured from (0,0,0).
        Point3D current = new Point3D(0, 0, 0);

        for (ToolMove move : getMoves()) {
            // This check runs before the positional test, because TOOL_CHANGE counts as positional
            // and would otherwise be timed and move the tracked position.
            if (move.getType() == ToolMove.MoveType.TOOL_CHANGE) {
                continue;
            }
            if (move.isDwell()) {
                // Example: 1500 ms adds 1.5 s.
                totalSeconds += move.getDwellTimeMs() / 1000.0;
                continue; // position does not change on a dwell
            }
            if (!move.isPositional()) {
                continue;
            }
            totalSeconds += motionSeconds(move, current);
            current = move.getTarget();
        }

        return totalSeconds;
    }

    /**
     * Time in seconds to traverse a single positional move from {@code current}.
     *
     * <p>Rapids use the conservative rapid rate; arcs follow the arc path at the
     * commanded feed rate; all other moves use straight-line distance at the
     * commanded feed rate. A non-positive feed rate on a non-rapid move contributes
     * zero time.
     */
    private static double motionSeconds(ToolMove move, Point3D current) {
        Point3D target = move.getTarget();
        if (move.isRapid()) {
            // A fixed rapid rate in units/min is used regardless of the machine. Example: 100
            // units takes 100 / 5000 × 60 = 1.2 s. TRAVERSE is not rapid and is timed at its feed
            // rate.
            final double rapidFeedRate = 5000.0;
            double distance = current.distance(target);
            return (distance / rapidFeedRate) * 60.0;
        }
        // An arc with no centre falls back to straight-line distance.
        if (move.isArc() && move.getArcCenter() != null) {
            return arcMotionSeconds(move, current, target);
        }
        double feedRate = move.getFeedRate();
        return (feedRate > 0) ? (current.distance(target) / feedRate) * 60.0 : 0.0;
    }

    /**
     * Arc length in the XY plane traversed at the commanded feed rate; the Z rise over
     * the arc is combined with it as a helical path at the same feed rate.
     */
    private static double arcMotionSeconds(ToolMove move, Point3D current, Point3D target) {
        Point3D c = move.getArcCenter();
        double r1 = Math.hypot(current.x() - c.x(), current.y() - c.y());
        double r2 = Math.hypot(target.x() - c.x(), target.y() - c.y());
        // Averaging the radii absorbs small start and end radius mismatches.
        double r = (r1 + r2) / 2.0;
        double a1 = Math.atan2(current.y() - c.y(), current.x() - c.x());
        double a2 = Math.atan2(target.y() - c.y(), target.x() - c.x());
        double sweep = a2 - a1;
        final boolean clockwise = move.getType() == ToolMove.MoveType.ARC_CW;
        if (clockwise) {
            // This forces the sweep sign to match the direction. Coincident start and end angles
            // give a full circle.
            if (sweep >= 0) sweep -= 2 * Math.PI;
        } else {
            if (sweep <= 0) sweep += 2 * Math.PI;
        }
        double arcLen = Math.abs(sweep) * r;
        double dz = target.z() - current.z();
        // Example: a quarter arc of radius 10 gives 15.71; with a dz of 5 the helical length is
        // √(246.7 + 25) ≈ 16.48.
        double totalDist = Math.sqrt(arcLen * arcLen + dz * dz);
        double feedRate = move.getFeedRate();
        return (feedRate > 0) ? (totalDist / feedRate) * 60.0 : 0.0;
    }

    /**
     * Distinct tool numbers across all {@link ToolMove.MoveType#TOOL_CHANGE} moves.
     *
     * @return the number of distinct tool numbers; {@code 0} if no tool-change move is
     *         present
     */
    default int getDistinctToolCount() {
        Set<Integer> tools = new HashSet<>();
        for (ToolMove m : getMoves()) {
            if (m.getType() == ToolMove.MoveType.TOOL_CHANGE) {
                // A set is used, so repeated changes to the same tool count once.
                tools.add(m.getToolNumber());
            }
        }
        return tools.size();
    }

    // =========================================================================
    // Tool family discriminator
    // =========================================================================

    /**
     * The tool family this toolpath was generated for; {@link ToolType#ROTARY} by default.
     *
     * @return the tool type
     */
    default ToolType getToolType() {
        return ToolType.ROTARY;
    }
}
