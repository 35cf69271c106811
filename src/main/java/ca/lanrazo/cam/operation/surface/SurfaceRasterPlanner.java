package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.mesh.Aabb;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Generates parallel zigzag scan lines across a surface, each sample the tool tip Z dropped onto
 * the surface by a {@link ToolDropCutter}.
 *
 * <p>Lines run along X or Y (see {@code scanAlongX}), spaced {@link #stepover} apart; alternate
 * lines reverse. Samples are taken every {@link #sampleStep} along a line. A sample with no tip Z
 * or rejected by the mask ends the current run; runs of fewer than two samples are dropped.
 */
public final class SurfaceRasterPlanner {

    private final ToolDropCutter cutter;
    /** Stock-relative (placed) footprint the scan lines cover. */
    private final Aabb region;
    private final double stepover;
    private final double sampleStep;
    private final boolean scanAlongX;
    /** Optional Z floor; {@code null} leaves the tip Z unclamped. */
    @Nullable private final Double floorZ;
    /** Optional keep-mask (e.g. shallow ground only); {@code null} keeps every sample. */
    @Nullable private final PointMask mask;

    /**
     * @param cutter     the cutter that yields the tip Z at each sample
     * @param region     the placed (stock-relative) footprint to scan the line grid over
     * @param stepover   distance between adjacent parallel scan lines (mm, {@code > 0})
     * @param sampleStep horizontal spacing between surface samples along a line (mm, {@code > 0})
     * @param scanAlongX {@code true} to run lines along X (stepping over in Y); {@code false} runs
     *                   them along Y (stepping over in X)
     * @param floorZ     optional Z floor the tip Z is clamped to; {@code null} leaves the tip Z
     *                   unclamped
     */
    public SurfaceRasterPlanner(ToolDropCutter cutter, Aabb region, double stepover,
                                double sampleStep, boolean scanAlongX, @Nullable Double floorZ) {
        this(cutter, region, stepover, sampleStep, scanAlongX, floorZ, null);
    }

    /**
     * As above, with a keep-mask: a contact point is emitted only where {@code mask} keeps it.
     */
    public SurfaceRasterPlanner(ToolDropCutter cutter, Aabb region, double stepover,
                                double sampleStep, boolean scanAlongX, @Nullable Double floorZ,
                                @Nullable PointMask mask) {
        if (stepover <= 0) throw new IllegalArgumentException("stepover must be positive, got " + stepover);
        if (sampleStep <= 0) {
            throw new IllegalArgumentException("sampleStep must be positive, got " + sampleStep);
        }
        this.cutter = cutter;
        this.region = region;
        this.stepover = stepover;
        this.sampleStep = sampleStep;
        this.scanAlongX = scanAlongX;
        this.floorZ = floorZ;
        this.mask = mask;
    }

    /**
     * The raw-Z cutting lines, zigzagged. Skipped (off-surface / masked) stretches split a line
     * into its runs; runs shorter than two samples emit no segment.
     */
    public List<CuttingLine> scanLines() {
        double crossLo = scanAlongX ? region.min().y() : region.min().x();
        double crossHi = scanAlongX ? region.max().y() : region.max().x();
        // Number of stepovers that fit the cross span; the loop below adds one for the starting
        // line. Example: 10 mm span, 3 mm stepover gives lines at 0, 3, 6, 9. A leftover strip
        // narrower than a stepover at the far edge is not scanned.
        int crossCount = Math.max(0, (int) Math.floor((crossHi - crossLo) / stepover));

        List<CuttingLine> lines = new ArrayList<>();
        for (int i = 0; i <= crossCount; i++) {
            // Odd lines are reversed so consecutive lines zigzag instead of all running the same
            // way.
            emitLine(crossLo + i * stepover, (i & 1) == 1, lines);
        }
        return lines;
    }

    /**
     * Emit one scan line at cross position {@code cross}, splitting at every skipped sample.
     * When {@code reversed} the along-axis index walks high-to-low (zigzag).
     */
    private void emitLine(double cross, boolean reversed, List<CuttingLine> sink) {
        double alongLo = scanAlongX ? region.min().x() : region.min().y();
        double alongHi = scanAlongX ? region.max().x() : region.max().y();
        // The far edge is sampled only when the span is an exact multiple of sampleStep. An
        // inverted region gives count 0 and one sample.
        int alongCount = Math.max(0, (int) Math.floor((alongHi - alongLo) / sampleStep));
        List<Point3D> run = new ArrayList<>();
        for (int k = 0; k <= alongCount; k++) {
            // A reversed line walks the same grid indices backwards, so its samples match the
            // forward lines exactly.
            int index = reversed ? (alongCount - k) : k;
            double along = alongLo + index * sampleStep;
            double x = scanAlongX ? along : cross;
            double y = scanAlongX ? cross : along;
            // Clamp to the floor; keep only samples with a tip Z that the mask keeps.
            double z = clampFloor(cutter.tipZ(x, y));
            // Any skipped sample ends the current run, so the tool never moves in a straight line
            // across off-surface or masked ground.
            if (!Double.isNaN(z) && (mask == null || mask.keep(x, y))) {
                run.add(new Point3D(x, y, z));
            } else {
                flush(run, sink);
            }
        }
        // Banks the run still open at the end of the line.
        flush(run, sink);
    }

    /** Clamp a tip Z to the configured floor; pass {@code NaN} (off-surface) through untouched. */
    private double clampFloor(double z) {
        if (Double.isNaN(z) || floorZ == null) return z;
        return Math.max(z, floorZ);
    }

    /** Bank the accumulated run as a {@link CuttingLine} if long enough, then reset it. */
    private static void flush(List<Point3D> run, List<CuttingLine> sink) {
        // The run is copied before being cleared, because the same list is reused for the next
        // run.
        if (run.size() >= 2) sink.add(new CuttingLine(new ArrayList<>(run)));
        run.clear();
    }

}
