/*
 * Each test imports a part (square20 DXF, an Excellon drill file) or builds one from segments,
 * binds an operation to a tool preset, and generates a toolpath. It then checks the cut targets,
 * the G-code text for the GRBL and LinuxCNC dialects, the SVG export, or the validator's issues.
 * Several tests change the project after a first generate and check that regeneration picks up the
 * change. The tab and helix tests walk the raw ToolMove list, because their checks depend on the
 * order of moves. lowestCutAcross interpolates the cutting Z at a chosen X along the bottom side
 * of the square.
 */
package ca.lanrazo.cam.project;

import static ca.lanrazo.cam.project.CamProjects.addOperation;
import static ca.lanrazo.cam.project.CamProjects.addPreset;
import static ca.lanrazo.cam.project.CamProjects.cutTargets;
import static ca.lanrazo.cam.project.CamProjects.gcode;
import static ca.lanrazo.cam.project.CamProjects.generate;
import static ca.lanrazo.cam.project.CamProjects.importPart;
import static ca.lanrazo.cam.project.CamProjects.lastLine;
import static ca.lanrazo.cam.project.CamProjects.maxX;
import static ca.lanrazo.cam.project.CamProjects.maxY;
import static ca.lanrazo.cam.project.CamProjects.minX;
import static ca.lanrazo.cam.project.CamProjects.minY;
import static ca.lanrazo.cam.project.CamProjects.minZ;
import static ca.lanrazo.cam.project.CamProjects.onlyPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.dxf.DXFPartLoader;
import ca.lanrazo.cam.loader.excellon.ExcellonLoader;
import ca.lanrazo.cam.loader.svg.SVGExporter;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.contour.HelicalContourOperation;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.drill.DrillOperation;
import ca.lanrazo.cam.operation.engrave.EngraveOperation;
import ca.lanrazo.cam.operation.pocket.PocketOperation;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;
import ca.lanrazo.cam.validation.ProjectValidator;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Milling jobs run end to end: import, operation with a tool, generation, G-code and SVG. */
class MillingJobsTest {

    /**
     * Coordinate tolerance in millimetres, shared by all the tests in this file.
     */
    private static final double EPS = 0.02;

    @Test
    void contourOutsideCutsAtToolRadiusDownToDepthAndExportsEachDialect() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        // The preset is kept in a variable because the drill test below shares one preset across
        // several operations.
        BaseToolPreset preset = addPreset(project, new FlatEndmill("3 mm flat", 3.0));
        ContourOperation op = new ContourOperation("Outline", square, List.of());
        op.setSide(ContourSide.OUTSIDE);
        op.setEndDepth(-3.0);
        addOperation(project, op, preset);

        // cutTargets returns the targets of the cutting moves only, which is what the min and max
        // checks measure.
        List<Point3D> cuts = cutTargets(generate(project));
        // The square spans 10..30; the 3 mm tool centre runs 1.5 mm outside it.
        assertEquals(8.5, minX(cuts), EPS);
        assertEquals(31.5, maxX(cuts), EPS);
        assertEquals(8.5, minY(cuts), EPS);
        assertEquals(31.5, maxY(cuts), EPS);
        assertEquals(-3.0, minZ(cuts), EPS);
        // 1 mm depth of cut: passes at -1, -2 and -3.
        assertTrue(cuts.stream().anyMatch(p -> Math.abs(p.z() + 1.0) < EPS), "first pass at -1");

        // The same generated project is rendered once in each dialect, so any difference in the
        // text comes from the dialect alone.
        String grbl = gcode(project, GCodeDialect.GRBL);
        String linuxCnc = gcode(project, GCodeDialect.LINUXCNC);
        assertTrue(grbl.contains("G21") && linuxCnc.contains("G21"), "millimetre mode");
        // The spindle start and its speed word appear in the GRBL output.
        assertTrue(grbl.contains("M3") && grbl.contains("S18000"), grbl);
        assertTrue(lastLine(grbl).startsWith("M30"), "GRBL ends with M30");
        assertTrue(lastLine(linuxCnc).startsWith("M2"), "LinuxCNC ends with M2");
        // Each dialect has its own setup line: the GRBL setting and the LinuxCNC G64 word.
        assertTrue(grbl.contains("$32=0") && linuxCnc.contains("G64"), "laser mode off / path blending");
        // The pass comment text contains an em dash. GRBL output must use the ';' form and never
        // the parenthesised one.
        assertTrue(grbl.contains("; Outline — pass 1") && !grbl.contains("(Outline"), "GRBL comments use ';'");
        assertTrue(linuxCnc.contains("(Outline — pass 1)") && !linuxCnc.contains(";"), "LinuxCNC comments use parentheses");
        // A line whose first '(' is not also its last holds two opening parentheses, which would
        // be a nested or repeated comment.
        assertTrue(linuxCnc.lines().noneMatch(l -> l.indexOf('(') != l.lastIndexOf('(')), "LinuxCNC comments never nest");
        assertTrue(grbl.contains("Z-3"), "final depth written");

        StringWriter svg = new StringWriter();
        // Only the parts and toolpaths layers are requested, and both are written into the same
        // StringWriter.
        new SVGExporter().withContent(SVGExporter.SVGContent.PARTS, SVGExporter.SVGContent.TOOLPATHS)
                .export(project, svg);
        // The toolpath layer rounds the outside corners with arcs of the tool radius.
        assertTrue(svg.toString().contains("id=\"toolpaths\"") && svg.toString().contains("A 1.5 1.5"), svg.toString());
        // The part layer shares the toolpath's frame: corner (10, 10) lands on (15, 55), the centre
        // of the toolpath arc from (13.5, 55) to (15, 56.5).
        assertTrue(svg.toString().contains("d=\"M 15 55 L 35 55"), svg.toString());
    }

    @Test
    void pocketStaysInsideTheBoundaryByTheToolRadius() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        PocketOperation op = new PocketOperation("Pocket", square, List.of());
        op.setEndDepth(-2.0);
        addOperation(project, op, addPreset(project, new FlatEndmill("3 mm flat", 3.0)));

        List<Point3D> cuts = cutTargets(generate(project));
        // The square's 10..30 span, shrunk by the 1.5 mm tool radius on each side, gives
        // 11.5..28.5.
        assertTrue(minX(cuts) >= 11.5 - EPS && maxX(cuts) <= 28.5 + EPS, "x within 11.5..28.5");
        assertTrue(minY(cuts) >= 11.5 - EPS && maxY(cuts) <= 28.5 + EPS, "y within 11.5..28.5");
        // The floor is cleared: the centre of the pocket is reached at full depth.
        assertTrue(cuts.stream().anyMatch(p -> Math.abs(p.z() + 2.0) < EPS
                && Math.abs(p.x() - 20) < 5 && Math.abs(p.y() - 20) < 5), "floor cleared");
    }

    @Test
    void pocketFollowsAToolChangedAfterItWasGenerated() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        PocketOperation op = new PocketOperation("Pocket", square, List.of());
        op.setEndDepth(-2.0);
        addOperation(project, op, addPreset(project, new FlatEndmill("3 mm flat", 3.0)));
        // The first generate is made with the 3 mm tool.
        generate(project);

        // Rebinds the operation to a new 6 mm preset by id. The next generate must use it rather
        // than a result kept from the 3 mm tool.
        op.setToolPresetId(addPreset(project, new FlatEndmill("6 mm flat", 6.0)).getId());
        List<Point3D> cuts = cutTargets(generate(project));
        // The 6 mm tool centre stays 3 mm inside the 10..30 square.
        assertTrue(minX(cuts) >= 13 - EPS && maxX(cuts) <= 27 + EPS, "x " + minX(cuts) + ".." + maxX(cuts));
    }

    @Test
    void drillCycleLandsOnTheHoleCentres() throws Exception {
        Project project = CamProjects.newProject();
        Part holes = importPart(project, new ExcellonLoader(), "holes.drl");
        BaseToolPreset preset = addPreset(project, new FlatEndmill("3 mm drill", 3.0));
        // Every path in the drill file gets its own DrillOperation, and all of them share the one
        // preset.
        for (Path hole : holes.getPaths()) {
            DrillOperation op = new DrillOperation("Drill " + hole.getName(), hole, List.of());
            op.setEndDepth(-5.0);
            addOperation(project, op, preset);
        }

        List<Point3D> cuts = cutTargets(generate(project));
        for (Point3D p : cuts) {
            // Every cut target must sit on one of the two hole centres, (10, 10) or (40, 20). Any
            // drill move between holes fails the test.
            boolean atHole = Math.hypot(p.x() - 10, p.y() - 10) < EPS || Math.hypot(p.x() - 40, p.y() - 20) < EPS;
            assertTrue(atHole, "drill move off a hole centre: " + p);
        }
        // Both holes must also be reached at the end depth of -5.
        assertTrue(cuts.stream().anyMatch(p -> Math.hypot(p.x() - 40, p.y() - 20) < EPS && Math.abs(p.z() + 5) < EPS));
        assertTrue(cuts.stream().anyMatch(p -> Math.hypot(p.x() - 10, p.y() - 10) < EPS && Math.abs(p.z() + 5) < EPS));
    }

    @Test
    void engraveFollowsTheLineAndMissingToolIsACriticalIssue() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        EngraveOperation op = new EngraveOperation("Engrave", square, List.of());
        op.setEndDepth(-0.5);
        // Added straight to the project rather than through the helper, so the operation has no
        // tool preset.
        project.addOperation(op);
        List<ValidationIssue> issues = new ProjectValidator().validate(project);
        // The missing preset must appear as a critical issue whose source is the operation's name.
        assertTrue(issues.stream().anyMatch(i -> i.isCritical() && "Engrave".equals(i.source())), "no tool preset: " + issues);

        // Attaching a preset must leave no critical issue, which lets the generate below run.
        op.setToolPresetId(addPreset(project, new FlatEndmill("1 mm flat", 1.0)).getId());
        issues = new ProjectValidator().validate(project);
        assertFalse(ProjectValidator.hasCriticalIssues(issues), "valid once a tool is set: " + issues);
        List<Point3D> cuts = cutTargets(generate(project));
        for (Point3D p : cuts) {
            // The distance to the nearest of the four lines x = 10, x = 30, y = 10 and y = 30. An
            // engrave target should lie on the outline.
            double toEdge = Math.min(Math.min(Math.abs(p.x() - 10), Math.abs(p.x() - 30)),
                    Math.min(Math.abs(p.y() - 10), Math.abs(p.y() - 30)));
            // Every target must lie on the outline within EPS, since engraving does not offset the
            // path.
            assertEquals(0.0, toEdge, EPS, "engrave leaves the line at " + p);
        }
        assertEquals(-0.5, minZ(cuts), EPS);
    }

    @Test
    void anEngraveSpringPassCutsTheWholeLineAgainWhileTrimmingIsOn() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        // The helper returns the operation it adds, typed as the engrave, so the settings below
        // can be applied after it is bound.
        EngraveOperation op = addOperation(project, new EngraveOperation("Engrave", square, List.of()),
                addPreset(project, new FlatEndmill("1 mm flat", 1.0)));
        op.setEndDepth(-1.0);
        // An end depth of -1 with a 0.5 depth of cut gives passes at -0.5 and -1.
        op.setDepthOfCut(0.5);
        // Counts the targets at the final depth without a spring pass.
        long atEnd = cutTargets(generate(project)).stream().filter(p -> Math.abs(p.z() + 1) < EPS).count();
        op.setSpringPass(true);
        // The spring pass must repeat the whole final-depth pass, so the count doubles exactly. A
        // trimmed or partial repeat would give fewer targets.
        assertEquals(2 * atEnd, cutTargets(generate(project)).stream().filter(p -> Math.abs(p.z() + 1) < EPS).count());
    }

    @Test
    void aContourDepthThatIsAnExactMultipleOfTheDepthOfCutIsCutOnce() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        ContourOperation op = new ContourOperation("Outline", square, List.of());
        op.setSide(ContourSide.OUTSIDE);
        op.setEndDepth(-2.1);
        // 0.7 mm steps to a 2.1 mm end depth should give exactly three passes.
        op.setDepthOfCut(0.7);
        addOperation(project, op, addPreset(project, new FlatEndmill("3 mm flat", 3.0)));
        generate(project);
        // 2.1 / 0.7 gives 3.0000000000000004 in binary: passes at -0.7, -1.4 and -2.1 only.
        String grbl = gcode(project, GCodeDialect.GRBL);
        // The third pass must exist and a fourth must not. An extra pass would come from rounding
        // 3.0000000000000004 up to 4.
        assertTrue(grbl.contains("; Outline — pass 3") && !grbl.contains("; Outline — pass 4"), grbl);
    }

    /**
     * The lowest Z at which a cutting move along the bottom side of square20 (below y = 10)
     * passes x.
     */
    private static double lowestCutAcross(Toolpath toolpath, double x) {
        double lowest = Double.POSITIVE_INFINITY;
        Point3D p = null;
        for (ToolMove move : toolpath.getMoves()) {
            Point3D q = move.getTarget();
            // A move qualifies only if it is cutting, starts below y = 10, stays level in Y, spans
            // x, and is not vertical. The last condition keeps the division below from being by
            // zero.
            if (move.isCutting() && p != null && p.y() < 10 && Math.abs(p.y() - q.y()) < 1e-6
                    && Math.min(p.x(), q.x()) <= x && x <= Math.max(p.x(), q.x()) && p.x() != q.x()) {
                // Linear interpolation of Z at x. For example, a move from (18, 8.5, -3) to (22,
                // 8.5, -1) gives -2 at x = 20.
                lowest = Math.min(lowest, p.z() + (q.z() - p.z()) * (x - p.x()) / (q.x() - p.x()));
            }
            // p follows every move, rapids included, so it is always the start point of the next
            // move.
            p = q;
        }
        // Positive infinity means no qualifying move spans x.
        return lowest;
    }

    @Test
    void vbitShoulderPassesBelowTheTabTopKeepTheTab() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        ContourOperation op = new ContourOperation("V outline", square, List.of());
        op.setSide(ContourSide.OUTSIDE);
        op.setEndDepth(-3.0);
        op.setClearShoulders(true);
        // With shoulder clearing on, the V-bit pass at -2 is widened by extra loops so the deeper
        // pass fits. The stepover sets their spacing.
        op.setStepover(0.25);
        // Tab top at -1.5: the shoulder loops that widen the pass at -2 for the pass at -3 lie below it.
        op.setTabs(Tabs.manual(List.of(new Point3D(20, 10)), 2.0, 1.5));
        addOperation(project, op, addPreset(project, new VBit("90° V", 90.0, 0.0, 10.0)));

        // At the tab's centre, x = 20, nothing may cut below the tab top, including the shoulder
        // loops at -2.
        assertEquals(-1.5, lowestCutAcross(generate(project), 20), EPS);
    }

    @Test
    void helicalContourKeepsItsTabsOnEveryRevolution() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        HelicalContourOperation op = new HelicalContourOperation("Helix", square, List.of());
        op.setSide(ContourSide.OUTSIDE);
        op.setEndDepth(-3.0);
        // The tool path starts at (30, 8.5) and ends along the bottom side; tab top at -0.86. One
        // tab begins right at the path start, and the helix crosses the tab top between the two
        // tabs on the bottom side.
        op.setTabs(Tabs.manual(List.of(new Point3D(30, 10.144), new Point3D(14, 10), new Point3D(26, 10)),
                2.0, 2.14));
        addOperation(project, op, addPreset(project, new FlatEndmill("3 mm flat", 3.0)));
        // The moves are read directly because the checks depend on the order in which the helix
        // rises and falls.
        Toolpath toolpath = generate(project);

        Point3D p = null;
        for (ToolMove move : toolpath.getMoves()) {
            Point3D q = move.getTarget();
            // The helix only descends; the tool rises to a tab top straight up, never on a slant.
            if (move.isCutting() && p != null && q.z() > p.z() + 1e-6) {
                // A cutting move that rises must have zero XY travel.
                assertEquals(0.0, Math.hypot(q.x() - p.x(), q.y() - p.y()), 1e-6, "slanted rise " + p + " -> " + q);
            }
            p = q;
        }
        // -3 + 2.14 = -0.86. Both bottom tabs, at x = 14 and x = 26, must hold the helix at the
        // tab top where it crosses them.
        assertEquals(-0.86, lowestCutAcross(toolpath, 14), EPS);
        assertEquals(-0.86, lowestCutAcross(toolpath, 26), EPS);
    }

    @Test
    void helicalVbitTabsOnEachPieceOfASplitContourStayOnThatPiece() {
        Project project = CamProjects.newProject();
        // Two 20 mm squares joined by a 2 mm neck around x = 30; the inside offsets split at the neck.
        double[][] c = {{5, 5}, {25, 5}, {25, 14}, {35, 14}, {35, 5}, {55, 5}, {55, 25}, {35, 25},
                {35, 16}, {25, 16}, {25, 25}, {5, 25}};
        List<PathSegment> segs = new ArrayList<>();
        // The modulo joins the last vertex back to the first, closing the outline.
        for (int i = 0; i < c.length; i++) {
            double[] a = c[i], b = c[(i + 1) % c.length];
            segs.add(new LineSegment(new Point3D(a[0], a[1]), new Point3D(b[0], b[1])));
        }
        // The true flag marks the path as closed, which the INSIDE contour relies on.
        Path dumbbell = new BasePath("dumbbell", segs, true);
        // The part is built directly rather than imported, and its path is held in a sorted set.
        project.addPart(new BasePart("Dumbbell", new TreeSet<>(List.of(dumbbell))));
        HelicalContourOperation op = new HelicalContourOperation("Helix", dumbbell, List.of());
        op.setSide(ContourSide.INSIDE);
        op.setEndDepth(-4.0);
        op.setTabs(Tabs.auto(2, 2.0, 2.0));
        addOperation(project, op, addPreset(project, new VBit("90° V", 90.0, 0.0, 10.0)));

        Point3D p = null;
        for (ToolMove move : generate(project).getMoves()) {
            Point3D q = move.getTarget();
            if (move.isCutting() && p != null) {
                // No cutting move may span x = 30, the neck. A tab or cut that bridged the two
                // pieces there would fail.
                assertFalse(Math.min(p.x(), q.x()) < 30 && Math.max(p.x(), q.x()) > 30, "cut across the neck " + p + " -> " + q);
            }
            p = q;
        }
    }
}
