package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.tools.Tool;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Z-aware medial axis path optimizer for V-Carve toolpaths.
 * <p>
 * Each branch goes through key-point selection (endpoints, Z-extrema, max-radius and
 * subdivision where Z deviates from linear), overcut elimination, Z-profile
 * consolidation and finally arc fitting into tool moves.
 */
public class MedialAxisOptimizer {

    private final Tolerances tolerances;

    /** Start point of an optimized branch together with its moves. */
    public record BranchResult(@Nullable Point3D startPoint, List<ToolMove> moves) {
        /**
         * Branches with no usable geometry return this shared empty result, whose start point is
         * null.
         */
        public static final BranchResult EMPTY = new BranchResult(null, List.of());
    }

    /**
     * Tolerance modes for path optimization.
     * Controls the trade-off between surface finish quality and cutting time.
     */
    public enum ToleranceMode {
        /** Tight tolerances for best finish quality. Smooth surfaces, more moves. */
        STRICT(0.02, 0.02, 0.003, 0.003, 0.005),

        /** Balanced tolerances. */
        NORMAL(0.05, 0.05, 0.005, 0.005, 0.01),

        /** Relaxed tolerances for fastest cutting. Fewer moves, faster jobs. */
        SMOOTH(0.10, 0.10, 0.008, 0.008, 0.02),

        /** Custom mode - same defaults as NORMAL. */
        CUSTOM(0.05, 0.05, 0.005, 0.005, 0.01);

        final double zLinearTol;
        final double maxRaise;
        final double xyArcTol;
        final double sagittaThr;
        final double significanceThr;

        ToleranceMode(double zLinearTol, double maxRaise, double xyArcTol,
                      double sagittaThr, double significanceThr) {
            this.zLinearTol = zLinearTol;
            this.maxRaise = maxRaise;
            this.xyArcTol = xyArcTol;
            this.sagittaThr = sagittaThr;
            this.significanceThr = significanceThr;
        }

        public double getZLinearTol() { return zLinearTol; }
        public double getMaxRaise() { return maxRaise; }
        public double getXyArcTol() { return xyArcTol; }
        public double getSagittaThr() { return sagittaThr; }
        public double getSignificanceThr() { return significanceThr; }
    }

    /**
     * Diagnostics are counted across every branch this optimizer handles until resetDiagnostics is
     * called.
     */
    private final OptimizerDiagnostics diagnostics = new OptimizerDiagnostics();

    /**
     * Creates an optimizer with explicit tolerance parameters.
     */
    public MedialAxisOptimizer(double zLinearTolerance, double maxRaise, double xyArcTolerance,
                                double sagittaThreshold, double significanceThreshold) {
        this.tolerances = new Tolerances(zLinearTolerance, maxRaise, xyArcTolerance,
                sagittaThreshold, significanceThreshold);
    }

    /**
     * Creates an optimizer using a predefined tolerance mode.
     */
    public MedialAxisOptimizer(ToleranceMode mode) {
        this(mode.zLinearTol, mode.maxRaise, mode.xyArcTol, mode.sagittaThr, mode.significanceThr);
    }

    /**
     * Creates an optimizer with default normal tolerances.
     */
    public MedialAxisOptimizer() {
        this(ToleranceMode.NORMAL);
    }

    public void resetDiagnostics() {
        diagnostics.reset();
    }

    public String getDiagnostics() {
        return diagnostics.summary();
    }

    /**
     * Optimizes a single medial axis branch into a sequence of tool moves.
     */
    public List<ToolMove> optimizeBranch(
            Path path,
            double[] radii,
            Tool tool,
            double maxDepth,
            double feedRate,
            double surfaceZ,
            double minRadius) {
        return optimizeBranchWithStart(path, radii, tool, maxDepth, feedRate, surfaceZ, minRadius).moves();
    }

    /**
     * Optimizes a branch and returns both the starting point and the moves.
     */
    public BranchResult optimizeBranchWithStart(
            Path path,
            double[] radii,
            Tool tool,
            double maxDepth,
            double feedRate,
            double surfaceZ,
            double minRadius) {

        BranchGeometry geo = BranchGeometry.build(path, radii, tool, maxDepth, surfaceZ, minRadius);
        // Geometry building returns null when the branch cannot be cut, which gives an empty
        // result.
        if (geo == null) return BranchResult.EMPTY;

        // Pipeline: select mandatory sample points, eliminate overcuts, consolidate Z profile,
        // then arc-fit the result.
        List<Integer> keyPoints = new KeyPointSelector(geo, tolerances).select();
        ControlPoints controlPoints = new OvercutEliminator(geo, tolerances).eliminate(keyPoints);
        controlPoints = new ProfileConsolidator(geo, tolerances).consolidate(controlPoints);
        return BranchArcFitter.fit(geo, controlPoints, tool, feedRate, surfaceZ, tolerances, diagnostics);
    }
}
