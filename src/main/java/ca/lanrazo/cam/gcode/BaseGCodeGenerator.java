package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.Units;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Abstract base class for G-code generators.
 * Contains common logic and defines expansion points for dialect-specific implementations.
 */
public abstract class BaseGCodeGenerator implements GCodeGenerator {

    /**
     * Units are those of the G21 millimetre mode the preamble sets.
     */
    protected static final double MIN_FEED_RATE = 20.0;
    protected static final double DEFAULT_SAFE_Z = 25.0;

    protected final Machine machine;
    protected final double safeZ;
    private final GcodeLimits limits;

    protected static final String GENERATOR_NAME = "LanraZo";

    /**
     * Create a generator with the given machine and the default safe-Z
     * (``DEFAULT_SAFE_Z``).
     */
    protected BaseGCodeGenerator(Machine machine) {
        this(machine, DEFAULT_SAFE_Z);
    }

    /**
     * Create a generator with the given machine and an explicit safe-Z
     * travel height.
     */
    protected BaseGCodeGenerator(Machine machine, double safeZ) {
        this.machine = machine;
        this.safeZ = safeZ;
        // Feed formatting and RPM clamping are derived from the machine once, at construction.
        this.limits = new GcodeLimits(machine);
    }

    /**
     * Bounds of a toolpath: minimum and maximum X, Y, Z coordinates.
     */
    public record Bounds(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {

        /**
         * Format bounds as a human-readable string.
         */
        public String format() {
            return String.format("X[%.4f, %.4f] Y[%.4f, %.4f] Z[%.4f, %.4f]",
                minX, maxX, minY, maxY, minZ, maxZ);
        }
    }

    /**
     * Calculate bounds of a toolpath. Delegates to the package-level
     * {@link ToolpathBounds} helper.
     *
     * @return bounds, or null when none can be computed.
     */
    @Nullable
    protected Bounds calculateBounds(Toolpath toolpath, Point3D startPosition) {
        return ToolpathBounds.compute(toolpath, startPosition);
    }

    /** Format a feed rate using this machine's G-code limits. */
    protected String formatFeedRate(double feedRate) {
        return limits.formatFeedRate(feedRate);
    }

    /**
     * Return the requested spindle RPM clamped to this machine's limits.
     */
    protected int clampRpm(int requestedRpm) {
        return limits.clampRpm(requestedRpm);
    }

    /**
     * Generate G-code for a toolpath. Template Method: subclasses override
     * emission hooks to vary G-code per dialect; the per-move walker is
     * shared via {@link GcodeMoveWriter}.
     */
    @Override
    public final GCode generate(Toolpath toolpath) {
        // Final so every dialect shares the same move walker and varies only through the hooks.
        return new GcodeMoveWriter(this).write(toolpath);
    }

    /**
     * Whether this dialect uses tape markers. Defaults to {@code false}.
     */
    protected boolean useTapeMarkers() {
        return false;
    }

    /**
     * Emit the program header. Default implementation writes the generator
     * header comment, optional bounds, and modal codes (G21/G90/G17).
     */
    protected void emitPreamble(BaseGCode gcode, @Nullable Bounds bounds) {
        emitGeneratorHeader(gcode, null);
        if (bounds != null) {
            emitComment(gcode, "Bounds: " + bounds.format());
        }
        // Modal codes must come before any motion so coordinates are read as absolute millimetres
        // in the XY plane.
        gcode.addLine("G21" + inlineComment("mm mode"));
        gcode.addLine("G90" + inlineComment("absolute positioning"));
        gcode.addLine("G17" + inlineComment("XY plane"));
    }

    /**
     * Emit the dialect-specific program start that precedes the move stream.
     *
     * @param gcode    G-code under construction
     * @param toolpath the toolpath being generated
     * @param state    generation state
     */
    protected abstract void emitProgramStart(
            BaseGCode gcode, Toolpath toolpath, GenerationState state);

    /**
     * Emit the program footer, once after the move loop completes.
     */
    protected abstract void emitProgramEnd(BaseGCode gcode);

    /**
     * Emit a rapid positioning command with all three axes.
     */
    protected void generateRapid(BaseGCode gcode, Point3D from, Point3D target) {
        // Always emit XYZ for rapids
        gcode.addLine("G0 X" + Units.format(target.x()) +
             " Y" + Units.format(target.y()) +
             " Z" + Units.format(target.z()));
    }

    /**
     * Append S parameter if power is specified.
     */
    protected void appendPower(StringBuilder line, ToolMove move) {
        if (move.getPower() != null) {
            line.append(" S").append(move.getPower());
        }
    }

    /**
     * Hook for a mid-program spindle-speed change. The base implementation
     * emits nothing; dialects that support it override this method.
     *
     * @param gcode  G-code under construction
     * @param newRpm the new spindle RPM
     */
    protected void generateSpindleSpeedChange(BaseGCode gcode, int newRpm) {
    }

    // ------------------------------------------------------------------
    // Comment/inline-comment and provenance-header helpers.
    // All route through the dialect's comment formatting.
    // ------------------------------------------------------------------

    protected final String commentLine(String text) {
        // Comment syntax depends on the dialect, so all comments route through getDialect.
        return getDialect().commentLine(text);
    }

    protected final String inlineComment(String text) {
        return getDialect().inlineComment(text);
    }

    protected final void emitComment(BaseGCode gcode, String text) {
        gcode.addLine(commentLine(text));
    }

    /**
     * Resolve lib-cam's version from the jar's
     * {@code META-INF/maven/<group>/<artifact>/pom.properties}. Returns
     * {@code "dev"} when the resource is missing or has no version.
     */
    protected static String getLibCamVersion() {
        // This reads the Maven pom.properties and falls back to "dev", unlike LibcamVersion, which
        // reads its own resource and falls back to "unknown".
        try (InputStream in = BaseGCodeGenerator.class.getResourceAsStream(
                "/META-INF/maven/ca.lanrazo/lib-cam/pom.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("version");
                if (v != null && !v.isEmpty()) return v;
            }
        } catch (IOException ignored) {
        }
        return "dev";
    }

    /**
     * Emit a single-line provenance header carrying the generator name,
     * lib-cam version and a timestamp.
     *
     * <p>{@code extra} is appended to the main text with a leading
     * space. Pass {@code null} for no suffix.
     */
    protected void emitGeneratorHeader(BaseGCode gcode, @Nullable String extra) {
        // Uses local time without a zone, so identical inputs give different output each run.
        String timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        String v = getLibCamVersion();
        String tag = "LanraZo (lib-cam " + v + ")";
        if (extra != null && !extra.isEmpty()) {
            tag = tag + " " + extra;
        }
        emitComment(gcode, "Generated by " + tag + " at " + timestamp);
    }

    /**
     * {@code true} when {@code toolpath} contains any
     * {@link ToolMove.MoveType#SPINDLE_SPEED} move.
     */
    protected static boolean hasSpindleSpeedMove(Toolpath toolpath) {
        if (toolpath == null) return false;
        for (ToolMove m : toolpath.getMoves()) {
            if (m.getType() == ToolMove.MoveType.SPINDLE_SPEED) return true;
        }
        return false;
    }

    /**
     * Setup reminder: a short comment block naming the first tool to install
     * and, when a positive RPM is given, the spindle speed with a dial hint.
     * Nothing is emitted when neither applies.
     *
     * @param gcode        G-code under construction
     * @param toolpath     toolpath to scan; no emission when null
     * @param openingRpm   spindle RPM, or null; non-positive values omit
     *                     the spindle line
     */
    protected void emitSetupReminder(BaseGCode gcode, Toolpath toolpath,
                                     @Nullable Integer openingRpm) {
        if (toolpath == null) return;
        ToolMove firstToolChange = firstToolChange(toolpath);
        // Zero or negative RPM is treated as absent.
        boolean haveRpm = openingRpm != null && openingRpm > 0;
        // With neither a tool change nor an RPM, no banner is written at all.
        if (firstToolChange == null && !haveRpm) return;

        emitComment(gcode, "--- Before pressing cycle start ---");
        if (firstToolChange != null) {
            emitToolReminder(gcode, firstToolChange);
        }
        if (haveRpm) {
            emitSpindleReminder(gcode, openingRpm);
        }
        emitComment(gcode, "-----------------------------------");
    }

    @Nullable
    private static ToolMove firstToolChange(Toolpath toolpath) {
        for (ToolMove m : toolpath.getMoves()) {
            // Only the first tool change is reminded; later changes are expected to be handled in
            // the move stream.
            if (m.getType() == ToolMove.MoveType.TOOL_CHANGE) return m;
        }
        return null;
    }

    private void emitToolReminder(BaseGCode gcode, ToolMove toolChange) {
        StringBuilder line = new StringBuilder("Install tool T").append(toolChange.getToolNumber());
        String label = toolChange.getComment();
        if (label != null && !label.isEmpty()) {
            line.append(" (").append(label).append(')');
        }
        emitComment(gcode, line.toString());
    }

    private void emitSpindleReminder(BaseGCode gcode, int openingRpm) {
        // Append the Makita dial hint when one exists for this RPM.
        StringBuilder line = new StringBuilder("Spindle: ").append(openingRpm).append(" RPM");
        String dial = SpindleDialHint.makitaForRpm(openingRpm);
        if (dial != null) {
            line.append(" — ").append(dial);
        }
        emitComment(gcode, line.toString());
    }

    /**
     * Mutable per-generation state threaded through the emission hooks.
     *
     * <p>{@code lastFeedRate} tracks the most-recently-emitted F-code.
     */
    protected static class GenerationState {
        /**
         * Null until the first feed is emitted, which forces the first F word to be written.
         */
        String lastFeedRate = null;
    }
}
