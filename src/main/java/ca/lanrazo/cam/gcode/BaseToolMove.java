package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Concrete representation of a single machine-agnostic tool move/instruction.
 */
public class BaseToolMove implements ToolMove {
    /**
     * A single field serves several move kinds; toolNumber holds the tool for TOOL_CHANGE and the
     * rpm for SPINDLE_SPEED.
     */
    private final MoveType type;
    private final Point3D target;
    private final double feedRate;
    private final Point3D arcCenter;
    private final long dwellTimeMs;
    private final Integer power;
    /**
     * Holds the tool number for TOOL_CHANGE and the spindle rpm for SPINDLE_SPEED; the getters
     * below pick by type.
     */
    private final int toolNumber;
    private final String comment;
    private final boolean silent;
    private final boolean manualToolChange;

    // Private constructor - use static factory methods
    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         Point3D arcCenter) {
        // The shorter constructors fill defaults of no dwell, no power, tool 0, no comment, not
        // silent and not manual.
        this(type, target, feedRate, arcCenter, 0L, null, 0, null, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         Point3D arcCenter, long dwellTimeMs) {
        this(type, target, feedRate, arcCenter, dwellTimeMs, null, 0, null, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         Point3D arcCenter, long dwellTimeMs, Integer power) {
        this(type, target, feedRate, arcCenter, dwellTimeMs, power, 0, null, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         @Nullable Point3D arcCenter, long dwellTimeMs,
                         @Nullable Integer power, int toolNumber) {
        this(type, target, feedRate, arcCenter, dwellTimeMs, power, toolNumber, null, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         @Nullable Point3D arcCenter, long dwellTimeMs,
                         @Nullable Integer power, int toolNumber,
                         @Nullable String comment) {
        this(type, target, feedRate, arcCenter, dwellTimeMs, power, toolNumber, comment, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         @Nullable Point3D arcCenter, long dwellTimeMs,
                         @Nullable Integer power, int toolNumber,
                         @Nullable String comment, boolean silent) {
        this(type, target, feedRate, arcCenter, dwellTimeMs, power, toolNumber, comment, silent, false);
    }

    private BaseToolMove(MoveType type, Point3D target, double feedRate,
                         @Nullable Point3D arcCenter, long dwellTimeMs,
                         @Nullable Integer power, int toolNumber,
                         @Nullable String comment, boolean silent,
                         boolean manualToolChange) {
        // Every move needs a type and a target, so non-motion moves like DWELL, COMMENT and
        // SPINDLE_SPEED are given the origin as a placeholder target.
        if (type == null) {
            throw new IllegalArgumentException("Move type cannot be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null");
        }
        // Validate arc move has center
        if ((type == MoveType.ARC_CW || type == MoveType.ARC_CCW) && arcCenter == null) {
            throw new IllegalArgumentException("Arc moves require an arc center");
        }
        // Validate dwell has positive time
        if (type == MoveType.DWELL && dwellTimeMs <= 0L) {
            throw new IllegalArgumentException("Dwell moves require dwellTimeMs > 0");
        }

        this.type = type;
        this.target = target;
        this.feedRate = feedRate;
        this.arcCenter = arcCenter;
        this.dwellTimeMs = dwellTimeMs;
        this.power = power;
        this.toolNumber = toolNumber;
        this.comment = comment;
        this.silent = silent;
        this.manualToolChange = manualToolChange;
    }

    // Static factory methods

    /**
     * Creates a rapid move.
     */
    public static BaseToolMove rapid(Point3D target) {
        // Rapids carry a feed rate of 0.0; the feed is not used for this type.
        return new BaseToolMove(MoveType.RAPID, target, 0.0, null);
    }

    /**
     * Creates a linear cutting move.
     */
    public static BaseToolMove linear(Point3D target, double feedRate) {
        return new BaseToolMove(MoveType.LINEAR, target, feedRate, null);
    }

    /**
     * Creates a traverse (non-cutting) move at a controlled feedRate.
     */
    public static BaseToolMove traverse(Point3D target, double feedRate) {
        return new BaseToolMove(MoveType.TRAVERSE, target, feedRate, null);
    }

    /**
     * Creates a clockwise arc cutting move.
     */
    public static BaseToolMove arcCW(Point3D target, Point3D center, double feedRate) {
        return new BaseToolMove(MoveType.ARC_CW, target, feedRate, center);
    }

    /**
     * Creates a counter-clockwise arc cutting move.
     */
    public static BaseToolMove arcCCW(Point3D target, Point3D center, double feedRate) {
        return new BaseToolMove(MoveType.ARC_CCW, target, feedRate, center);
    }

    /**
     * Creates a linear cutting move with laser power.
     */
    public static BaseToolMove linearWithPower(Point3D target, double feedRate, int power) {
        // A null power means no power word; here it is always set, and toString shows it as "
        // S<power>" for LINEAR.
        return new BaseToolMove(MoveType.LINEAR, target, feedRate, null, 0L, power);
    }

    /**
     * Creates a clockwise arc cutting move with laser power.
     */
    public static BaseToolMove arcCWWithPower(Point3D target, Point3D center, double feedRate, int power) {
        return new BaseToolMove(MoveType.ARC_CW, target, feedRate, center, 0L, power);
    }

    /**
     * Creates a counter-clockwise arc cutting move with laser power.
     */
    public static BaseToolMove arcCCWWithPower(Point3D target, Point3D center, double feedRate, int power) {
        return new BaseToolMove(MoveType.ARC_CCW, target, feedRate, center, 0L, power);
    }

    /**
     * Creates a dwell (pause) move.
     * @param milliseconds Dwell duration in milliseconds (must be > 0)
     */
    public static BaseToolMove dwell(long milliseconds) {
        // Target is the origin only because target may not be null; a dwell does not move.
        return new BaseToolMove(MoveType.DWELL, new Point3D(0, 0, 0), 0.0, null, milliseconds);
    }

    /**
     * Creates a tool change command.
     * @param position Position to move to before tool change
     * @param toolNumber Tool number to switch to
     */
    public static BaseToolMove toolChange(Point3D position, int toolNumber) {
        return new BaseToolMove(MoveType.TOOL_CHANGE, position, 0.0, null, 0L, null, toolNumber);
    }

    /**
     * Creates a tool change with a human-readable label for the tool.
     * @param position Position to move to before tool change
     * @param toolNumber Tool number to switch to
     * @param label Human-readable tool name (e.g. "1/4in endmill") for operator instructions
     */
    public static BaseToolMove toolChange(Point3D position, int toolNumber, @Nullable String label) {
        return new BaseToolMove(MoveType.TOOL_CHANGE, position, 0.0, null, 0L, null, toolNumber, label);
    }

    /**
     * Creates a tool change with a human-readable label and manual tool change flag.
     */
    public static BaseToolMove toolChange(Point3D position, int toolNumber, @Nullable String label, boolean manualToolChange) {
        // The only factory that sets manualToolChange; the other tool change factories leave it
        // false.
        return new BaseToolMove(MoveType.TOOL_CHANGE, position, 0.0, null, 0L, null, toolNumber, label, false, manualToolChange);
    }

    /**
     * Creates a silent tool change.
     * @param position Position to move to before tool change
     * @param toolNumber Tool number
     * @param label Human-readable tool name for the operator comment line
     */
    public static BaseToolMove silentToolChange(Point3D position, int toolNumber, @Nullable String label) {
        // Sets silent to true; the label is still stored as the comment.
        return new BaseToolMove(MoveType.TOOL_CHANGE, position, 0.0, null, 0L, null, toolNumber, label, true);
    }

    /**
     * Creates a comment/annotation.
     */
    public static BaseToolMove comment(String text) {
        // The text is not checked, so a null comment is accepted and toString prints it as an
        // empty string.
        return new BaseToolMove(MoveType.COMMENT, new Point3D(0, 0, 0), 0.0, null, 0L, null, 0, text);
    }

    /**
     * Creates a spindle speed command.
     * @param rpm Spindle speed in RPM
     */
    public static BaseToolMove spindleSpeed(int rpm) {
        // The rpm is stored in the toolNumber field; getSpindleRpm reads it back only for this
        // type.
        return new BaseToolMove(MoveType.SPINDLE_SPEED, new Point3D(0, 0, 0), 0.0, null, 0L, null, rpm);
    }

    @Override
    public long getDwellTimeMs() {
        return dwellTimeMs;
    }

    @Override
    public MoveType getType() {
        return type;
    }

    @Override
    public Point3D getTarget() {
        return target;
    }

    @Override
    public double getFeedRate() {
        return feedRate;
    }

    @Override
    public Point3D getArcCenter() {
        return arcCenter;
    }

    @Override
    public Integer getPower() {
        return power;
    }

    @Override
    public int getToolNumber() {
        // Returns 0 for every type other than TOOL_CHANGE, including SPINDLE_SPEED, whose shared
        // field holds rpm.
        return type == MoveType.TOOL_CHANGE ? toolNumber : 0;
    }

    @Override
    public int getSpindleRpm() {
        // Reads the shared toolNumber field, which for SPINDLE_SPEED holds the rpm.
        return type == MoveType.SPINDLE_SPEED ? toolNumber : 0;
    }

    @Override
    @Nullable
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public boolean isManualToolChange() {
        return manualToolChange;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BaseToolMove that = (BaseToolMove) obj;
        // comment, silent and manualToolChange are left out, so two tool changes differing only in
        // label or those flags are equal.
        return Double.compare(feedRate, that.feedRate) == 0 &&
               dwellTimeMs == that.dwellTimeMs &&
               toolNumber == that.toolNumber &&
               type == that.type &&
               Objects.equals(target, that.target) &&
               Objects.equals(arcCenter, that.arcCenter) &&
               Objects.equals(power, that.power);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hashCode consistent with it.
        return Objects.hash(type, target, feedRate, arcCenter, dwellTimeMs, power, toolNumber);
    }

    @Override
    public String toString() {
        // The switch has no default, so a new MoveType constant must get a case here or this stops
        // compiling.
        return switch (type) {
            case RAPID -> "RAPID -> " + target;
            case LINEAR -> "LINEAR -> " + target + " F" + feedRate + (power != null ? " S" + power : "");
            case TRAVERSE -> "TRAVERSE -> " + target + " F" + feedRate;
            case ARC_CW -> "ARC_CW -> " + target + " center=" + arcCenter;
            case ARC_CCW -> "ARC_CCW -> " + target + " center=" + arcCenter;
            case DWELL -> "DWELL " + dwellTimeMs + "ms";
            case TOOL_CHANGE -> "TOOL_CHANGE T" + toolNumber;
            case COMMENT -> "COMMENT \"" + (comment != null ? comment : "") + "\"";
            case SPINDLE_SPEED -> "SPINDLE_SPEED S" + toolNumber;
        };
    }

}
