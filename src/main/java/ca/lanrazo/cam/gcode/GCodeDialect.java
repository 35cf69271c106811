package ca.lanrazo.cam.gcode;

/**
 * Representation of G-code dialects. This can be used to map comments and commands
 * to different control software.
 */
public enum GCodeDialect {
    /**
     * Grbl.
     * No canned cycles, cutter compensation or tool wear compensation support.
     */
    GRBL(
        "; ", "",
        " ; ", "",
        "M30",
        true,   // spindleControl
        true,   // coolantControl
        false,  // cutterCompensation
        true,   // toolLengthOffset
        false,  // toolWearCompensation
        true,   // toolChange
        true,   // probing
        true,   // workCoordinateSystems
        false   // cannedCycles
    ),

    /**
     * grblHAL.
     * Canned cycles, tool length offsets,
     * tool wear compensation, and CRC.
     */
    GRBLHAL(
        "; ", "",
        " ; ", "",
        "M30",
        true,   // spindleControl
        true,   // coolantControl
        true,   // cutterCompensation
        true,   // toolLengthOffset
        true,   // toolWearCompensation
        true,   // toolChange
        true,   // probing
        true,   // workCoordinateSystems
        true    // cannedCycles
    ),

    /**
     * LinuxCNC.
     * Canned cycles, tool length offsets,
     * tool wear compensation, and CRC.
     */
    LINUXCNC(
        "(", ")",
        " (", ")",
        "M2",
        true,   // spindleControl
        true,   // coolantControl
        true,   // cutterCompensation
        true,   // toolLengthOffset
        true,   // toolWearCompensation
        true,   // toolChange
        true,   // probing
        true,   // workCoordinateSystems
        true    // cannedCycles
    );

    private final String commentOpen;
    private final String commentClose;
    private final String inlineCommentOpen;
    private final String inlineCommentClose;
    private final String programEndCode;
    private final boolean spindleControl;
    private final boolean coolantControl;
    private final boolean cutterCompensation;
    private final boolean toolLengthOffset;
    private final boolean toolWearCompensation;
    private final boolean toolChange;
    private final boolean probing;
    private final boolean workCoordinateSystems;
    private final boolean cannedCycles;

    /**
     * Arguments are positional and must follow the order of the feature booleans in each constant
     * above.
     */
    GCodeDialect(String commentOpen, String commentClose,
              String inlineCommentOpen, String inlineCommentClose,
              String programEndCode,
              boolean spindleControl, boolean coolantControl,
              boolean cutterCompensation, boolean toolLengthOffset,
              boolean toolWearCompensation, boolean toolChange,
              boolean probing, boolean workCoordinateSystems,
              boolean cannedCycles) {
        this.commentOpen = commentOpen;
        this.commentClose = commentClose;
        this.inlineCommentOpen = inlineCommentOpen;
        this.inlineCommentClose = inlineCommentClose;
        this.programEndCode = programEndCode;
        this.spindleControl = spindleControl;
        this.coolantControl = coolantControl;
        this.cutterCompensation = cutterCompensation;
        this.toolLengthOffset = toolLengthOffset;
        this.toolWearCompensation = toolWearCompensation;
        this.toolChange = toolChange;
        this.probing = probing;
        this.workCoordinateSystems = workCoordinateSystems;
        this.cannedCycles = cannedCycles;
    }

    /** Wrap a line comment in this dialect's delimiters. */
    public String commentLine(String text) {
        // Parenthesised comments may not nest (LinuxCNC refuses the file), so inner parentheses
        // in the text become square brackets.
        if ("(".equals(commentOpen)) {
            text = text.replace('(', '[').replace(')', ']');
        }
        return commentOpen + text + commentClose;
    }

    /** Wrap an inline/end-of-line comment in this dialect's delimiters. */
    public String inlineComment(String text) {
        // The inline open delimiter starts with a space so the comment can be appended right after
        // a command.
        return inlineCommentOpen + text + inlineCommentClose;
    }

    /** Program end instruction for this dialect */
    public String programEndCode() {
        return programEndCode;
    }

    public boolean supportsSpindleControl() { return spindleControl; }
    public boolean supportsCoolantControl() { return coolantControl; }
    public boolean supportsCutterCompensation() { return cutterCompensation; }
    public boolean supportsToolLengthOffset() { return toolLengthOffset; }
    public boolean supportsToolWearCompensation() { return toolWearCompensation; }
    public boolean supportsToolChange() { return toolChange; }
    public boolean supportsProbing() { return probing; }
    public boolean supportsWorkCoordinateSystems() { return workCoordinateSystems; }
    public boolean supportsCannedCycles() { return cannedCycles; }
}
