package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.gcode.BaseToolMove;
import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the planned parts between control points and emits {@link ToolMove}s,
 * attempting an arc for arc-eligible parts and falling back to a line otherwise.
 * Every move ends at a branch sample point with Z taken from the Z profile.
 */
final class MoveEmitter {
    private final double[] px, py, arcLen;
    private final ZProfile zProfile;
    private final List<Integer> keyPoints;
    private final ArcFitter arcFitter;
    private final double feedRate;
    private final OptimizerDiagnostics diag;

    MoveEmitter(BranchGeometry geo, ZProfile zProfile, List<Integer> keyPoints,
                 ArcFitter arcFitter, double feedRate, OptimizerDiagnostics diag) {
        this.px = geo.px();
        this.py = geo.py();
        this.arcLen = geo.arcLen();
        this.zProfile = zProfile;
        this.keyPoints = keyPoints;
        this.arcFitter = arcFitter;
        this.feedRate = feedRate;
        this.diag = diag;
    }

    List<ToolMove> emit(List<int[]> parts) {
        List<ToolMove> moves = new ArrayList<>();
        for (int[] part : parts) {
            emitPart(part, moves);
        }
        return moves;
    }

    /**
     * Splits the part at every intermediate control point and emits one move per
     * sub-span. A part is {@code int[]{geoStart, geoEnd, isArc}}.
     */
    private void emitPart(int[] part, List<ToolMove> moves) {
        int geoStart = part[0];
        int geoEnd = part[1];
        boolean isArc = part[2] == 1;

        // Each interior control point forces a move boundary, so every control point becomes the
        // exact end of some move.
        List<Integer> splits = interiorSplits(geoStart, geoEnd);
        int subStart = geoStart;
        // The loop runs splits.size() + 1 times; the last sub-move ends at geoEnd. Example: part
        // [2, 9] with control points 4 and 7 gives 2→4, 4→7 and 7→9.
        for (int si = 0; si <= splits.size(); si++) {
            int subEnd = si < splits.size() ? splits.get(si) : geoEnd;
            emitSubMove(isArc, subStart, subEnd, moves);
            subStart = subEnd;
        }
    }

    /**
     * Lists the control-point indices strictly inside {@code (geoStart, geoEnd)}
     * that bound each sub-move emitted for this part, preserving order.
     */
    private List<Integer> interiorSplits(int geoStart, int geoEnd) {
        List<Integer> splits = new ArrayList<>();
        for (int cp = 0; cp < keyPoints.size(); cp++) {
            int cpIdx = keyPoints.get(cp);
            if (cpIdx > geoStart && cpIdx < geoEnd) splits.add(cpIdx);
        }
        return splits;
    }

    /**
     * Emits a single sub-arc (or falls back to a line) spanning {@code [subStart, subEnd]}
     * and appends it to {@code moves}. Tries {@link ArcFitter#tryEmitArc} first when
     * the part is arc-eligible and has enough samples; increments diagnostic counters
     * on both success and fall-through.
     */
    private void emitSubMove(boolean isArc, int subStart, int subEnd, List<ToolMove> moves) {
        // Z comes from the profile at the sample's arc length, not from a stored per-point Z.
        double endZ = zProfile.zAt(arcLen[subEnd]);
        Point3D target = new Point3D(px[subEnd], py[subEnd], endZ);
        boolean emitted = false;
        // An arc needs at least one interior sample, so spans of one step always become lines.
        if (isArc && subEnd - subStart >= 2) {
            ToolMove arcMove = arcFitter.tryEmitArc(subStart, subEnd, target, feedRate);
            if (arcMove != null) {
                moves.add(arcMove);
                emitted = true;
                diag.emittedArcs++;
            } else {
                diag.subArcFails++;
            }
        }
        if (!emitted) {
            moves.add(BaseToolMove.linear(target, feedRate));
            diag.emittedLines++;
        }
    }
}
