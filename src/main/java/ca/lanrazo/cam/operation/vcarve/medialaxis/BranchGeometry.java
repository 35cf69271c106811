package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.tools.Tool;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Parsed XY/Z geometry for a single V-carve medial-axis branch.
 *
 * <p><b>Invariants:</b> All arrays have the same length {@code n} ≥ 2.
 * {@link #pz} is absolute Z ({@code surfaceZ} minus the cut depth).
 * {@link #arcLen} is cumulative XY distance from vertex 0.
 * {@link #build} returns {@code null} when the input is empty or fewer than two vertices
 * survive the radius filter.
 */
record BranchGeometry(
        int n, double[] px, double[] py, double[] pr, double[] pz, double[] arcLen) {

    private record XYR(int n, double[] px, double[] py, double[] pr) {}

    /**
     * Build from a medial-axis path and its per-vertex radii.
     *
     * @param path      medial-axis path for one branch
     * @param radii     per-vertex inscribed-circle radii; empty yields {@code null}
     * @param tool      tool profile for Z estimation
     * @param maxDepth  maximum material-removal depth below surface
     * @param surfaceZ  surface Z
     * @param minRadius minimum radius to include; 0 = no filtering
     * @return built geometry, or {@code null} if fewer than two vertices remain
     */
    @Nullable
    static BranchGeometry build(
            Path path,
            double[] radii,
            Tool tool,
            double maxDepth,
            double surfaceZ,
            double minRadius) {
        List<PathSegment> segments = path.getSegments();
        // Vertex 0 is read from the first segment, so an empty segment list must be rejected here.
        if (segments.isEmpty() || radii.length == 0) {
            return null;
        }

        XYR raw = buildRawArrays(segments, radii);
        // A minRadius of 0 or less skips trimming entirely.
        XYR trimmed = minRadius > 0 ? applyMinRadiusTrim(raw, minRadius) : raw;
        if (trimmed == null || trimmed.n() < 2) {
            return null;
        }

        double[] pz = buildZProfile(trimmed, tool, maxDepth, surfaceZ);
        double[] arcLen = buildArcLen(trimmed);

        return new BranchGeometry(trimmed.n(), trimmed.px(), trimmed.py(), trimmed.pr(), pz, arcLen);
    }

    /** Build raw XY/R arrays from path segments. */
    private static XYR buildRawArrays(List<PathSegment> segments, double[] radii) {
        // n segments give n + 1 vertices; when there are fewer radii than vertices, each missing
        // radius repeats the one before it.
        int n = segments.size() + 1;
        double[] px = new double[n];
        double[] py = new double[n];
        double[] pr = new double[n];

        px[0] = segments.get(0).start().x();
        py[0] = segments.get(0).start().y();
        pr[0] = radii.length > 0 ? radii[0] : 0;

        for (int i = 0; i < segments.size(); i++) {
            Point3D segEnd = segments.get(i).end();
            px[i + 1] = segEnd.x();
            py[i + 1] = segEnd.y();
            pr[i + 1] = radii.length > i + 1 ? radii[i + 1] : pr[i];
        }

        return new XYR(n, px, py, pr);
    }

    /**
     * Trim to the contiguous range where {@code pr >= minRadius} and insert boundary vertices
     * at the crossing points via linear interpolation of radius.
     */
    @Nullable
    private static XYR applyMinRadiusTrim(XYR in, double minRadius) {
        double[] px = in.px();
        double[] py = in.py();
        double[] pr = in.pr();
        int n = in.n();

        int[] trimmed = trimToMinRadius(pr, n, minRadius);
        if (trimmed == null) {
            return null;
        }
        int trimStart = trimmed[0];
        int trimEnd = trimmed[1];

        int trimN = trimEnd - trimStart + 1;
        // Two extra slots leave room for the optional boundary vertices at each end; the arrays
        // are then copied down to the filled length.
        double[] tpx = new double[trimN + 2];
        double[] tpy = new double[trimN + 2];
        double[] tpr = new double[trimN + 2];

        int idx = 0;
        // A crossing vertex is inserted only where the radius falls below minRadius. Example:
        // radii 0.2 and 0.6 with minRadius 0.4 give t = 0.5, the midpoint.
        if (trimStart > 0 && pr[trimStart - 1] < minRadius) {
            double t = interpolateRadiusCrossing(pr[trimStart - 1], pr[trimStart], minRadius);
            tpx[idx] = px[trimStart - 1] + t * (px[trimStart] - px[trimStart - 1]);
            tpy[idx] = py[trimStart - 1] + t * (py[trimStart] - py[trimStart - 1]);
            tpr[idx] = minRadius;
            idx++;
        }
        for (int i = trimStart; i <= trimEnd; i++) {
            tpx[idx] = px[i];
            tpy[idx] = py[i];
            tpr[idx] = pr[i];
            idx++;
        }
        if (trimEnd < n - 1 && pr[trimEnd + 1] < minRadius) {
            double t = interpolateRadiusCrossing(pr[trimEnd], pr[trimEnd + 1], minRadius);
            tpx[idx] = px[trimEnd] + t * (px[trimEnd + 1] - px[trimEnd]);
            tpy[idx] = py[trimEnd] + t * (py[trimEnd + 1] - py[trimEnd]);
            tpr[idx] = minRadius;
            idx++;
        }

        double[] rpx = new double[idx];
        double[] rpy = new double[idx];
        double[] rpr = new double[idx];
        System.arraycopy(tpx, 0, rpx, 0, idx);
        System.arraycopy(tpy, 0, rpy, 0, idx);
        System.arraycopy(tpr, 0, rpr, 0, idx);

        return new XYR(idx, rpx, rpy, rpr);
    }

    /** Estimate absolute Z per vertex from the tool profile, with depth snapped down to 0.05 steps. */
    private static double[] buildZProfile(XYR in, Tool tool, double maxDepth, double surfaceZ) {
        double[] pr = in.pr();
        int n = in.n();
        double[] pz = new double[n];
        for (int i = 0; i < n; i++) {
            // The depth comes from the tool height at which the cone width equals the inscribed
            // diameter, clamped to the range 0 to maxDepth.
            double depth = tool.getHeightForWidth(pr[i] * 2);
            if (depth < 0) {
                depth = 0;
            }
            if (depth > maxDepth) {
                depth = maxDepth;
            }
            // Depth is floored to a multiple of 0.05, so Z never goes deeper than the estimate.
            // Example: 0.137 becomes 0.10.
            depth = Math.floor(depth / OptimizerConstants.DEPTH_STEP + 1e-9) * OptimizerConstants.DEPTH_STEP;
            pz[i] = surfaceZ - depth;
        }
        return pz;
    }

    /** Build cumulative XY arc-length array. */
    private static double[] buildArcLen(XYR in) {
        double[] px = in.px();
        double[] py = in.py();
        int n = in.n();
        double[] arcLen = new double[n];
        for (int i = 1; i < n; i++) {
            double dx = px[i] - px[i - 1];
            double dy = py[i] - py[i - 1];
            arcLen[i] = arcLen[i - 1] + Math.sqrt(dx * dx + dy * dy);
        }
        return arcLen;
    }

    @Nullable
    private static int[] trimToMinRadius(double[] pr, int n, double minRadius) {
        int trimStart = -1;
        for (int i = 0; i < n; i++) {
            if (pr[i] >= minRadius) {
                trimStart = i;
                break;
            }
        }
        if (trimStart < 0) {
            return null;
        }
        int trimEnd = trimStart;
        // Only the outermost vertices at or above minRadius set the bounds; dips below minRadius
        // between them are kept.
        for (int i = n - 1; i >= trimStart; i--) {
            if (pr[i] >= minRadius) {
                trimEnd = i;
                break;
            }
        }
        return new int[] {trimStart, trimEnd};
    }

    private static double interpolateRadiusCrossing(double r0, double r1, double minRadius) {
        double dr = r1 - r0;
        if (Math.abs(dr) < 1e-12) {
            // With equal radii the crossing cannot be located, so the midpoint is used; otherwise
            // t is clamped to the range 0 to 1.
            return 0.5;
        }
        double t = (minRadius - r0) / dr;
        return Math.max(0, Math.min(1.0, t));
    }
}
