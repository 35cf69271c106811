package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.BufferOptions;
import ca.lanrazo.polygon.offset.OffsetOptions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Turns an {@link AbstractOperation} into the planar region it covers, and builds the
 * swept corridor an edge traces through stock.
 *
 * <p>Non-owning static utilities split out of {@code AbstractOperation}, alongside
 * {@link OperationVolumeModeler}, {@link OperationValidator}, and {@link OperationTooling}.
 */
final class OperationRegions {
    private OperationRegions() {
    }

    /**
     * The equivalent operation region for this operation: the derived edge promoted into a
     * {@link PolygonSet}, folding the islands/holes around it, or the fan-out region for a
     * {@linkplain BaseOperation#isSelectorFanout() selector fan-out}. {@code null} when there
     * is no edge.
     */
    @Nullable
    static PolygonSet fromEdge(AbstractOperation op) {
        // Fan-out operations are checked first, so their region comes from the selector even when
        // they also carry an edge.
        if (op instanceof BaseOperation base && base.isSelectorFanout()) {
            return OperationRegionFanout.region(base);
        }
        var edge = op.getEdge().orElse(null);
        if (edge == null) {
            return null;
        }
        // Islands are passed with the edge so holes are cut out of the region, rather than being
        // added as separate areas.
        return PolygonConverter.toPolygonSet(edge, op.getIslands());
    }

    /**
     * Swept material for a set of edges: each closed edge becomes its band (outer minus inner
     * offset), each open edge a buffered tube. {@code null} when there are no edges or no
     * material.
     */
    @Nullable
    static PolygonSet corridor(List<Path> paths, double toolRadius, ExecutionStrategy strategy) {
        // A zero or negative radius would make the outer and inner offsets meet or swap, so no
        // material is swept.
        if (paths.isEmpty() || toolRadius <= 0.0) {
            return null;
        }
        OffsetOptions opts = OffsetOptions.defaults().withStrategy(strategy);
        List<PolygonSet> corridors = new ArrayList<>();
        for (Path path : paths) {
            PolygonSet corridor = pathCorridor(path, toolRadius, opts);
            if (corridor != null && !corridor.isEmpty()) {
                corridors.add(corridor);
            }
        }
        if (corridors.isEmpty()) {
            return null;
        }
        // Corridors are unioned one at a time under NON_ZERO, so paths that overlap merge into one
        // area instead of cancelling out.
        PolygonSet result = corridors.get(0);
        for (int i = 1; i < corridors.size(); i++) {
            result = result.union(corridors.get(i), FillRule.NON_ZERO);
        }
        // Paths that overlap or touch can still union to nothing, so the result is checked again
        // after the merge.
        return result.isEmpty() ? null : result;
    }

    /**
     * One path's sweep. A closed path sweeps as its tool-radius band — {@code outset R} minus
     * {@code inset R} — an annulus, not the solid disc; an open path is buffered by the radius.
     */
    @Nullable
    private static PolygonSet pathCorridor(Path path, double toolRadius, OffsetOptions opts) {
        if (path.isClosed()) {
            Polygon polygon = PolygonConverter.toPolygon(path);
            if (polygon == null) {
                return null;
            }
            // The polygon is turned counter-clockwise so a positive offset grows it and a negative
            // one shrinks it.
            if (polygon.isClockwise()) {
                polygon = polygon.reversed();
            }
            PolygonSet polySet = new PolygonSet(polygon);
            PolygonSet outer = polySet.offset(toolRadius, opts);
            PolygonSet inner = polySet.offset(-toolRadius, opts);
            // When the inset collapses, as with a contour narrower than twice the radius, the
            // inner set is empty and the band becomes the whole outset.
            return outer.isEmpty() ? null : outer.difference(inner, FillRule.NON_ZERO);
        }
        // Open paths skip the band step; the points go straight to a round buffer of the radius.
        List<Point> points = PolygonConverter.toPointList(path, true);
        return PolygonSet.bufferPath(points, toolRadius, BufferOptions.defaults());
    }

    /**
     * The footprint a raster image occupies on the stock plane: axis-aligned bounds of its
     * non-white pixels, each pixel spanning {@code 1 / pixelsPerMillimetre} from its corner,
     * padded by the given margin. {@code null} when the image burns nothing (no pixel below
     * 0.99 intensity).
     */
    @Nullable
    static PolygonSet imageFootprint(EngravingImage image, double pixelsPerMillimetre, double toolRadius) {
        if (image == null || pixelsPerMillimetre <= 0.0) {
            return null;
        }
        int[] bounds = nonWhiteBounds(image);
        if (bounds == null) {
            return null;
        }
        int minC = bounds[0], minR = bounds[1], maxC = bounds[2], maxR = bounds[3];
        double px = 1.0 / pixelsPerMillimetre;
        // A negative tool radius is clamped to zero so the rectangle never shrinks below the pixel
        // bounds.
        double m = Math.max(toolRadius, 0.0);
        // The +1 takes in the far edge of the last pixel. At 10 pixels per mm, columns 5 to 9 with
        // a margin of 0 span x = 0.5 to 1.0 mm.
        double x0 = minC * px - m, x1 = (maxC + 1) * px + m;
        double y0 = minR * px - m, y1 = (maxR + 1) * px + m;
        Polygon rect = new Polygon(List.of(new Point(x0, y0), new Point(x1, y0),
                new Point(x1, y1), new Point(x0, y1)));
        return new PolygonSet(rect);
    }

    /** Bounding box {@code [minC, minR, maxC, maxR]} of pixels darker than 0.99, or null if none. */
    @Nullable
    private static int[] nonWhiteBounds(EngravingImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Starting max at -1 marks that nothing has been found yet; any hit sets it to 0 or more.
        int minC = Integer.MAX_VALUE, minR = Integer.MAX_VALUE, maxC = -1, maxR = -1;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (image.getIntensity(c, r) < 0.99f) {
                    minC = Math.min(minC, c);
                    maxC = Math.max(maxC, c);
                    minR = Math.min(minR, r);
                    maxR = Math.max(maxR, r);
                }
            }
        }
        // A full scan of width times height runs on every call, and nothing is cached.
        return maxC < 0 ? null : new int[]{minC, minR, maxC, maxR};
    }
}
