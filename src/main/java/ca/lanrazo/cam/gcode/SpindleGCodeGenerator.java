package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Units;

import javax.annotation.Nullable;

/**
 * Shared post-processor for spindle-driven G-code.
 *
 * <p>Owns:
 * <ul>
 *   <li>Program start — the setup reminder, then the spindle → coolant start sequence</li>
 *   <li>Program end — coolant off, spindle off, safe-Z retract, return to origin and the
 *       dialect's program terminator, driven by the export-time {@code rpm} and
 *       {@code coolant} constructor parameters</li>
 *   <li>Mid-program spindle speed change emission</li>
 * </ul>
 *
 * <p><b>Spindle management:</b> When the active machine profile has
 * {@link Machine#isSpindleControl()} set, the program emits machine-owned
 * {@code M3 S<rpm>} / {@code M5} from the {@code rpm} constructor parameter and waits
 * out {@link Machine#getSpinUpTime()} via {@code G4 P}. When the flag is false, spindle
 * ownership stays with the operator (manual start + {@code M0} pause). The coolant
 * commands are never machine-specific, so the M8 / M7 / M9 requests are emitted whenever
 * the user asked for coolant.
 */
public abstract class SpindleGCodeGenerator extends BaseGCodeGenerator {

    /**
     * Spindle RPM shown in the setup reminder and asserted by the program-start
     * {@code M3}. Null means no specific RPM is known.
     */
    protected final Integer rpm;

    /**
     * Coolant mode commanded on at program start. Null is treated like OFF: no coolant
     * line, no stop.
     */
    protected final Coolant coolant;

    /**
     * Creates a spindle generator bound to a machine, safe Z, and the export-time
     * spindle speed / coolant.
     *
     * @param machine the target machine
     * @param safeZ the user-configured safe Z height
     * @param rpm spindle speed, or null if unspecified
     * @param coolant coolant mode; null is treated as no coolant
     */
    protected SpindleGCodeGenerator(Machine machine, double safeZ,
                                    @Nullable Integer rpm, @Nullable Coolant coolant) {
        super(machine, safeZ);
        this.rpm = rpm;
        this.coolant = coolant;
    }

    /**
     * Terminator for the program-end block. Delegates to the dialect's
     * {@link GCodeDialect#programEndCode()}.
     */
    protected final String programEndCode() {
        return getDialect().programEndCode();
    }

    // =========================================================================
    // Program Wrapper
    // =========================================================================

    /**
     * Emits the program-start sequence in order: the setup reminder, then the
     * spindle-start (skipped when the toolpath carries its own spindle speed moves) and
     * coolant-start M-codes.
     *
     * <ul>
     *   <li>Spindle control on: {@code M3 S<rpm>} (omitted when no RPM is known)
     *       plus {@code G4 P<spinUpTime>} delay</li>
     *   <li>Spindle control off: {@code M0} manual-start pause</li>
     *   <li>Coolant (any mode but OFF/null): the matching on code — M8 for flood,
     *       M7 for mist or air blast</li>
     * </ul>
     */
    @Override
    protected void emitProgramStart(BaseGCode gcode, Toolpath toolpath, GenerationState state) {
        // The reminder receives the unclamped rpm, so it can differ from the S value emitted
        // below.
        emitSetupReminder(gcode, toolpath, rpm);

        // When the toolpath carries its own SPINDLE_SPEED move, that move sets the speed, so the
        // start-up M3 or M0 is not emitted.
        if (!hasSpindleSpeedMove(toolpath)) {
            generateSpindleStart(gcode);
        }
        // Coolant starts after the spindle, and the end sequence reverses that order.
        generateCoolantStart(gcode);
    }

    /**
     * Emits the program-end sequence in order: coolant off, spindle off —
     * reverse of the start sequence — then parks at the safe Z and program origin, and
     * ends the program with the dialect terminator.
     */
    @Override
    protected void emitProgramEnd(BaseGCode gcode) {
        // Coolant stops before the spindle, mirroring the start sequence. The retract and origin
        // move follow so the tool parks with nothing running.
        generateCoolantStop(gcode);
        generateSpindleStop(gcode);
        gcode.addLine("G0 Z" + Units.format(safeZ) + inlineComment("retract"));
        gcode.addLine("G0 X0 Y0" + inlineComment("return to origin"));
        gcode.addLine(programEndCode() + inlineComment("program end"));
    }

    /**
     * Emits the program-start spindle command: {@code M3 S<rpm>} plus the
     * {@link Machine#getSpinUpTime()} dwell when the active profile claims spindle
     * control, falling back to the manual M0 pause otherwise.
     */
    private void generateSpindleStart(BaseGCode gcode) {
        // With no known RPM, neither M3 nor the manual M0 pause is emitted, even on a
        // manual-spindle machine.
        if (rpm == null || rpm <= 0) {
            // No specific RPM known — there is no M3 S0 to emit.
            return;
        }

        int effectiveRpm = clampRpm(rpm);
        if (machine != null && machine.isSpindleControl()) {
            // Automated spindle — machine-owned start. The RPM clamp means this M3 can
            // carry a different S value than the setup reminder.
            gcode.addLine("M3 S" + effectiveRpm + inlineComment("spindle on CW"));
            // How long the spindle takes to reach rpm before the first move.
            double spinUpTime = machine.getSpinUpTime();
            // A zero or negative spin-up time emits no dwell.
            if (spinUpTime > 0) {
                gcode.addLine("G4 P" + Units.format(spinUpTime) + inlineComment("spindle spin-up delay"));
            }
        } else {
            // Manual spindle — hand the speed to the operator and hold until cycle
            // start.
            gcode.addLine("M0" + inlineComment(
                    "Set spindle to " + effectiveRpm + " RPM and press cycle start"));
        }
    }

    /**
     * Emits the program-start coolant command for a requested coolant mode — M8 for
     * flood, M7 for mist/air. The mode is user-selected and never
     * machine-specific, so the command is emitted regardless of the automation flags.
     * No-op for OFF / null.
     */
    private void generateCoolantStart(BaseGCode gcode) {
        if (coolant == null || coolant == Coolant.OFF) {
            return;
        }
        // OFF is handled above. MIST and AIR share M7, and only the inline comment tells them
        // apart.
        switch (coolant) {
            case MIST -> gcode.addLine("M7" + inlineComment("mist coolant on"));
            case STREAM -> gcode.addLine("M8" + inlineComment("flood coolant on"));
            case AIR -> gcode.addLine("M7" + inlineComment("air blast on"));
        }
    }

    /**
     * Emits the program-end coolant off — reverse of {@link #generateCoolantStart} —
     * for any requested coolant mode. No-op for OFF / null.
     */
    private void generateCoolantStop(BaseGCode gcode) {
        if (coolant == null || coolant == Coolant.OFF) {
            return;
        }
        // A single M9 stops every coolant mode.
        gcode.addLine("M9" + inlineComment("coolant off"));
    }

    /**
     * Emits the program-end spindle stop — reverse of {@link #generateSpindleStart}.
     * M5 is emitted only when the machine has spindle control and {@code rpm > 0}.
     * Sequenced after coolant off and before the safe-Z retract.
     */
    private void generateSpindleStop(BaseGCode gcode) {
        // This mirrors the M3 conditions. A spindle that had no M3 because the toolpath carried
        // its own speed move still gets M5 here when the constructor rpm is positive.
        if (rpm == null || rpm <= 0 || machine == null || !machine.isSpindleControl()) {
            return;
        }
        gcode.addLine("M5" + inlineComment("spindle off"));
    }

    /**
     * Emits a mid-program spindle speed change.
     *
     * <p>When the machine claims spindle control, emits the automated M3 form — same
     * S clamp + {@code G4 P} spin-up delay as program start. With the flag off the speed
     * change stays manual: an M0 pause prompts the operator to set the new speed, with a
     * Makita dial hint.
     *
     * @param gcode the program under construction
     * @param newRpm the new spindle speed; non-positive values emit nothing
     */
    @Override
    protected final void generateSpindleSpeedChange(BaseGCode gcode, int newRpm) {
        // Matches the ToolMove default of 0, meaning "no speed declared".
        if (newRpm <= 0) {
            return; // no declared speed — nothing to change to
        }
        int effectiveRpm = clampRpm(newRpm);
        if (machine != null && machine.isSpindleControl()) {
            gcode.addLine("M3 S" + effectiveRpm + inlineComment("spindle on CW"));
            double spinUpTime = machine.getSpinUpTime();
            if (spinUpTime > 0) {
                gcode.addLine("G4 P" + Units.format(spinUpTime) + inlineComment("spindle spin-up delay"));
            }
        } else {
            // The dial hint uses the clamped RPM, so it matches the number shown to the operator.
            String dial = SpindleDialHint.makitaForRpm(effectiveRpm);
            String suffix = (dial != null) ? " (" + dial + ")" : "";
            gcode.addLine("M0" + inlineComment(
                    "Set spindle to " + effectiveRpm + " RPM" + suffix + " and press cycle start"));
        }
    }
}
