package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.Units;

import javax.annotation.Nullable;

/**
 * Iterates the {@link Toolpath} and emits one G-code line per move by dispatching on each
 * move's {@link ToolMove.MoveType} and calling back into the owning generator's policy surface.
 *
 */
final class GcodeMoveWriter {

    /**
     * The owning generator provides the dialect hooks and formatting that this writer calls back
     * into.
     */
    private final BaseGCodeGenerator gen;

    GcodeMoveWriter(BaseGCodeGenerator gen) {
        this.gen = gen;
    }

    /**
     * Generates the complete {@link GCode} object for a toolpath by walking all moves in order.
     *
     * <p>Position tracking starts at {@code (0, 0, safeZ)}.  Non-positional moves and
     * {@code TOOL_CHANGE} moves do not update the current position.</p>
     *
     * @param toolpath the toolpath to translate
     * @return a fully populated {@link GCode} object
     */
    GCode write(Toolpath toolpath) {
        // A fresh state is created per call, so modal feed never carries over from an earlier
        // program.
        BaseGCode gcode = new BaseGCode();
        BaseGCodeGenerator.GenerationState state = new BaseGCodeGenerator.GenerationState();

        // Home position for arc computations and bounds.
        Point3D homePosition = new Point3D(0, 0, gen.safeZ);
        // Bounds are computed before any output because the preamble prints them.
        BaseGCodeGenerator.Bounds bounds = gen.calculateBounds(toolpath, homePosition);

        // The opening and closing % markers are tied to the same flag, so they are always emitted
        // as a pair.
        if (gen.useTapeMarkers()) {
            gcode.addLine("%");
        }

        // The order is preamble, program start, then moves; the laser M4 must come after its unit
        // and mode setup.
        gen.emitPreamble(gcode, bounds);
        gen.emitProgramStart(gcode, toolpath, state);
        gcode.addBlankLine();

        // The first arc's I/J and the first rapid are measured from (0, 0, safeZ).
        Point3D currentPosition = homePosition;

        for (ToolMove move : toolpath.getMoves()) {
            // The move is dispatched with the previous position before the position is updated,
            // because arcs need the start point.
            dispatchMove(gcode, move, currentPosition, state);
            // A tool-change target is never used as a position, so the next arc keeps the last
            // real cutting point.
            if (move.isPositional() && move.getType() != ToolMove.MoveType.TOOL_CHANGE) {
                currentPosition = move.getTarget();
            }
        }

        gcode.addBlankLine();
        gen.emitProgramEnd(gcode);

        if (gen.useTapeMarkers()) {
            gcode.addLine("%");
        }

        return gcode;
    }

    /**
     * Dispatches a single {@link ToolMove} to the appropriate line-generation method based on
     * its {@link ToolMove.MoveType}.
     *
     * <p>Unknown move types are silently skipped.</p>
     */
    private void dispatchMove(BaseGCode gcode, ToolMove move, Point3D from,
                               BaseGCodeGenerator.GenerationState state) {
        // RAPID, DWELL and SPINDLE_SPEED lines do not touch the modal feed state.
        switch (move.getType()) {
            case RAPID -> gen.generateRapid(gcode, from, move.getTarget());
            // TRAVERSE is emitted as a G1 at its own feed, not as a G0.
            case LINEAR, TRAVERSE -> generateLinear(gcode, move, state);
            case ARC_CW -> generateArc(gcode, "G2", move, from, state);
            case ARC_CCW -> generateArc(gcode, "G3", move, from, state);
            case DWELL -> generateDwell(gcode, move);
            case TOOL_CHANGE -> maybeEmitToolChange(gcode, move);
            // Empty or null comments are dropped rather than emitted as a blank comment line.
            case COMMENT -> {
                String comment = move.getComment();
                if (comment != null && !comment.isEmpty()) {
                    gen.emitComment(gcode, comment);
                }
            }
            case SPINDLE_SPEED -> gen.generateSpindleSpeedChange(gcode, move.getSpindleRpm());
            // Types with no case produce no output and raise no error.
            default -> { /* unknown type - skipped */ }
        }
    }

    /**
     * Emits a G1 linear move.
     *
     * <p>The F word is emitted only when it differs from the last commanded value
     * (modal feed-rate state is tracked in {@code state}).</p>
     */
    private void generateLinear(BaseGCode gcode, ToolMove move, BaseGCodeGenerator.GenerationState state) {
        // All three axes are written on every line; only F is modal.
        Point3D target = move.getTarget();
        StringBuilder line = new StringBuilder();
        line.append("G1")
            .append(" X").append(Units.format(target.x()))
            .append(" Y").append(Units.format(target.y()))
            .append(" Z").append(Units.format(target.z()));

        // An out-of-range feed throws from formatFeedRate here and aborts the whole generation.
        appendModalFeed(line, move.getFeedRate(), state);
        // Power is appended after F, so laser lines read G1 X Y Z [F] S.
        gen.appendPower(line, move);

        gcode.addLine(line.toString());
    }

    /**
     * Emits a G2 or G3 arc move in IJ form (center relative to the current start point).
     *
     * <p>The F word is emitted only when it differs from the last commanded value.
     * No K word is emitted.</p>
     *
     * @param cmd "G2" or "G3"
     */
    private void generateArc(BaseGCode gcode, String cmd, ToolMove move, Point3D from,
                              BaseGCodeGenerator.GenerationState state) {
        Point3D target = move.getTarget();
        Point3D center = move.getArcCenter();

        double i = center.x() - from.x();
        double j = center.y() - from.y();

        StringBuilder line = new StringBuilder();
        line.append(cmd)
            .append(" X").append(Units.format(target.x()))
            .append(" Y").append(Units.format(target.y()))
            .append(" Z").append(Units.format(target.z()))
            .append(" I").append(Units.format(i))
            .append(" J").append(Units.format(j));

        appendModalFeed(line, move.getFeedRate(), state);
        gen.appendPower(line, move);

        gcode.addLine(line.toString());
    }

    /**
     * Appends the F word to {@code line} only when the feed rate differs from the last
     * commanded value, and updates the modal state.
     *
     * <p>Rapid moves do not change the modal feed state.</p>
     */
    private void appendModalFeed(StringBuilder line, double feedRate, BaseGCodeGenerator.GenerationState state) {
        // Comparison uses the formatted, possibly clamped string, so two requests clamped to the
        // same cap emit F only once.
        String feedRateStr = gen.formatFeedRate(feedRate);
        if (!feedRateStr.equals(state.lastFeedRate)) {
            line.append(" F").append(feedRateStr);
            state.lastFeedRate = feedRateStr;
        }
    }

    /**
     * Emits a G4 dwell command.
     * Format: {@code G4 P<seconds>} where the input is in milliseconds (converted to seconds).
     */
    private static void generateDwell(BaseGCode gcode, ToolMove move) {
        // A 1500 ms dwell becomes G4 P1.5; the value is in seconds.
        gcode.addLine("G4 P"
            + Units.format(move.getDwellTimeMs() / 1000.0));
    }

    /**
     * Gates tool-change emission on the move's {@code silent} flag.
     *
     * <p>This method decides <em>whether</em> to emit; it delegates
     * the actual <em>how</em> to {@code generateToolChange}.</p>
     *
     * @param move the TOOL_CHANGE move being processed
     */
    private void maybeEmitToolChange(BaseGCode gcode, ToolMove move) {
        // A silent tool change emits nothing, but the position is still left unchanged by write.
        if (move.isSilent()) return;
        // The move's comment field carries the tool name.
        String name = move.getComment();
        generateToolChange(gcode, move.getToolNumber(), name, move.isManualToolChange());
    }

    /**
     * Emits a T/M6 tool-change block: an optional comment with the tool name, the
     * {@code M6 T<n>} command, and (for manual changes) an M0 program pause.
     */
    private void generateToolChange(BaseGCode gcode, int toolNumber, @Nullable String toolName,
                                    boolean manualToolChange) {
        if (toolName != null && !toolName.isEmpty()) {
            gen.emitComment(gcode, "Tool " + toolNumber + ": " + toolName);
        }
        // The M6 line is emitted even when the tool name is missing.
        gcode.addLine("M6 T" + toolNumber);
        // Manual change: pause so the operator can install the tool before resuming.
        if (manualToolChange) {
            // The comment comes before M0 so the operator sees it while the program is paused.
            gen.emitComment(gcode, "Manual tool change — install tool " + toolNumber + ", then resume");
            // M0 stops the program until the operator resumes it.
            gcode.addLine("M0");
        }
    }

}
