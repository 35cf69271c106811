/*
 * Command-line entry that loads a project file, runs toolpath generation synchronously, chooses a
 * G-code dialect and writes the exported program. It takes two positional paths and an optional
 * --dialect pair. Usage errors exit with status 2, and load, generation or export problems exit
 * with 1; all messages go to stderr. The output's base name is passed to the exporter, and parent
 * directories are created before the file is written.
 */
package ca.lanrazo.cam.cli;

import ca.lanrazo.cam.gcode.GCode;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.gcode.ProjectGCodeExporter;
import ca.lanrazo.cam.persistence.project.ProjectStore;
import ca.lanrazo.cam.project.GenerationStatus;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.project.ProjectToolpathEngine;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Hermetic CLI: load an MCAM project, build its toolpath, and write a G-code
 * file.
 */
public final class ExportGcode {

    private ExportGcode() {}

    public static void main(final String[] args) throws Exception {
        // With fewer than the two required paths, the program exits with status 2 before touching
        // the file system.
        if (args.length < 2) {
            usage();
            System.exit(2);
        }
        final Path input = Paths.get(args[0]);
        final Path output = Paths.get(args[1]);
        GCodeDialect dialectOverride = null;
        for (int i = 2; i < args.length; i++) {
            // A trailing "--dialect" with no value fails the bounds check and is reported as an
            // unknown argument.
            if ("--dialect".equals(args[i]) && i + 1 < args.length) {
                // Upper-casing lets "grbl" or "linuxcnc" match the enum constant names; any other
                // value makes valueOf throw, which is reported as an unknown dialect.
                final String d = args[++i].toUpperCase();
                try {
                    dialectOverride = GCodeDialect.valueOf(d);
                } catch (IllegalArgumentException e) {
                    System.err.println("Unknown dialect: " + d);
                    usage();
                    System.exit(2);
                }
            } else {
                System.err.println("Unknown argument: " + args[i]);
                usage();
                System.exit(2);
            }
        }

        if (!Files.isRegularFile(input)) {
            System.err.println("Input file not found: " + input);
            System.exit(1);
        }

        System.err.println("Loading " + input);
        final ProjectStore store = new ProjectStore();
        final Project project = store.load(new File(input.toString()));

        System.err.println("Generating toolpath …");
        // Synchronous generation run, reached through reflection.
        final Method runSync;
        // getDeclaredMethod finds the method whatever its access level, and setAccessible allows
        // the call. An exception thrown inside it arrives wrapped in InvocationTargetException and
        // propagates out of main.
        runSync = ProjectToolpathEngine.class
            .getDeclaredMethod("runOnceSyncForTest");
        runSync.setAccessible(true);
        runSync.invoke(project.generation());

        // Generation must finish in COMPLETE and leave a toolpath; otherwise nothing is exported.
        if (project.generation().getGenerationStatus() != GenerationStatus.COMPLETE) {
            System.err.println("Toolpath generation did not complete: "
                + project.generation().getGenerationStatus());
            System.exit(1);
        }
        if (project.generation().getToolpath() == null) {
            System.err.println("No toolpath was generated (project may have no enabled operations).");
            System.exit(1);
        }

        final Machine machine = project.getMachine();
        // Precedence: the --dialect flag, then the machine's configured dialect, then GRBL.
        final GCodeDialect dialect;
        if (dialectOverride != null) {
            dialect = dialectOverride;
        } else if (machine != null && machine.getGcodeDialect() != null) {
            dialect = machine.getGcodeDialect();
        } else {
            dialect = GCodeDialect.GRBL;
        }

        final double safeZ = project.getSafeZ();
        // A safe Z of zero or below, such as 0.0, aborts with status 1.
        if (safeZ <= 0) {
            System.err.println("Safe Z is not configured on this project (got "
                + safeZ + "). Aborting.");
            System.exit(1);
        }

        final Path nameOnly = output.getFileName();
        // getFileName is null for a root path, so the base name falls back to "output".
        final String filename = nameOnly == null ? "output" : nameOnly.toString();
        // Only the last extension is cut: "part.v2.nc" gives "part.v2", while ".nc" gives an empty
        // base name.
        final String baseName = filename.contains(".")
            ? filename.substring(0, filename.lastIndexOf('.'))
            : filename;

        final GCode gcode = new ProjectGCodeExporter()
            .export(project, dialect, baseName);
        if (gcode == null || gcode.isEmpty()) {
            System.err.println("No G-code generated.");
            System.exit(1);
        }

        final Path parent = output.getParent();
        // A bare file name such as "out.nc" has no parent, so no directories are created.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(output, gcode.asString());
        System.err.println("Wrote " + output + " (dialect=" + dialect
            + ", safeZ=" + safeZ + ")");
    }

    private static void usage() {
        System.err.println("""
            Usage: ExportGcode <input.mcam> <output.nc> [--dialect grbl|linuxcnc]

            Loads an .mcam project, regenerates the toolpath, and writes G-code to the
            output file. Dialect defaults to the project's machine configuration (falling
            back to GRBL) and can be overridden with --dialect.
            """);
    }
}
