package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.ToolPreset;

import javax.annotation.Nullable;

/**
 * Exports a {@link Project} to a {@link GCode} artifact, selecting the correct
 * generator type (rotary vs. laser) from the toolpath's tool type.
 *
 * <p>This class serves as the single place that converts a project's CAM state into a G-code
 * artifact. It bridges the gap between the pure-domain {@link Project} model and the
 * output-format-specific {@link GCodeGenerator} implementations.
 */
public class ProjectGCodeExporter {

    /**
     * Exports a project to a G-code artifact in the given dialect.
     *
     * <p>The project must carry a non-null {@link Machine}; the toolpath's tool type
     * determines whether a rotary or laser generator is created.
     *
     * @param project the project to export; must not be null
     * @param dialect the target G-code dialect; must not be null
     * @param filename a descriptive name for the generated G-code file
     * @return the in-memory G-code artifact, or null if the project has no toolpath
     * @throws IllegalArgumentException if {@code project} or {@code dialect} is null
     * @throws IllegalStateException if the project has no machine configured
     *         (i.e. {@code project.getMachine()} is null)
     */
    public GCode export(Project project, GCodeDialect dialect, String filename) {
        // Both overloads repeat this check, so each one can be called on its own without a second
        // guard.
        if (project == null) {
            throw new IllegalArgumentException("Project cannot be null");
        }
        if (dialect == null) {
            throw new IllegalArgumentException("Dialect cannot be null");
        }

        // The null-toolpath check comes before any generator is built, so a project with no
        // machine and no toolpath returns null rather than throwing.
        Toolpath toolpath = project.generation().getToolpath();
        if (toolpath == null) {
            return null; // project does not yet have a generated toolpath
        }

        // Generator selection throws IllegalStateException here when the project has no machine;
        // the delegate then sees a matching tool type and uses this generator as-is.
        return export(project, generatorFor(project, toolpath.getToolType(), dialect), filename);
    }

    /**
     * Exports a project to a G-code artifact using an explicitly supplied generator.
     *
     * <p>The supplied generator is used as-is when its tool type matches the toolpath's.
     * Otherwise (for instance, a caller injects a rotary generator into a laser
     * project by mistake), the exporter recreates the generator from the project's
     * {@code Machine}, reusing the machine's dialect or, failing that, the supplied
     * generator's.
     *
     * @param project the project to export; must not be null
     * @param generator the generator that will process the toolpath; must not be null
     * @param filename a descriptive name for the generated G-code file
     * @return the in-memory G-code artifact, or null if the project has no toolpath
     * @throws IllegalArgumentException if {@code project} or {@code generator} is null
     * @throws IllegalStateException if a correct generator cannot be created from the
     *         project's machine (e.g. no machine configured)
     */
    public GCode export(Project project, GCodeGenerator generator, String filename) {
        if (project == null) {
            throw new IllegalArgumentException("Project cannot be null");
        }
        if (generator == null) {
            throw new IllegalArgumentException("Generator cannot be null");
        }

        Toolpath toolpath = project.generation().getToolpath();
        if (toolpath == null) {
            return null; // project does not yet have a generated toolpath
        }

        ToolType toolpathType = toolpath.getToolType();
        // Tool types are enum constants, so reference equality is exact. On a mismatch the machine
        // is required, and a missing machine throws even though a generator was supplied.
        GCodeGenerator effective = (generator.getToolType() == toolpathType)
                ? generator
                : generatorFor(project, toolpathType, dialectOf(project, generator));

        return effective.generate(toolpath);
    }

    /**
     * Resolves the dialect to reuse when recreating a generator: the machine's configured
     * dialect wins, then the supplied generator's, then {@link GCodeDialect#GRBL}.
     */
    private static GCodeDialect dialectOf(Project project, GCodeGenerator generator) {
        // The machine is optional here, unlike in generatorFor, because a missing machine only
        // lowers the dialect's priority.
        Machine machine = project.getMachine();
        GCodeDialect dialect = machine != null ? machine.getGcodeDialect() : null;
        if (dialect == null) {
            dialect = generator.getDialect();
        }
        // GRBL is the last resort only when neither the machine nor the supplied generator names a
        // dialect.
        return dialect != null ? dialect : GCodeDialect.GRBL;
    }

    // =========================================================================
    // Private Helpers
    // =========================================================================

    /**
     * Creates the correctly-typed generator from the project's machine and a dialect: laser
     * for laser toolpaths, rotary otherwise, threading the operation's spindle speed and
     * coolant in for the setup reminder.
     */
    private static GCodeGenerator generatorFor(Project project, ToolType toolType,
                                               GCodeDialect dialect) {
        Machine machine = project.getMachine();
        if (machine == null) {
            throw new IllegalStateException(
                    "Project has no machine configured; cannot select a G-code generator.");
        }
        // Safe Z comes from the project, not the machine, and is shared by both generator
        // families.
        double safeZ = project.getSafeZ();
        // Laser toolpaths skip the spindle lookup entirely, so operation RPM and coolant never
        // reach a laser generator.
        if (toolType == ToolType.LASER) {
            return GCodeGeneratorFactory.create(machine, safeZ, ToolType.LASER, dialect);
        }
        Spindle spindle = resolveRotarySpindle(project);
        return GCodeGeneratorFactory.createRotary(machine, safeZ, dialect,
                spindle.rpm(), spindle.coolant());
    }

    /** The export-time spindle settings for a rotary program. */
    private record Spindle(@Nullable Integer rpm, @Nullable Coolant coolant) {
    }

    /**
     * Reads the export-time spindle settings from the first enabled operation that names a
     * tool preset. That operation's RPM is the export-time spindle speed —
     * {@link BaseToolPreset#getRpm()} is only a fallback default. Returns nulls for both
     * values when no operation targets a tool, in which case the generator falls back to a
     * generic reminder.
     *
     * <p>An {@code Operation} that isn't a {@link BaseOperation} exposes no spindle settings,
     * so the first such operation also ends the search and yields a generic reminder.
     */
    private static Spindle resolveRotarySpindle(Project project) {
        // Iterate enabled operations in project order, taking the FIRST one that names a
        // tool preset id.
        for (Operation op : project.getOperations()) {
            // Disabled operations and operations without a preset are skipped, not treated as
            // terminators; only a matching non-BaseOperation stops the scan.
            if (!op.isEnabled() || op.getToolPresetId() == null) {
                continue;
            }
            if (op instanceof BaseOperation baseOp) {
                // Coolant defaults to OFF once an operation matches, whereas no match yields a
                // null coolant. The generator treats both the same way.
                return new Spindle(resolveRpm(project, baseOp), coolantOf(baseOp));
            }
            // Unknown Operation impl: no spindle settings to pull — stop scanning here.
            break;
        }
        // Reached when no enabled operation names a preset, or the first one that does is not a
        // BaseOperation.
        return new Spindle(null, null);
    }

    /**
     * RPM override with preset fallback. A positive operation RPM wins; otherwise the
     * preset's RPM is used. A stale preset id just means no preset fallback, in which case
     * the operation's own value (possibly null) is returned.
     */
    @Nullable
    private static Integer resolveRpm(Project project, BaseOperation op) {
        Integer rpm = op.getRpm();
        // Zero and negative RPM count as unset, so a preset with, for example, 18000 replaces an
        // operation RPM of 0.
        if (rpm != null && rpm > 0) {
            return rpm;
        }
        ToolPreset preset = project.presets().get(op.getToolPresetId());
        // A missing or non-BaseToolPreset preset returns the operation's own value, which may be
        // 0, negative or null. The generator drops non-positive values.
        return preset instanceof BaseToolPreset btp ? btp.getRpm() : rpm;
    }

    /**
     * Export-time coolant from the operation, defaulting to OFF when not explicitly set.
     */
    private static Coolant coolantOf(BaseOperation op) {
        return op.getCoolant() != null ? op.getCoolant() : Coolant.OFF;
    }
}
