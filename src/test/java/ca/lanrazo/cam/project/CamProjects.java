package ca.lanrazo.cam.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.ProjectGCodeExporter;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.PartLoader;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

/** Builds projects in code the way the server does: stock, machine, imported part, tool preset, operation. */
final class CamProjects {

    private CamProjects() {
    }

    /** A 60 x 60 x 10 mm stock on the default (GRBL) machine; top of stock is Z = 0. */
    static Project newProject() {
        Project project = new Project("test", "MDF", BaseMachine.createDefault("Test mill"),
                new Point3D(60, 60, 10));
        // Generation is left to generate(), which runs it synchronously.
        project.generation().setAutoGenerateToolpaths(false);
        return project;
    }

    /** Imports a test resource through the given loader, keeping its drawing coordinates. */
    static Part importPart(Project project, PartLoader loader, String resource) throws IOException {
        Part part = loader.load(resourcePath(resource), true);
        project.addPart(part);
        return part;
    }

    static java.nio.file.Path resourcePath(String resource) {
        try {
            // Resources live under /cam/ on the test classpath; requireNonNull names a missing
            // resource instead of a bare NullPointerException from toURI. Path.of on the URI works
            // only while the resources are plain files, not inside a jar.
            return java.nio.file.Path.of(Objects.requireNonNull(
                    CamProjects.class.getResource("/cam/" + resource), resource).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static Path onlyPath(Part part) {
        // Fails with the part's name when the import yields more or fewer than one path.
        assertEquals(1, part.getPaths().size(), "paths in " + part.getName());
        return part.getPaths().first();
    }

    /** Registers the tool with a preset carrying feeds, speed and a 1 mm depth of cut. */
    static BaseToolPreset addPreset(Project project, Tool tool) {
        BaseToolPreset preset = new BaseToolPreset("preset " + tool.getName(), tool, "MDF");
        preset.setHFeedRate(1000.0);
        preset.setVFeedRate(300.0);
        preset.setRpm(18000);
        preset.setDepthOfCut(1.0);
        return (BaseToolPreset) project.presets().add(preset);
    }

    static <T extends Operation> T addOperation(Project project, T op, BaseToolPreset preset) {
        op.setToolPresetId(preset.getId());
        project.addOperation(op);
        return op;
    }

    /** Runs one generation synchronously and returns its toolpath; fails on any generation error. */
    static Toolpath generate(Project project) {
        project.runGenerationSyncForTest();
        ProjectToolpathEngine engine = project.generation();
        // The status is checked first so a failure shows the engine's error; the supplier builds
        // that message only on failure.
        assertEquals(GenerationStatus.COMPLETE, engine.getGenerationStatus(),
                () -> "generation failed: " + engine.getGenerationError());
        assertNotNull(engine.getToolpath(), "toolpath");
        return engine.getToolpath();
    }

    /** Targets of every cutting (feed or arc) move. */
    static List<Point3D> cutTargets(Toolpath toolpath) {
        // Rapids are left out, so the min and max helpers below measure only where the tool cuts.
        return toolpath.getMoves().stream().filter(ToolMove::isCutting).map(ToolMove::getTarget).toList();
    }

    static String gcode(Project project, GCodeDialect dialect) {
        return new ProjectGCodeExporter().export(project, dialect, "job").asString();
    }

    static String lastLine(String gcode) {
        // strip drops the trailing newline so the last element is the final code line; lines are
        // split on \n only.
        String[] lines = gcode.strip().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Each helper throws NoSuchElementException on an empty list, so a job with no cutting moves
     * fails at once.
     */
    static double minX(List<Point3D> pts) { return pts.stream().mapToDouble(Point3D::x).min().orElseThrow(); }
    static double maxX(List<Point3D> pts) { return pts.stream().mapToDouble(Point3D::x).max().orElseThrow(); }
    static double minY(List<Point3D> pts) { return pts.stream().mapToDouble(Point3D::y).min().orElseThrow(); }
    static double maxY(List<Point3D> pts) { return pts.stream().mapToDouble(Point3D::y).max().orElseThrow(); }
    static double minZ(List<Point3D> pts) { return pts.stream().mapToDouble(Point3D::z).min().orElseThrow(); }
}
