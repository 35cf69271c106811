/*
 * Builds a small project in memory, saves it with the project store, and runs the ExportGcode
 * command line in a separate Java process to check its output file and exit codes. The first test
 * covers a full export: a machine, a flat end mill preset and one closed square cut by an outside
 * contour to 3 mm deep. The second test covers a wrong argument count and an input file that does
 * not exist. Both tests go through run, which starts the child process and returns its exit code
 * and error text.
 */
package ca.lanrazo.cam.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.persistence.project.ProjectStore;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportGcodeTest {

    @TempDir
    java.nio.file.Path dir;

    @Test
    void exportsSavedProjectAsGcode() throws Exception {
        // The machine's saved dialect is GRBL, while the run below asks for linuxcnc, so the
        // export is requested in a dialect other than the saved one.
        BaseMachine machine = new BaseMachine(UUID.randomUUID(), "Router", 10000, 24000, 5000.0, 3000.0,
                new Point3D(300, 300, 100), true, 0.0, CoolantConfig.MIST, CoolantConfig.AIR, false, true, false,
                GCodeDialect.GRBL, null, null, null);
        Project project = new Project("Square", "Plywood", machine, new Point3D(60, 60, 6));
        FlatEndmill tool = new FlatEndmill(UUID.randomUUID(), "3mm", 3.0, 12.0, 3.0, 2);
        BaseToolPreset preset = new BaseToolPreset(UUID.randomUUID(), "Ply", tool, "Plywood");
        preset.setHFeedRate(1000.0);
        preset.setVFeedRate(300.0);
        preset.setDepthOfCut(1.5);
        preset.setStepover(1.2);
        preset.setRpm(18000);
        project.presets().add(preset);
        // The corners of a 40 mm square, from 10 to 50 on both axes, which sits inside the 60 x 60
        // stock.
        Point3D[] c = {new Point3D(10, 10), new Point3D(50, 10), new Point3D(50, 50), new Point3D(10, 50)};
        List<ca.lanrazo.cam.geometry.PathSegment> segs = new ArrayList<>();
        // The index (i + 1) % 4 wraps the fourth edge back to the first corner, so the four lines
        // close the loop.
        for (int i = 0; i < 4; i++) segs.add(new LineSegment(c[i], c[(i + 1) % 4]));
        BasePath square = new BasePath(UUID.randomUUID(), "square", segs, true);
        project.addPart(new BasePart(UUID.randomUUID(), "Plate", new TreeSet<Path>(List.of(square))));
        ContourOperation contour = new ContourOperation(UUID.randomUUID(), "Cut out", square, List.of());
        contour.setSide(ContourSide.OUTSIDE);
        contour.setToolPresetId(preset.getId());
        // The end depth of -3 is what the Z-3 assertion below looks for in the output.
        contour.setEndDepth(-3.0);
        project.addOperation(contour);
        File in = dir.resolve("square.mcam").toFile();
        new ProjectStore().save(project, in);

        java.nio.file.Path out = dir.resolve("out/square.nc");
        // The output path is in an out subdirectory that this test never creates, so reading the
        // file afterwards also checks that the export creates it.
        Result r = run(in.getPath(), out.toString(), "--dialect", "linuxcnc");

        // The child's error text is the failure message, so a failed export shows what it printed.
        assertEquals(0, r.exit, r.stderr);
        String gcode = Files.readString(out);
        assertTrue(gcode.contains("G1"), gcode);
        assertTrue(gcode.contains("Z-3"), gcode);
    }

    @Test
    void badArgumentsPrintUsageAndMissingInputFails() throws Exception {
        Result usage = run("only-one-arg");
        // A single argument gives exit code 2 and the usage text; an input file that does not
        // exist gives exit code 1.
        assertEquals(2, usage.exit);
        assertTrue(usage.stderr.contains("Usage: ExportGcode"), usage.stderr);
        assertEquals(1, run(dir.resolve("absent.mcam").toString(), dir.resolve("x.nc").toString()).exit);
    }

    private record Result(int exit, String stderr) {}

    private static Result run(String... args) throws Exception {
        // The test class path, plus the entries of a launcher's own class loader when it has one.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (ExportGcodeTest.class.getClassLoader() instanceof URLClassLoader loader) {
            // Converting each file URL to a URI and then to a path decodes escaped characters,
            // such as spaces, in the class path entries.
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Paths.get(url.toURI()));
        }
        // The child runs the same Java executable as this test when the process info reports it,
        // and otherwise falls back to "java" on the PATH.
        List<String> cmd = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElse("java"),
                "-cp", cp.toString(), ExportGcode.class.getName()));
        cmd.addAll(List.of(args));
        // Standard output is discarded, so the only pipe left to drain is standard error.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Reading standard error to its end before waitFor stops the child from blocking on a full
        // pipe. The bytes are decoded in the platform's default charset.
        String err = new String(p.getErrorStream().readAllBytes());
        return new Result(p.waitFor(), err);
    }
}
