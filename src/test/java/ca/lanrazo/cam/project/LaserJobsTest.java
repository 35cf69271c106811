/*
 * Drives laser operations through whole-project generation on a laser-capable machine and checks
 * the burned geometry and, for the contour cut, the G-code exported in two dialects. The helpers
 * build a preset at power 200 with one pass and treat a burn as a cutting move with positive
 * power, so moves with null or zero power are never counted. Geometry checks use the 20 mm square
 * from square20.dxf, whose edges lie at 10 and 30 on both axes.
 */
package ca.lanrazo.cam.project;

import static ca.lanrazo.cam.project.CamProjects.addOperation;
import static ca.lanrazo.cam.project.CamProjects.cutTargets;
import static ca.lanrazo.cam.project.CamProjects.gcode;
import static ca.lanrazo.cam.project.CamProjects.generate;
import static ca.lanrazo.cam.project.CamProjects.importPart;
import static ca.lanrazo.cam.project.CamProjects.lastLine;
import static ca.lanrazo.cam.project.CamProjects.maxX;
import static ca.lanrazo.cam.project.CamProjects.maxY;
import static ca.lanrazo.cam.project.CamProjects.minX;
import static ca.lanrazo.cam.project.CamProjects.minY;
import static ca.lanrazo.cam.project.CamProjects.onlyPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.BaseToolpath;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.dxf.DXFPartLoader;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.operation.laser.LaserContourOperation;
import ca.lanrazo.cam.operation.laser.LaserEngraveOperation;
import ca.lanrazo.cam.operation.laser.LaserFillOperation;
import ca.lanrazo.cam.operation.laser.LaserHalftoneOperation;
import ca.lanrazo.cam.operation.laser.LaserRasterOperation;
import ca.lanrazo.cam.operation.laser.LaserStipplingOperation;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserMode;
import ca.lanrazo.cam.tools.LaserTool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Laser jobs run end to end on a laser-capable machine. */
class LaserJobsTest {

    /**
     * At 0.02 mm this is tight enough to tell the 0.1 mm half-spot offset from the bare edge.
     */
    private static final double EPS = 0.02;

    private static Project laserProject() {
        Project project = CamProjects.newProject();
        // The default machine from newProject is replaced; these tests rely on this one handling
        // laser output.
        project.setMachine(BaseMachine.createLongMillMk2_48x30("Laser mill"));
        return project;
    }

    private static BaseToolPreset laserPreset(Project project, LaserMode mode) {
        // The tool's 0.2 is the spot width that the contour test expects to be offset by half.
        BaseToolPreset preset = new BaseToolPreset("laser " + mode, new LaserTool("Diode", 10.0, 0.2), "Plywood");
        preset.setHFeedRate(1200.0);
        preset.setVFeedRate(1200.0);
        preset.setLaserMode(mode);
        preset.setPower(200);
        // A test needing more passes changes this stored preset afterwards, and the next generate
        // uses the change.
        preset.setNumPasses(1);
        return (BaseToolPreset) project.presets().add(preset);
    }

    /** Targets of moves that fire the beam. */
    private static List<Point3D> burns(Toolpath toolpath) {
        // getPower is boxed; a null is dropped before the comparison would unbox it.
        return toolpath.getMoves().stream()
                .filter(m -> m.isCutting() && m.getPower() != null && m.getPower() > 0)
                .map(ToolMove::getTarget).toList();
    }

    /**
     * Power values of firing cutting moves, used only to check that a laser cut carries power at
     * all.
     */
    private static List<Integer> powers(Toolpath toolpath) {
        return toolpath.getMoves().stream().filter(ToolMove::isCutting)
                .map(ToolMove::getPower).filter(p -> p != null && p > 0).toList();
    }

    @Test
    void laserContourCutsOutsideByTheSpotRadiusAndExportsLaserGcode() throws Exception {
        Project project = laserProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        LaserContourOperation op = new LaserContourOperation("Cut out", square, List.of());
        op.setSide(ContourSide.OUTSIDE);
        addOperation(project, op, laserPreset(project, LaserMode.CUT));

        Toolpath toolpath = generate(project);
        assertEquals(ToolType.LASER, toolpath.getToolType());
        List<Point3D> cuts = cutTargets(toolpath);
        // 0.2 mm spot: the beam centre runs 0.1 mm outside the 10..30 square.
        assertEquals(9.9, minX(cuts), EPS);
        assertEquals(30.1, maxX(cuts), EPS);
        assertFalse(powers(toolpath).isEmpty(), "cutting moves carry power");

        String grbl = gcode(project, GCodeDialect.GRBL);
        String linuxCnc = gcode(project, GCodeDialect.LINUXCNC);
        // $32=1 is the GRBL setting that turns on laser mode, so only the GRBL export may contain
        // it.
        assertTrue(grbl.contains("$32=1"), "GRBL laser mode on");
        assertFalse(linuxCnc.contains("$32"), "no GRBL setting in LinuxCNC");
        // M4 is the dynamic-power spindle command in both dialects; M5 stops the beam, and M30 or
        // M2 ends the program in the GRBL and LinuxCNC output.
        assertTrue(grbl.contains("M4") && linuxCnc.contains("M4"), "dynamic laser power");
        assertTrue(grbl.contains("M5") && lastLine(grbl).startsWith("M30"));
        assertTrue(lastLine(linuxCnc).startsWith("M2"));
    }

    @Test
    void everyPassOfAMultiPassLaserCutBurns() throws Exception {
        Project project = laserProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        BaseToolPreset preset = laserPreset(project, LaserMode.CUT);
        addOperation(project, new LaserContourOperation("Cut", square, List.of()), preset);
        // Baseline burn count for a single pass, from the same project and path.
        int onePass = burns(generate(project)).size();
        // Changing the stored preset in place is enough for the next generation to run three
        // passes.
        preset.setNumPasses(3);
        // Redundant-cut trimming is on, yet each pass at the same Z burns the whole outline again.
        assertEquals(3 * onePass, burns(generate(project)).size());
    }

    @Test
    void laserEngraveFollowsTheLineAndFillStaysInside() throws Exception {
        Project project = laserProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        BaseToolPreset preset = laserPreset(project, LaserMode.ENGRAVE);
        LaserEngraveOperation engrave = addOperation(project, new LaserEngraveOperation("Line", square, List.of()), preset);
        List<Point3D> lineCuts = burns(generate(project));
        // Each burn target must lie on one of the four edge lines, so the engrave runs on the path
        // itself with no offset.
        for (Point3D p : lineCuts) {
            double toEdge = Math.min(Math.min(Math.abs(p.x() - 10), Math.abs(p.x() - 30)),
                    Math.min(Math.abs(p.y() - 10), Math.abs(p.y() - 30)));
            assertEquals(0.0, toEdge, EPS, "engrave leaves the line at " + p);
        }

        // The engrave is removed so the second generation burns only the fill.
        project.removeOperation(engrave);
        LaserFillOperation fill = new LaserFillOperation("Fill", square, List.of());
        // At 0.5 mm spacing over the 20 mm height, 40 hatch rows are expected; the count below
        // bins y to the nearest 0.25 mm so that burns on one row count once.
        fill.setLineSpacing(0.5);
        addOperation(project, fill, preset);
        List<Point3D> fillBurns = burns(generate(project));
        assertTrue(minX(fillBurns) >= 10 - EPS && maxX(fillBurns) <= 30 + EPS, "fill x inside");
        assertTrue(minY(fillBurns) >= 10 - EPS && maxY(fillBurns) <= 30 + EPS, "fill y inside");
        // 0.5 mm hatch lines over the 20 mm square.
        assertEquals(40, fillBurns.stream().map(p -> Math.round(p.y() * 4)).distinct().count());
    }

    @Test
    void imageOperationsBurnOnlyTheDarkHalf() throws Exception {
        // 20 x 10 px image: left half black, right half white; at 2 px/mm it is 10 x 5 mm.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
        // Sample 0 is black and 255 is white in this single-band gray image.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 20; x++) {
                img.getRaster().setSample(x, y, 0, x < 10 ? 0 : 255);
            }
        }
        // The image reaches the operations as PNG bytes, which is what EngravingImage is built
        // from.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        EngravingImage image = new EngravingImage(png.toByteArray());

        // All three operations get the same image and resolution, so one bound fits each of them.
        LaserRasterOperation raster = new LaserRasterOperation("Raster");
        raster.setImage(image);
        raster.setDpmm(2.0);
        LaserHalftoneOperation halftone = new LaserHalftoneOperation("Halftone");
        halftone.setImage(image);
        halftone.setDpmm(2.0);
        LaserStipplingOperation stipple = new LaserStipplingOperation("Stipple");
        stipple.setImage(image);
        stipple.setDpmm(2.0);
        // A fixed seed makes the stipple pattern repeat on each run.
        stipple.setSeed(7);

        // Each operation runs in a fresh project so burns from one cannot mix into another's
        // check.
        for (var op : List.of(raster, halftone, stipple)) {
            Project project = laserProject();
            addOperation(project, op, laserPreset(project, LaserMode.ENGRAVE));
            Toolpath toolpath = generate(project);
            // The 0.5 mm margin in the bound below is one pixel at 2 px/mm, letting a burn end one
            // pixel past the dark edge.
            List<Point3D> burns = burns(toolpath);
            assertFalse(burns.isEmpty(), op.getName() + " burns something");
            // The dark half covers x 0..5 mm: a burn may end at its edge, never in the white half.
            assertTrue(maxX(burns) <= 5.0 + 0.5 + EPS, op.getName() + " burns white pixels: " + maxX(burns));
        }
    }

    @Test
    void aFullCircleBurnCountsItsWholeCircumferenceInTheStats() {
        Point3D start = new Point3D(40, 30, 0);
        // One G3 from (40,30) back to itself about (30,30): a 10 mm radius circle burned in one move.
        Toolpath toolpath = new BaseToolpath(List.of(
                BaseToolMove.rapid(start),
                BaseToolMove.arcCCWWithPower(start, new Point3D(30, 30, 0), 1200.0, 200)), ToolType.LASER);

        // Start and end coincide, so a length taken from the straight distance would be zero; the
        // stats must report the full 2π × 10 ≈ 62.83 mm.
        ToolpathStats stats = ToolpathStats.compute(toolpath, laserProject().getMachine());
        assertEquals(2 * Math.PI * 10, stats.totalCuttingDistanceMm(), 1e-9);
    }
}
