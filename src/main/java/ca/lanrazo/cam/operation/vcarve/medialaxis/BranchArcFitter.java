/*
 * Turns one medial-axis branch into tool moves: a Z profile is built from the control points, the
 * vertex range is split into line or arc parts with an ArcFitter, and moves are emitted for those
 * parts. The ArcFitter is built before the partitioner and emitter because it computes headroom
 * from the Z profile, and both of them share it. Diagnostic counters are updated along the way.
 */
package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.tools.Tool;

import java.util.List;

/**
 * Fits arcs and lines to a medial-axis branch.
 *
 * <p><b>Invariants:</b> Stateless; delegates to {@link MovePartitioner} and {@link MoveEmitter}.
 */
final class BranchArcFitter {
    private BranchArcFitter() {}

    static MedialAxisOptimizer.BranchResult fit(
            BranchGeometry geo,
            ControlPoints cp,
            Tool tool,
            double feedRate,
            double surfaceZ,
            Tolerances tol,
            OptimizerDiagnostics diag) {
        int n = geo.n();
        List<Integer> keyPoints = cp.keyPoints();
        double[] arcLen = geo.arcLen();
        ZProfile zProfile = new ZProfile(cp, arcLen);

        diag.branches++;
        diag.totalPoints += n;
        diag.totalControlPoints += keyPoints.size();

        ArcFitter arcFitter = new ArcFitter(geo, zProfile, tool, surfaceZ, tol, diag);
        // n - 1 is the last vertex index, so the parts cover vertices 0 through n - 1.
        List<int[]> parts = new MovePartitioner(geo, keyPoints, arcFitter, n - 1).partition();
        recordPartDiagnostics(parts, diag);

        List<ToolMove> moves = new MoveEmitter(geo, zProfile, keyPoints, arcFitter, feedRate, diag).emit(parts);

        double startZ = zProfile.zAt(arcLen[0]);
        Point3D startPoint = new Point3D(geo.px()[0], geo.py()[0], startZ);
        return new MedialAxisOptimizer.BranchResult(startPoint, moves);
    }

    private static void recordPartDiagnostics(List<int[]> parts, OptimizerDiagnostics diag) {
        for (int[] part : parts) {
            diag.totalDpParts++;
            // A part[2] of 1 is counted as an arc; any other value is counted as a line.
            if (part[2] == 1) {
                diag.dpArcs++;
            } else {
                diag.dpLines++;
            }
            if (part[1] - part[0] == 1) {
                diag.singleSegParts++;
            }
        }
    }
}
