/*
 * Each test builds a fresh project through the CamProjects helpers, gives it one operation bound
 * to a newly added tool preset, generates it, and checks the cut targets against the part's
 * geometry. The chamfer and V-carve tests cut the square20 DXF part, which spans 10..30 in X and
 * Y. Facing works on the stock alone. The surface tests build a pyramid mesh and turn it into a
 * heightfield. That heightfield drives the operations and also serves as the reference the
 * assertions measure gouges against. Bounds come from minX, maxX, minZ and the other helpers, with
 * the shared EPS tolerance.
 */
package ca.lanrazo.cam.project;

import static ca.lanrazo.cam.project.CamProjects.addOperation;
import static ca.lanrazo.cam.project.CamProjects.addPreset;
import static ca.lanrazo.cam.project.CamProjects.cutTargets;
import static ca.lanrazo.cam.project.CamProjects.generate;
import static ca.lanrazo.cam.project.CamProjects.importPart;
import static ca.lanrazo.cam.project.CamProjects.maxX;
import static ca.lanrazo.cam.project.CamProjects.maxY;
import static ca.lanrazo.cam.project.CamProjects.minX;
import static ca.lanrazo.cam.project.CamProjects.minY;
import static ca.lanrazo.cam.project.CamProjects.minZ;
import static ca.lanrazo.cam.project.CamProjects.onlyPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.dxf.DXFPartLoader;
import ca.lanrazo.cam.operation.chamfer.ChamferOperation;
import ca.lanrazo.cam.operation.chamfer.ChamferSide;
import ca.lanrazo.cam.operation.pocket.FacingOperation;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.vcarve.VCarveOperation;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;
import ca.lanrazo.mesh.Heightfield;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Chamfer, V-carve, facing and 3D surface jobs run end to end. */
class CarvingJobsTest {

    /**
     * Tolerance in millimetres for coordinate checks. Tests that expect an exact pass depth use
     * 1e-6 instead, and the V-carve depth bound allows more slack.
     */
    private static final double EPS = 0.02;

    @Test
    void outsideChamferRunsAtItsDepthOffsetByHalfTheVbitWidthThere() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        ChamferOperation op = new ChamferOperation("Chamfer", square, List.of());
        op.setSide(ChamferSide.OUTSIDE);
        op.setChamferDepth(1.0);
        // addPreset registers the V-bit and returns its preset, and addOperation binds the chamfer
        // to that preset.
        addOperation(project, op, addPreset(project, new VBit("90° V", 90.0, 0.0, 10.0)));

        List<Point3D> cuts = cutTargets(generate(project));
        // With no start depth set, the chamfer's 1 mm depth is measured from the stock top, so the
        // lowest target is 0 - 1 = -1.
        assertEquals(-1.0, minZ(cuts), EPS);
        // A 90° bit is 2 mm wide 1 mm above its tip: its axis runs 1 mm outside the edge.
        assertEquals(9.0, minX(cuts), EPS);
        // The right edge at x = 30 plus the same 1 mm offset gives 31, mirroring the 9 on the
        // left.
        assertEquals(31.0, maxX(cuts), EPS);
    }

    @Test
    void chamferBelowTheStockTopCutsItsDepthBelowTheStartDepth() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        ChamferOperation op = new ChamferOperation("Chamfer", square, List.of());
        op.setSide(ChamferSide.OUTSIDE);
        op.setChamferDepth(1.0);
        // Moves the chamfer's top down to -2 below the stock top.
        op.setStartDepth(-2.0);
        addOperation(project, op, addPreset(project, new VBit("90° V", 90.0, 0.0, 10.0)));

        // Start depth -2 minus chamfer depth 1 gives -3. Measuring from the stock top would give
        // -1 instead.
        assertEquals(-3.0, minZ(cutTargets(generate(project))), EPS);
    }

    @Test
    void vcarveDepthFollowsTheDistanceToTheEdgeAndStaysInsideTheShape() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        VCarveOperation op = new VCarveOperation("V-carve", square, List.of());
        op.setEndDepth(-8.0);
        addOperation(project, op, addPreset(project, new VBit("120° V", 120.0, 0.0, 10.0)));

        List<Point3D> cuts = cutTargets(generate(project));
        // Every cut target must lie within the 10..30 square on both axes, within EPS, so the bit
        // never leaves the shape.
        assertTrue(minX(cuts) >= 10 - EPS && maxX(cuts) <= 30 + EPS && minY(cuts) >= 10 - EPS && maxY(cuts) <= 30 + EPS);
        // A 120° bit cuts as deep as the distance to the nearest edge over tan 60°: never deeper
        // anywhere, and 10 / tan 60° = 5.77 mm at the centre of the square.
        double tan60 = Math.tan(Math.toRadians(60));
        for (Point3D p : cuts) {
            // Distance from a point inside the square to its nearest side, taken as the smallest
            // of the four gaps.
            double toEdge = Math.min(Math.min(p.x() - 10, 30 - p.x()), Math.min(p.y() - 10, 30 - p.y()));
            // The 0.05 slack allows for the sampling of the carve. A target deeper than the bit's
            // geometry permits at that point counts as a gouge.
            assertTrue(-p.z() <= toEdge / tan60 + 0.05, "gouge at " + p);
        }
        // The deepest point should sit at the centre, where the nearest edge is 10 mm away. The
        // wider 0.1 tolerance allows for the sampled centre being slightly off.
        assertEquals(-10 / tan60, minZ(cuts), 0.1);
    }

    @Test
    void vcarvePassesClampedToWholeDepthStepsReachTheirDepth() throws Exception {
        Project project = CamProjects.newProject();
        Path square = onlyPath(importPart(project, new DXFPartLoader(), "square20.dxf"));
        VCarveOperation op = new VCarveOperation("V-carve", square, List.of());
        op.setEndDepth(-8.0);
        // A 0.3 mm depth of cut against the 0.05 mm depth steps should give 6 steps per pass.
        op.setDepthOfCut(0.3);
        addOperation(project, op, addPreset(project, new VBit("120° V", 120.0, 0.0, 10.0)));

        // Each pass is clamped to a whole number of the 0.05 depth steps, though 0.3 / 0.05 is
        // 5.999999999999999 in binary.
        List<Point3D> cuts = cutTargets(generate(project));
        // Exact 1e-6 checks at the first three pass depths. If the step count were truncated to 5,
        // the first pass would sit at -0.25 and this loop would fail at -0.3.
        for (double depth : new double[] {-0.3, -0.6, -0.9}) {
            assertTrue(cuts.stream().anyMatch(p -> Math.abs(p.z() - depth) < 1e-6), "no pass at " + depth);
        }
    }

    @Test
    void facingCoversTheWholeStockAtItsDepth() {
        Project project = CamProjects.newProject();
        FacingOperation op = new FacingOperation("Face");
        // The end depth of the face. No part is imported, so the only region is the stock itself.
        op.setEndDepth(-0.5);
        addOperation(project, op, addPreset(project, new FlatEndmill("6 mm flat", 6.0)));

        List<Point3D> cuts = cutTargets(generate(project));
        // The face is cut at its end depth of -0.5.
        assertEquals(-0.5, minZ(cuts), EPS);
        // The 60 mm stock is cleared edge to edge by the tool: its centre reaches each side.
        assertTrue(minX(cuts) <= 0 + EPS && maxX(cuts) >= 60 - EPS, "x " + minX(cuts) + ".." + maxX(cuts));
        assertTrue(minY(cuts) <= 0 + EPS && maxY(cuts) >= 60 - EPS, "y " + minY(cuts) + ".." + maxY(cuts));
    }

    @Test
    void facingFollowsAStockResizedAfterItWasGenerated() {
        Project project = CamProjects.newProject();
        FacingOperation op = new FacingOperation("Face");
        op.setEndDepth(-0.5);
        addOperation(project, op, addPreset(project, new FlatEndmill("6 mm flat", 6.0)));
        // Generates once so that a toolpath exists before the stock changes.
        generate(project);

        // Grows the stock from the 60 mm used above to 80 x 80 x 10.
        project.setStock(new Point3D(80, 80, 10));
        List<Point3D> cuts = cutTargets(generate(project));
        // The regenerated path must reach the new 80 mm edges. A result computed for the old stock
        // would stop at 60 and fail this check.
        assertTrue(maxX(cuts) >= 80 - EPS && maxY(cuts) >= 80 - EPS, "x.." + maxX(cuts) + " y.." + maxY(cuts));
    }

    /** The highest surface point within {@code radius} of {@code p} in XY (NaN-free; -inf off the model). */
    private static double highestWithin(Heightfield surface, Point3D p, double radius) {
        double highest = Double.NEGATIVE_INFINITY;
        for (double dx = -radius; dx <= radius; dx += 0.1) {
            for (double dy = -radius; dy <= radius; dy += 0.1) {
                // Samples inside the disc of the given radius only; corners of the square grid get
                // NaN. The same NaN marks samples off the model, and the next check skips both
                // kinds.
                double h = dx * dx + dy * dy <= radius * radius ? surface.heightAt(p.x() + dx, p.y() + dy) : Double.NaN;
                if (!Double.isNaN(h)) {
                    highest = Math.max(highest, h);
                }
            }
        }
        return highest;
    }

    /** A square pyramid over 10..50 with its apex at the stock top and its base 4 mm down. */
    private static Mesh pyramid() {
        // The apex sits at the stock top, z = 0. Each base corner is 20 mm from the apex in X and
        // Y and 4 mm lower.
        Vec3 apex = new Vec3(30, 30, 0);
        Vec3 a = new Vec3(10, 10, -4), b = new Vec3(50, 10, -4), c = new Vec3(50, 50, -4), d = new Vec3(10, 50, -4);
        // Four triangles share the apex and together cover 10..50 in XY. The mesh has no bottom
        // face.
        return new Mesh("pyramid", List.of(new Tri3(a, b, apex), new Tri3(b, c, apex),
                new Tri3(c, d, apex), new Tri3(d, a, apex)));
    }

    @Test
    void surfaceRoughingLeavesTheAllowanceAndFinishingNeverGouges() {
        Mesh mesh = pyramid();
        // One heightfield is shared by both operations and by the gouge checks below.
        Heightfield surface = Heightfield.of(mesh);

        Project rough = CamProjects.newProject();
        SurfaceRoughingOperation roughing = new SurfaceRoughingOperation("Rough", surface, mesh.bounds());
        // Roughing must stay 0.5 mm away from the surface so the finish pass has material to
        // remove.
        roughing.setFinishAllowance(0.5);
        addOperation(rough, roughing, addPreset(rough, new FlatEndmill("2 mm flat", 2.0)));
        List<Point3D> roughCuts = cutTargets(generate(rough));
        // Levels every 1 mm; the -3 mm level still leaves room for the tool on the flanks.
        assertEquals(-3.0, minZ(roughCuts), EPS);
        // The 1 mm tool radius plus the 0.5 mm allowance, measured sideways, stays clear of any
        // surface above the cutting level.
        for (Point3D p : roughCuts) {
            // A radius of 1.45 is the 1 mm tool radius plus the 0.5 mm allowance, less 0.05 for
            // the grid sampling in highestWithin.
            double highest = highestWithin(surface, p, 1.0 + 0.5 - 0.05);
            // Within 1e-3, no surface point in that disc may rise above the cut level.
            assertTrue(highest <= p.z() + 1e-3, "roughing eats the allowance at " + p + " (surface " + highest + ")");
        }

        Project finish = CamProjects.newProject();
        SurfaceFinishOperation finishing = new SurfaceFinishOperation("Finish", surface, mesh.bounds());
        addOperation(finish, finishing, addPreset(finish, new BallEndmill("3 mm ball", 3.0)));
        List<Point3D> finishCuts = cutTargets(generate(finish));
        // Finishing must go below -3, past the deepest roughing level, toward the base at -4.
        assertTrue(minZ(finishCuts) < -3, "finishes down to the base: " + minZ(finishCuts));
        for (Point3D p : finishCuts) {
            // The surface height under the ball's centre. heightAt gives NaN off the model, and
            // those targets are not checked.
            double h = surface.heightAt(p.x(), p.y());
            if (!Double.isNaN(h)) {
                // Targets may sit up to 0.05 below the surface before counting as a gouge.
                assertTrue(p.z() >= h - 0.05, "finishing gouges at " + p + " (surface " + h + ")");
            }
        }
    }
}
