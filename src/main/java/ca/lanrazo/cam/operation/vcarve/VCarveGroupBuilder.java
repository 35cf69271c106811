package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisComputer;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisOptimizer;
import ca.lanrazo.cam.toolpath.plan.ArcInfo;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.tools.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the V-Carve cutting-groups pipeline: prepare the medial-axis branches
 * for varying-depth milling, then optimise each branch once per pass in
 * {@code passDepths}. No inter-branch bridge moves are emitted -- each branch
 * pass is its own cutting group. Stateless -- callers pass the hosting op.
 */
final class VCarveGroupBuilder {

    /** Floor for {@code minRadius} passed to the branch optimiser. */
    private static final double MIN_INSCRIBED_RADIUS_MM = 0.1;

    private VCarveGroupBuilder() {}

    // ---- public entry -----------------------------------------------------------------------

    /**
     * Builds cutting groups for the V-carve operation using the medial-axis pipeline.
     *
     * @return list of cutting groups; never empty
     * @throws IllegalStateException if edge is missing or medial axis produces nothing
     */
    static List<CuttingGroup> build(VCarveOperation op) {
        VCarveParams params = VCarveParamResolver.resolveParams(op);

        // Checked again here, even though getMedialAxisResult would return null for such an edge,
        // so the error message names the shape instead of the medial axis.
        if (op.getEdge().isEmpty() || !op.getEdge().get().isClosed()) {
            throw new IllegalStateException("V-carve operation has no valid shape");
        }

        // Uses the same cap and half-width as FlatFillBuilder.fillHalfWidth, so clamped channels
        // stop exactly where the pocket fill begins.
        double effectiveMaxDepth = Math.min(params.tool().getHeight(), params.maxDepth());
        double halfMaxWidth = params.tool().getWidthAtHeight(effectiveMaxDepth) / 2.0;
        MedialAxisComputer.MedialAxisResult result = op.getMedialAxisResult();
        if (result == null) {
            throw new IllegalStateException("V-carve operation produced no medial axis");
        }
        List<MedialAxisComputer.MedialPath> medialPaths = result.getPaths();
        if (medialPaths.isEmpty()) {
            throw new IllegalStateException("V-carve operation produced no medial axis paths");
        }

        // When flat-bottom mode is on, radii exceeding the tool's half-width at max depth are
        // clamped to it; otherwise such radii are rejected.
        medialPaths = resolveRadii(op.isFlatBottom(), medialPaths, halfMaxWidth);

        // The smallest radius never drops below the tip radius or 0.1 mm; for example, a 0.4 mm
        // tip gives 0.2 mm.
        double minRadius = Math.max(params.tool().getTipDiameter() / 2.0, MIN_INSCRIBED_RADIUS_MM);

        MedialAxisOptimizer maOptimizer = VCarveParamResolver.createOptimizer(op);
        // Stored before any branch is optimised, so diagnostics reflect this build even if it
        // later throws.
        op.lastMedialAxisOptimizer = maOptimizer;

        List<PreparedBranch> branches = prepareBranches(medialPaths, params.tool());
        // Passes stop at the capped depth, not the requested one, so they never go deeper than the
        // V-bit can reach.
        List<Double> passDepths = VCarveOperation.computePassDepths(effectiveMaxDepth, params.depthOfCut());

        List<CuttingGroup> groups = buildGroups(maOptimizer, branches, passDepths, params, minRadius);

        if (groups.isEmpty()) {
            throw new IllegalStateException("V-carve operation produced no toolpath moves");
        }
        return groups;
    }

    // ---- internal types ---------------------------------------------------------------------

    /** Resolved tool/motion parameters consumed by {@link #buildGroups}. */
    record VCarveParams(Tool tool, double maxDepth, Double depthOfCut,
                        double hFeedRate, double vFeedRate,
                        double safeZ, double surfaceZ) {}

    /** A medial-axis branch ready for {@link #buildGroups} to hand to
     *  {@link MedialAxisOptimizer#optimizeBranchWithStart}. {@code path}/{@code radii}
     *  are already orientation-corrected (start=smallest-radius end); {@code maxNaturalDepth}
     *  is the deepest cut the natural radii support -- the pass loop skips the branch
     *  once a previous pass has already reached it. */
    private record PreparedBranch(Path path, double[] radii, double maxNaturalDepth) {}

    // ---- core -------------------------------------------------------------------------------

    /**
     * Resolves radii for the medial-axis branches: validated when flat-bottom
     * mode is off (too-wide branches throw), or clamped to {@code halfMaxWidth} when
     * flat-bottom mode is on -- the flat-fill pocket covers the rest.
     */
    private static List<MedialAxisComputer.MedialPath> resolveRadii(
            boolean flatBottom, List<MedialAxisComputer.MedialPath> medialPaths, double halfMaxWidth) {
        return flatBottom
                ? clampRadii(medialPaths, halfMaxWidth)
                : validateRadii(medialPaths, halfMaxWidth);
    }

    /** Clamps every radius to {@code halfMaxWidth}, preserving paths whose radii already
     *  fit. */
    private static List<MedialAxisComputer.MedialPath> clampRadii(List<MedialAxisComputer.MedialPath> medialPaths, double halfMaxWidth) {
        List<MedialAxisComputer.MedialPath> clamped = new ArrayList<>(medialPaths.size());
        for (MedialAxisComputer.MedialPath p : medialPaths) {
            double[] radii = p.radii();
            boolean needsClamp = false;
            for (double r : radii) {
                // The 1e-4 mm slack avoids rebuilding paths whose radii overshoot only by
                // rounding. It is the same tolerance validateRadii uses, so both modes accept the
                // same paths.
                if (r > halfMaxWidth + 1e-4) { needsClamp = true; break; }
            }
            if (!needsClamp) {
                clamped.add(p);
                continue;
            }
            double[] clampedRadii = new double[radii.length];
            for (int i = 0; i < radii.length; i++) {
                clampedRadii[i] = Math.min(radii[i], halfMaxWidth);
            }
            // Only the radii change; the path object is reused.
            clamped.add(new MedialAxisComputer.MedialPath(p.path(), clampedRadii));
        }
        return clamped;
    }

    /**
     * Throws if any radius exceeds the tool's max half-width (with a small tolerance);
     * otherwise returns the paths unchanged.
     */
    private static List<MedialAxisComputer.MedialPath> validateRadii(List<MedialAxisComputer.MedialPath> medialPaths, double halfMaxWidth) {
        for (MedialAxisComputer.MedialPath p : medialPaths) {
            for (double r : p.radii()) {
                if (r > halfMaxWidth + 1e-4) {
                    throw new IllegalStateException(String.format(
                            "Shape is too wide for V-carving: inscribed radius %.2f mm exceeds tool's "
                            + "maximum half-width %.2f mm. Consider using a larger V-bit, increasing "
                            + "the maximum depth, or enabling flat-bottom mode.",
                            r, halfMaxWidth));
                }
            }
        }
        return medialPaths;
    }

    /**
     * Builds the cutting groups from the per-pass loop. Extracted from build() so the
     * outer method stays focused on validation + branch prep.
     */
    private static List<CuttingGroup> buildGroups(
            MedialAxisOptimizer maOptimizer,
            List<PreparedBranch> branches,
            List<Double> passDepths,
            VCarveParams p,
            double minRadius) {
        List<CuttingGroup> groups = new ArrayList<>();
        double previousPassDepth = 0.0;
        for (double passMaxDepth : passDepths) {
            double deepestZ = p.surfaceZ() - passMaxDepth;
            for (PreparedBranch branch : branches) {
                // Skips a branch once an earlier pass has already reached its deepest natural cut.
                // For example, with 2 mm passes, a branch whose natural depth is 1.5 mm is cut
                // only on the first pass. The 1e-9 absorbs float error from repeated adding in
                // computePassDepths.
                if (branch.maxNaturalDepth() <= previousPassDepth + 1e-9) continue;
                MedialAxisOptimizer.BranchResult branchResult = maOptimizer.optimizeBranchWithStart(
                        branch.path(), branch.radii(), p.tool(), passMaxDepth,
                        p.hFeedRate(), p.surfaceZ(), minRadius);
                // A branch pass with no moves adds no group, which is how build can end up with an
                // empty list and throw.
                if (branchResult.moves().isEmpty()) continue;
                // One line per group means no linking moves between branches; each group begins at
                // its own entry.
                groups.add(new CuttingGroup(List.of(buildBranchLine(branchResult, deepestZ))));
            }
            previousPassDepth = passMaxDepth;
        }
        return groups;
    }

    /**
     * Builds a single cutting line for a branch: an entry vertex at the optimiser's start
     * point, with its Z kept no deeper than {@code deepestZ} (the current pass floor),
     * followed by the branch moves with their arc info.
     */
    private static CuttingLine buildBranchLine(
            MedialAxisOptimizer.BranchResult branchResult, double deepestZ) {
        List<Point3D> vertices = new ArrayList<>();
        List<ArcInfo> arcs = new ArrayList<>();
        Point3D startPt = branchResult.startPoint();
        // Raises the entry point to this pass's floor when the optimiser's start lies deeper, so a
        // shallow pass never plunges past its limit.
        double entryZ = Math.max(startPt.z(), deepestZ);
        vertices.add(new Point3D(startPt.x(), startPt.y(), entryZ));
        for (ToolMove move : branchResult.moves()) {
            vertices.add(move.getTarget());
            if (move.isArc() && move.getArcCenter() != null) {
                arcs.add(new ArcInfo(move.getArcCenter(), move.getType() == ToolMove.MoveType.ARC_CW));
            } else {
                // A null keeps arcs aligned with the moves: arc i describes the move into vertex
                // i+1, and the entry vertex has no arc entry.
                arcs.add(null);
            }
        }
        return new CuttingLine(vertices, arcs);
    }

    /**
     * Builds branches with uniform orientation: a path is reversed (with its radii) when its
     * first radius is larger than its last, so every branch starts at its smaller-radius end.
     * Paths without segments are skipped.
     *
     * <p>Produces the {@code (path, radii, maxNaturalDepth)} tuple per kept branch so
     * {@link #buildGroups} can decide which branches still need cuts on the current
     * pass without re-walking the radii.
     */
    private static List<PreparedBranch> prepareBranches(List<MedialAxisComputer.MedialPath> medialPaths, Tool tool) {
        List<PreparedBranch> branches = new ArrayList<>();
        for (MedialAxisComputer.MedialPath mp : medialPaths) {
            Path path = mp.path();
            double[] radii = mp.radii();
            // A path with no segments can't be milled, so it is dropped before the orientation and
            // depth work.
            if (path.getSegments().isEmpty()) continue;

            boolean shouldReverse = false;
            // Paths with fewer than two radii keep their original direction. Ties also keep it.
            if (radii.length >= 2 && radii[0] > radii[radii.length - 1]) shouldReverse = true;

            if (shouldReverse) {
                path = path.reverse();
                double[] reversedRadii = new double[radii.length];
                for (int i = 0; i < radii.length; i++) {
                    reversedRadii[i] = radii[radii.length - 1 - i];
                }
                radii = reversedRadii;
            }

            // Each radius maps to a depth where the tool's V-taper matches that width.
            // The deepest of these is the branch's maximum natural cut depth.
            double maxNaturalDepth = 0;
            for (double r : radii) {
                double d = tool.getHeightForWidth(r * 2.0);
                // Non-positive depths are ignored, so a branch whose radii give no usable depth
                // keeps 0 and is skipped on every pass.
                if (d > 0) {
                    maxNaturalDepth = Math.max(maxNaturalDepth, d);
                }
            }

            branches.add(new PreparedBranch(path, radii, maxNaturalDepth));
        }
        return branches;
    }
}
