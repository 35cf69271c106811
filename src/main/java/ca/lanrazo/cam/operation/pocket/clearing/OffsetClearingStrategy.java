package ca.lanrazo.cam.operation.pocket.clearing;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.toolpath.plan.CuttingPathConverter;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offset-based clearing strategy for pocket operations.
 *
 * <p>Generates concentric loops by repeatedly offsetting the pocket boundary
 * inward. This produces smooth, efficient cutting paths that naturally follow
 * the pocket contour.
 *
 * <h2>Algorithm</h2>
 * <pre>
 * 1. Start with pocket boundary as first cutting path
 * 2. Use polygon offset to get inner boundary at stepover distance
 * 3. If offset succeeds and creates valid shape, add as cutting path
 * 4. Repeat until offset fails (no material remaining)
 * 5. Optionally add center cleanup path if gap remains
 * </pre>
 *
 * @see RasterClearingStrategy
 */
public class OffsetClearingStrategy implements ClearingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(OffsetClearingStrategy.class);

    private ClearingOrder clearingOrder = ClearingOrder.OUTSIDE_IN;

    /**
     * Execution strategy for the per-iteration {@code PolygonSet.offset(...)} calls.
     * Serial by default; replaced via {@link #setExecutionStrategy}.
     */
    private ExecutionStrategy executionStrategy = ExecutionStrategy.serial();

    public ClearingOrder getClearingOrder() {
        return clearingOrder;
    }

    public OffsetClearingStrategy setClearingOrder(ClearingOrder order) {
        // A null order falls back to OUTSIDE_IN, so getName's switch always sees a value.
        this.clearingOrder = order != null ? order : ClearingOrder.OUTSIDE_IN;
        return this;
    }

    /** Sets the execution strategy used for the per-iteration offset calls (see field Javadoc). */
    @Override
    public void setExecutionStrategy(ExecutionStrategy strategy) {
        this.executionStrategy = strategy != null ? strategy : ExecutionStrategy.serial();
    }

    @Override
    public String getName() {
        return switch (clearingOrder) {
            case INSIDE_OUT -> "Offset (Inside Out)";
            case OUTSIDE_IN -> "Offset";
            case OPTIMAL -> "Offset (Optimal)";
        };
    }

    /** {@inheritDoc} */
    @Override
    public List<CuttingPath> generateClearing(PolygonSet shape, double toolWidth, double stepover) {
        if (shape == null || shape.isEmpty()) {
            return List.of();
        }

        // Shape and offset bands operate in the polygon domain; convert to the
        // libcam Path carrier once output geometry is emitted (see below).
        List<Path> offsetPaths = generateOffsetPaths(shape, stepover);

        if (offsetPaths.isEmpty()) {
            return List.of();
        }

        // Apply clearing order
        if (clearingOrder == ClearingOrder.INSIDE_OUT) {
            // Reversing puts the innermost loop first. The center half-step pass, added after its
            // ring, then comes before that ring.
            Collections.reverse(offsetPaths);
        }
        // OUTSIDE_IN and OPTIMAL use natural offset order (outside -> inside)

        // Paths stay as polygon boundaries - Z is applied at cutter position.
        // Each closed ring is emitted as a loop CuttingPath. Rings without
        // segments are skipped.
        List<CuttingPath> result = new ArrayList<>();
        for (Path path : offsetPaths) {
            // Rings with no segments are skipped so CuttingPathConverter never receives an empty
            // loop.
            if (!path.getSegments().isEmpty()) {
                result.add(CuttingPathConverter.toLoop(path, 0.0));
            }
        }
        return result;
    }

    private List<Path> generateOffsetPaths(PolygonSet shape, double stepover) {
        if (shape.outerBoundaries().isEmpty()) {
            return List.of();
        }

        // A negative distance offsets inward, so each iteration shrinks the region by one
        // stepover.
        double offsetDistance = -stepover;  // Negative = inward
        int maxIterations = 1000;  // Safety limit

        // Per-call offset options carrying the injected execution strategy.
        OffsetOptions options = OffsetOptions.defaults().withStrategy(executionStrategy);

        long t0 = System.nanoTime();
        List<Path> allPaths = new ArrayList<>();
        PolygonSet current = shape;
        int iteration = 0;

        // The 1000-iteration cap ends the loop even when offset keeps returning a non-empty set,
        // such as when the stepover is zero.
        while (!current.isEmpty() && iteration < maxIterations) {
            // Add current boundary(ies)
            List<Path> ringPaths = PolygonConverter.toPaths(current, "offset-" + iteration);
            allPaths.addAll(ringPaths);

            // Try to offset inward
            PolygonSet next = current.offset(offsetDistance, options);

            if (next.isEmpty()) {
                // Can't offset further
                // Check if there's a small center that needs a final pass
                PolygonSet halfStep = current.offset(offsetDistance / 2, options);
                if (!halfStep.isEmpty()) {
                    allPaths.addAll(PolygonConverter.toPaths(halfStep, "offset-center-" + iteration));
                }
            }

            current = next;
            iteration++;
        }

        long t1 = System.nanoTime();
        LOG.debug("Offset generation: {} paths in {} iterations, {}ms",
            allPaths.size(), iteration, (t1 - t0) / 1_000_000);

        return allPaths;
    }

    @Override
    public String toString() {
        return "OffsetClearingStrategy[order=" + clearingOrder + "]";
    }
}
