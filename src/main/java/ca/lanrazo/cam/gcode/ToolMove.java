package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import javax.annotation.Nullable;

/**
 * A single move in a toolpath, carrying the abstract command metadata a G-code
 * generator needs to emit the right instruction.
 *
 * <p>This interface describes <em>what</em> the move is and the parameters that dictate
 * <em>how</em> it is executed — move type, target position, feed rate, arc center, dwell
 * time, tool number, spindle speed and power level. Formatting concerns are owned by the
 * generators.
 */
public interface ToolMove {

    /**
     * Semantic classification of a tool move, used by generators to derive the correct
     * command sequence.
     */
    enum MoveType {
        /** Rapid positioning move (typically {@code G0}). */
        RAPID,

        /** Linear cutting or plunge move at the commanded feed rate (typically {@code G1}). */
        LINEAR,

        /** Rapid traverse to a new cutting segment. */
        TRAVERSE,

        /** Clockwise arc move at the commanded feed rate (typically {@code G2}). */
        ARC_CW,

        /** Counter-clockwise arc move at the commanded feed rate (typically {@code G3}). */
        ARC_CCW,

        /**
         * Dwell / pause command (typically {@code G4}).
         *
         * <p>The pause duration is supplied by {@link #getDwellTimeMs()}.
         */
        DWELL,

        /**
         * Tool change. The tool number is supplied by {@link #getToolNumber()}.
         */
        TOOL_CHANGE,

        /**
         * Inline comment embedded in the toolpath stream; the text is supplied by
         * {@link #getComment()}.
         */
        COMMENT,

        /**
         * Mid-program spindle speed change. The target RPM is supplied by
         * {@link #getSpindleRpm()}; the move carries no position.
         */
        SPINDLE_SPEED,
    }

    // =========================================================================
    // Required accessors
    // =========================================================================

    /**
     * The move classification driving which command is emitted.
     *
     * @return the move type
     */
    MoveType getType();

    /**
     * The target position for this move. For arc moves this is the arc end point.
     *
     * @return the target point
     */
    Point3D getTarget();

    /**
     * The commanded feed rate for cutting moves, in units/min. A non-positive value
     * contributes no time to duration estimates.
     *
     * @return the feed rate in units/min
     */
    double getFeedRate();

    /**
     * The absolute arc centre point for {@link MoveType#ARC_CW} and
     * {@link MoveType#ARC_CCW} moves; callers check it against {@code null} before use.
     *
     * @return the arc centre
     */
    Point3D getArcCenter();

    // =========================================================================
    // Derived accessors (default methods)
    // =========================================================================

    /**
     * Whether this is a rapid move ({@link MoveType#RAPID}).
     */
    default boolean isRapid() {
        return getType() == MoveType.RAPID;
    }

    /**
     * Whether this is a cutting (feed) move ({@link MoveType#LINEAR}, {@link MoveType#ARC_CW},
     * or {@link MoveType#ARC_CCW}).
     *
     * <p>Derived from {@link #getType()} by exclusion of every non-cutting kind.
     */
    default boolean isCutting() {
        MoveType t = getType();
        // Exclusion means any new MoveType counts as cutting unless it is added to this list.
        return t != MoveType.RAPID
                && t != MoveType.DWELL
                && t != MoveType.TRAVERSE
                && t != MoveType.COMMENT
                && t != MoveType.TOOL_CHANGE
                && t != MoveType.SPINDLE_SPEED;
    }

    /**
     * Whether this is a dwell / pause move ({@link MoveType#DWELL}).
     */
    default boolean isDwell() {
        return getType() == MoveType.DWELL;
    }

    /**
     * Whether this move carries a meaningful machine position ({@code true}) or is a
     * message-only command with no positional component ({@code false}).
     *
     * <p>{@code DWELL}, {@code COMMENT}, and {@code SPINDLE_SPEED} are non-positional; every
     * other move type is positional.
     */
    default boolean isPositional() {
        return switch (getType()) {
            // TOOL_CHANGE and TRAVERSE stay positional. Callers that skip tool changes do so
            // explicitly.
            case DWELL, COMMENT, SPINDLE_SPEED -> false;
            default -> true;
        };
    }

    /**
     * Whether this is an arc move ({@link MoveType#ARC_CW} or {@link MoveType#ARC_CCW}).
     */
    default boolean isArc() {
        return getType() == MoveType.ARC_CW || getType() == MoveType.ARC_CCW;
    }

    // =========================================================================
    // Optional accessors (default to "not applicable")
    // =========================================================================

    /**
     * The per-move power level, or {@code null} if power is not specified.
     *
     * @return a power value, or {@code null} if power is not specified
     */
    @Nullable
    default Integer getPower() {
        return null;
    }

    /**
     * Dwell duration in milliseconds for {@link MoveType#DWELL} moves; {@code 0} by default.
     *
     * @return the dwell duration in milliseconds
     */
    default long getDwellTimeMs() {
        return 0L;
    }

    /**
     * The tool number for {@link MoveType#TOOL_CHANGE} moves; 0 by default.
     *
     * @return the tool number, or 0 when not applicable
     */
    default int getToolNumber() {
        return 0;
    }

    /**
     * The absolute spindle RPM a {@link MoveType#SPINDLE_SPEED} move declares; 0 by default,
     * meaning the move declares no speed.
     *
     * @return the speed in RPM, or 0 when not applicable
     */
    default int getSpindleRpm() {
        return 0;
    }

    /**
     * Optional text comment for this move.
     *
     * @return the comment text, or {@code null} when this move has no comment
     */
    @Nullable
    default String getComment() {
        return null;
    }

    /**
     * Whether this move is a silent positioning move; {@code false} by default.
     *
     * @return {@code true} if this move is silent
     */
    default boolean isSilent() {
        return false;
    }

    /**
     * Whether this move is a manual (operator-performed) tool change; {@code false} by
     * default.
     *
     * @return {@code true} if this tool change is manual
     */
    default boolean isManualToolChange() {
        return false;
    }
}
