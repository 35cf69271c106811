package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a closed {@link Path} to a dense closed XY polyline, respecting its geometry.
 *
 * <p>{@link ArcSegment}s are faceted into chords; every other segment contributes its
 * {@link PathSegment#start()}. The result is laid out as {@code [x0, y0, x1, y1, …]}.
 *
 * <p>The polyline is closed (the first point is not repeated at the end), so segment
 * {@code k} runs {@code poly[k] -> poly[(k+1)%n]}.
 */
public final class PathLoopFlattener {

    /** Max chord sag (mm) when faceting an arc for polygon consumers. */
    private static final double FLATTEN_TOL_MM = 0.01;
    private static final int MAX_ARC_STEPS = 4096;

    private PathLoopFlattener() { }

    /**
     * @param path a closed loop (treated as a closed polygon)
     * @return closed XY polyline {@code [x0, y0, x1, y1, …]} with arcs faceted
     */
    public static double[] flatten(Path path) {
        List<Double> xy = new ArrayList<>();
        for (PathSegment seg : path.getSegments()) {
            if (seg instanceof ArcSegment arc) {
                int steps = arcSteps(arc);
                for (int i = 0; i < steps; i++) {
                    // The arc end (t=1) is left out because the next segment's start supplies that
                    // point.
                    Point3D p = arc.getPointAt((double) i / steps);
                    xy.add(p.x());
                    xy.add(p.y());
                }
            } else {
                xy.add(seg.start().x());
                xy.add(seg.start().y());
            }
        }
        double[] out = new double[xy.size()];
        for (int i = 0; i < out.length; i++) out[i] = xy.get(i);
        return out;
    }

    /** Chord count so sagitta ≤ {@link #FLATTEN_TOL_MM}. */
    private static int arcSteps(ArcSegment arc) {
        double r = arc.getRadius();
        double sweep = Math.abs(arc.getSweepAngle());
        // A zero radius or zero sweep gives a single chord, which avoids dividing by zero below.
        if (r <= 0.0 || sweep <= 0.0) return 1;
        // sagitta s = r*(1 - cos(maxAngle/2))  →  maxAngle = 2*acos(1 - s/r)
        double arg = Math.max(-1.0, 1.0 - FLATTEN_TOL_MM / r);
        double maxAngle = 2.0 * Math.acos(arg);
        if (maxAngle <= 0.0) return 1;
        // Steps are capped at MAX_ARC_STEPS. For example, r=10 gives maxAngle≈0.0894 rad, so a
        // full circle of 2π needs 71 chords.
        return Math.min(MAX_ARC_STEPS, Math.max(1, (int) Math.ceil(sweep / maxAngle)));
    }
}
