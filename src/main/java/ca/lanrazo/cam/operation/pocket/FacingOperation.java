package ca.lanrazo.cam.operation.pocket;

import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.JoinStyle;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A pocket whose edge is grown by the tool radius so the material right up to the boundary gets
 * cleared. Without a stored edge it faces the whole stock rectangle.
 */
public class FacingOperation extends PocketOperation {

    /**
     * Cached expanded edge path to avoid regenerating and ensure stable identity for caching.
     */
    private transient Path cachedExpandedEdge;
    /** The stored edge, stock size, tool preset and end depth the cached edge was built from. */
    private transient List<Object> cachedExpandedEdgeInputs;

    public FacingOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name, edge, islands);
    }

    public FacingOperation(String name, Path edge, List<Path> islands) {
        super(name, edge, islands);
    }

    public FacingOperation(String name) {
        super(name);
    }

    /**
     * Resolves the feature path for facing.
     *
     * <p>Without a stored edge, the stock bounds rectangle is used as the base path.
     *
     * <p>When a tool is available, the base path is offset outward by the tool radius so the
     * material up to the edge is fully cleared. The largest path is selected if multiple paths
     * are returned.
     */
    @Override
    public Optional<Path> getEdge() {
        // A cached edge is reused only while the stored edge, stock size, tool preset and end depth
        // it was built from are unchanged.
        List<Object> inputs = Arrays.asList(super.getEdge().orElse(null), getProject() != null ? getProject().getStock() : null, getToolPreset().orElse(null), resolveEndDepthValue());
        Path cached = cachedExpandedEdge;
        if (cached != null && inputs.equals(cachedExpandedEdgeInputs)) {
            return Optional.of(cached);
        }

        Path edge = super.getEdge().orElse(null);

        // For stock facing: if no stored edge, use stock bounds
        if (edge == null) {
            edge = createStockBoundsPath();
        }

        // For all facing operations: expand by tool radius
        ToolPreset preset = getToolPreset().orElse(null);
        // When the tool can't be resolved, the unexpanded edge is returned and nothing is cached,
        // so the next call retries the lookup.
        if (preset != null && getProject() != null && getProject().tools().get(preset.getToolId()) != null) {
            Tool tool = getProject().tools().get(preset.getToolId());
            // Tool width is taken at the end depth (0 when no end depth is set).
            Double endDepth = resolveEndDepthValue();
            double depth = endDepth != null ? -endDepth : 0;
            double toolRadius = tool.getWidthAtHeight(depth) / 2.0;
            List<Path> expandedEdges = edge.offsetToMultiple(toolRadius, JoinStyle.ROUND);
            // If the offset produces no paths, the base edge is returned uncached.
            if (expandedEdges.isEmpty()) {
                return Optional.of(edge);
            }

            // The offset can split into several loops, and the longest one by perimeter is kept.
            cached = selectLargestPath(expandedEdges);
            cachedExpandedEdge = cached;
            cachedExpandedEdgeInputs = inputs;
            return Optional.of(cached);
        }

        return Optional.of(edge);
    }

    @Override
    public void setEdge(Path edge) {
        cachedExpandedEdge = null; // Invalidate cache when edge changes
        super.setEdge(edge);
    }

    /**
     * Creates a rectangular path representing the stock bounds.
     */
    private Path createStockBoundsPath() {
        // Reached only when there is no stored edge. Both the project and its stock size must
        // exist.
        Project project = getProject();
        if (project == null) {
            throw new IllegalStateException("Facing operation requires a project for stock bounds");
        }

        var stockSize = project.getStock();
        if (stockSize == null) {
            throw new IllegalStateException("Project must have stock dimensions defined for facing operation");
        }

        double width = stockSize.x();
        double height = stockSize.y();

        // Create rectangle corners at origin
        Point3D p1 = new Point3D(0, 0, 0);
        Point3D p2 = new Point3D(width, 0, 0);
        Point3D p3 = new Point3D(width, height, 0);
        Point3D p4 = new Point3D(0, height, 0);

        // Create closed rectangular path
        List<PathSegment> segments = List.of(
            new LineSegment(p1, p2),
            new LineSegment(p2, p3),
            new LineSegment(p3, p4),
            new LineSegment(p4, p1)
        );

        return new BasePath("stock-bounds", segments, true);
    }

    /**
     * Selects the largest path from a list based on total path length.
     */
    private Path selectLargestPath(List<Path> paths) {
        if (paths.isEmpty()) {
            throw new IllegalStateException("Cannot select largest path from empty list");
        }

        Path largest = paths.get(0);
        double largestLength = calculatePathLength(largest);

        for (int i = 1; i < paths.size(); i++) {
            Path path = paths.get(i);
            double length = calculatePathLength(path);
            if (length > largestLength) {
                largest = path;
                largestLength = length;
            }
        }

        return largest;
    }

    /**
     * Calculates the total length of a path by summing segment lengths.
     */
    private double calculatePathLength(Path path) {
        double total = 0;
        for (PathSegment segment : path.getSegments()) {
            total += segment.getLength();
        }
        return total;
    }

    @Override
    public OperationCapabilities capabilities() {
        return new OperationCapabilities(false, false, false, List.of("spindle"));
    }

    @Override
    public String toString() {
        return "FacingOperation[name=" + getName() + "]";
    }

    @Override
    public FacingOperation copy() {
        // The copy gets a new identity and a " (Copy)" suffix. Its expanded-edge cache starts
        // empty, and its clearing strategy is shared with this operation.
        FacingOperation copy = new FacingOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copyClearingStateTo(copy);
        return copy;
    }
}
