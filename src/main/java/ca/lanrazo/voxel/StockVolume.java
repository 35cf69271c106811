package ca.lanrazo.voxel;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinate-transparent wrapper around {@link SparseVoxelOctree}, accepting
 * world coordinates (typically millimeters) instead of voxel integers.
 *
 * <p>Each {@code StockVolume} has a single {@code resolution} (world units per
 * voxel) chosen at construction. Shape builders convert world coordinates to
 * voxel space and delegate to {@link Volumes}; visitors receive world
 * coordinates.
 */
public final class StockVolume {

    private final SparseVoxelOctree tree;
    private final double resolution;
    /**
     * Cached reciprocal so conversions multiply instead of divide; every world-to-voxel mapping
     * goes through it.
     */
    private final double invRes;
    /**
     * Kept as given for the getters; the octree bounds are the floored voxel indices instead.
     */
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Construct a stock spanning the bounding region at the given uniform
     * resolution, with an automatically chosen chunk size. The octree's voxel
     * bounds are derived via {@code floor(min / res)} and {@code floor(max / res)}.
     *
     * @param resolution world units per voxel, must be positive
     * @param initial    initial state of every voxel
     * @throws IllegalArgumentException if resolution <= 0 or bounds inverted
     */
    public StockVolume(final double minX, final double minY, final double minZ,
                       final double maxX, final double maxY, final double maxZ,
                       final double resolution, final byte initial) {
        // A negative shift asks the other constructor to pick one from the extents.
        this(minX, minY, minZ, maxX, maxY, maxZ, resolution, initial, -1);
    }

    /**
     * Construct a stock with a specific chunk side length.
     *
     * @param chunkSizeShift chunk side length as power of 2 (shift=7 for 128^3);
     *                       a negative value chooses one automatically
     */
    public StockVolume(final double minX, final double minY, final double minZ,
                       final double maxX, final double maxY, final double maxZ,
                       final double resolution, final byte initial, final int chunkSizeShift) {
        // Must run before invRes is computed, so a zero resolution never yields an infinite
        // reciprocal.
        validateArgs(minX, minY, minZ, maxX, maxY, maxZ, resolution);
        this.resolution = resolution;
        this.invRes = 1.0 / resolution;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;

        final int vMinX = toVoxel(minX);
        final int vMinY = toVoxel(minY);
        final int vMinZ = toVoxel(minZ);
        // Max bounds also floor, so a max exactly on a voxel boundary includes that voxel; with
        // resolution 0.5, max 10.0 gives index 20.
        final int vMaxX = toVoxelMax(maxX);
        final int vMaxY = toVoxelMax(maxY);
        final int vMaxZ = toVoxelMax(maxZ);
        // Any shift of zero or more is passed through unchecked; only negative values trigger the
        // heuristic.
        final int shift = (chunkSizeShift >= 0)
            ? chunkSizeShift
            : chooseChunkSizeShift(vMaxX - vMinX + 1, vMaxY - vMinY + 1, vMaxZ - vMinZ + 1);
        // The tree always starts at state 0; a nonzero initial is applied by one fill afterwards.
        tree = new SparseVoxelOctree(vMinX, vMinY, vMinZ, vMaxX, vMaxY, vMaxZ, (byte) 0, shift);

        // Skipped for 0 because the tree already holds that state.
        if (initial != 0) tree.fill(initial);
    }

    /**
     * Rule-of-thumb chunk side-length shift based on the longest axis in voxel
     * units: {@code floor(log2(longest)) - 2}, clamped to {@code [5, 10]}.
     * Returns 7 for empty extents.
     */
    static int chooseChunkSizeShift(final int voxelExtentX, final int voxelExtentY,
                                    final int voxelExtentZ) {
        // Extents are inclusive voxel counts, hence the plus one at the call site.
        final int maxExtent = Math.max(voxelExtentX, Math.max(voxelExtentY, voxelExtentZ));
        if (maxExtent <= 0) return SparseVoxelOctree.DEFAULT_CHUNK_SIZE_SHIFT;
        // Floor of log2: for a longest axis of 1000 voxels this is 9, giving shift 7, a 128 side.
        final int log2 = 31 - Integer.numberOfLeadingZeros(maxExtent);
        // Clamped so tiny stocks still get 32-voxel chunks and large ones never exceed 1024.
        return Math.max(5, Math.min(10, log2 - 2));
    }

    /**
     * Axis-aligned box between two world points (corners may be in any
     * order). Unlike the integer-domain {@link Volumes#box}, this accepts
     * world coordinates and converts them to voxels internally.
     */
    public Volume box(final double ax, final double ay, final double az,
                      final double bx, final double by, final double bz) {
        // Corners are sorted before flooring so min and max indices stay ordered whatever corner
        // order is passed.
        return Volumes.box(
            toVoxelMin(Math.min(ax, bx)),
            toVoxelMin(Math.min(ay, by)),
            toVoxelMin(Math.min(az, bz)),
            toVoxelMax(Math.max(ax, bx)),
            toVoxelMax(Math.max(ay, by)),
            toVoxelMax(Math.max(az, bz))
        );
    }

    /**
     * Sphere centered at world coordinates with world {@code radius}. Radius
     * is scaled to voxel space internally.
     */
    public Volume sphere(final double cx, final double cy, final double cz, final double radius) {
        // Center is floored to a voxel index, while the radius is passed squared in voxel units,
        // e.g. radius 3 mm at 0.5 mm per voxel gives 36.
        return Volumes.sphere(toVoxel(cx), toVoxel(cy), toVoxel(cz), toRadiusSq(radius));
    }

    /**
     * Cylinder whose cross-section is a disc of world {@code radius} at the
     * given world center {@code (cx, cy)}, extruded along Z between
     * {@code [zMin, zMax]}.
     */
    public Volume cylinder(final double cx, final double cy,
                           final double zMin, final double zMax, final double radius) {
        // Z bounds are floored like the center; only the radius is squared.
        return Volumes.cylinder(toVoxel(cx), toVoxel(cy), toVoxel(zMin), toVoxel(zMax),
                                toRadiusSq(radius));
    }

    /**
     * Cone with radius {@code bottomRadius} at {@code zMin} and
     * {@code topRadius} at {@code zMax}, centered at world {@code (cx, cy)}.
     */
    public Volume cone(final double cx, final double cy,
                       final double zMin, final double zMax,
                       final double bottomRadius, final double topRadius) {
        return Volumes.cone(toVoxel(cx), toVoxel(cy), toVoxel(zMin), toVoxel(zMax),
                            toRadiusSq(bottomRadius), toRadiusSq(topRadius));
    }

    /**
     * Extruded 2D polygon shape: the polygons (in world units) are extruded
     * vertically between {@code [zMin, zMax]}. Scales every vertex and arc
     * center from world to voxel space before delegating to
     * {@link Volumes#polygon}.
     */
    public Volume polygon(final PolygonSet polygons, final double zMin, final double zMax) {
        // Only the polygon coordinates and Z are scaled; polygons are not clipped to the stock
        // bounds.
        return Volumes.polygon(scalePolygonSet(polygons), toVoxel(zMin), toVoxel(zMax));
    }

    /**
     * Like {@link #polygon(PolygonSet, double, double)} but honours the
     * supplied {@link FillRule}.
     */
    public Volume polygon(final PolygonSet polygons, final double zMin, final double zMax,
                          final FillRule fillRule) {
        return Volumes.polygon(scalePolygonSet(polygons), toVoxel(zMin), toVoxel(zMax), fillRule);
    }

    /**
     * V-shaped groove along a polygon outline.
     *
     * @param polygons  outline polygons in world units
     * @param zTop      world Z of the top surface
     * @param halfAngle half-angle in radians
     */
    public Volume vGroove(final PolygonSet polygons, final double zTop, final double halfAngle) {
        // Half-angle is unitless, so it passes through unscaled.
        return Volumes.vGroove(scalePolygonSet(polygons), toVoxel(zTop), halfAngle);
    }

    /**
     * Bounded V-groove. {@code maxDepth} is in world units and is scaled to
     * voxel units internally.
     */
    public Volume vGroove(final PolygonSet polygons, final double zTop,
                          final double halfAngle, final double maxDepth) {
        // Depth is a length, so it is scaled but not floored, keeping fractional voxels.
        return Volumes.vGroove(scalePolygonSet(polygons), toVoxel(zTop), halfAngle, maxDepth * invRes);
    }

    /**
     * Like {@link #vGroove(PolygonSet, double, double, double)} but honours the
     * supplied {@link FillRule}.
     */
    public Volume vGroove(final PolygonSet polygons, final double zTop,
                          final double halfAngle, final double maxDepth, final FillRule fillRule) {
        return Volumes.vGroove(scalePolygonSet(polygons), toVoxel(zTop), halfAngle, maxDepth * invRes, fillRule);
    }

    /**
     * Ball-end pocket bounded by the polygons. Inputs are in world units;
     * Z values and radius are scaled to voxel units.
     *
     * @param zTop    world Z of the top
     * @param zBottom world Z of the bottom
     * @param radius  ball radius in world units
     */
    public Volume ballPocket(final PolygonSet polygons, final double zTop,
                             final double zBottom, final double radius) {
        // Radius is a linear length here, not squared as in the sphere family; the callee takes it
        // unsquared.
        return Volumes.ballPocket(scalePolygonSet(polygons), toVoxel(zTop), toVoxel(zBottom),
                                  radius * invRes);
    }

    /**
     * Tapered ball-end pocket bounded by the polygons.
     *
     * @param zTop           world Z of the top
     * @param zBottom        world Z of the bottom
     * @param radius         ball radius in world units
     * @param taperHalfAngle taper half-angle in radians
     */
    public Volume taperedBallPocket(final PolygonSet polygons, final double zTop, final double zBottom,
                                    final double radius, final double taperHalfAngle) {
        return Volumes.taperedBallPocket(scalePolygonSet(polygons), toVoxel(zTop), toVoxel(zBottom),
                                         radius * invRes, taperHalfAngle);
    }

    /**
     * Like {@link #taperedBallPocket(PolygonSet, double, double, double, double)}
     * but honours the supplied {@link FillRule}.
     */
    public Volume taperedBallPocket(final PolygonSet polygons, final double zTop, final double zBottom,
                                    final double radius, final double taperHalfAngle,
                                    final FillRule fillRule) {
        return Volumes.taperedBallPocket(scalePolygonSet(polygons), toVoxel(zTop), toVoxel(zBottom),
                                         radius * invRes, taperHalfAngle, fillRule);
    }

    /**
     * Round groove along a polygon outline.
     *
     * @param polygons outline polygons in world units
     * @param zTop     world Z of the top surface
     * @param radius   groove radius in world units
     * @param maxDepth groove depth limit in world units
     */
    public Volume roundGroove(final PolygonSet polygons, final double zTop,
                              final double radius, final double maxDepth) {
        return Volumes.roundGroove(scalePolygonSet(polygons), toVoxel(zTop),
                                   radius * invRes, maxDepth * invRes);
    }

    /**
     * Tapered round groove along a polygon outline. Radius and depth are in
     * world units; the taper half-angle is in radians.
     */
    public Volume taperedRoundGroove(final PolygonSet polygons, final double zTop,
                                     final double radius, final double taperHalfAngle,
                                     final double maxDepth) {
        return Volumes.taperedRoundGroove(scalePolygonSet(polygons), toVoxel(zTop),
                                          radius * invRes, taperHalfAngle,
                                          maxDepth * invRes);
    }

    /**
     * Bit swept along a 2D line at a fixed depth. All inputs in world units.
     */
    public Volume lineSweep(final double ax, final double ay,
                            final double bx, final double by,
                            final double depth, final double bitRadius) {
        // Line endpoints are scaled but not floored, keeping sub-voxel positions along the sweep
        // path, while depth is floored.
        return Volumes.lineSweep(ax * invRes, ay * invRes, bx * invRes, by * invRes,
                                 toVoxel(depth), toRadiusSq(bitRadius));
    }

    /**
     * Bit swept along a 2D line with Z going from {@code zStart} to
     * {@code zEnd}. All inputs in world units.
     */
    public Volume lineSweep(final double ax, final double ay,
                            final double bx, final double by,
                            final double zStart, final double zEnd,
                            final double bitRadius) {
        return Volumes.lineSweep(ax * invRes, ay * invRes, bx * invRes, by * invRes,
                                 toVoxel(zStart), toVoxel(zEnd), toRadiusSq(bitRadius));
    }

    /**
     * Line sweep of a bit whose radius goes from {@code bottomRadius} at
     * {@code bitZMin} to {@code topRadius} at {@code bitZMax}.
     */
    public Volume lineSweep(final double ax, final double ay,
                            final double bx, final double by,
                            final double zStart, final double zEnd,
                            final double bitZMin, final double bitZMax,
                            final double bottomRadius, final double topRadius) {
        return Volumes.lineSweep(ax * invRes, ay * invRes, bx * invRes, by * invRes,
                                 toVoxel(zStart), toVoxel(zEnd), toVoxel(bitZMin), toVoxel(bitZMax),
                                 toRadiusSq(bottomRadius), toRadiusSq(topRadius));
    }

    /**
     * Like the tapered line sweep, with a corner radius in world units.
     */
    public Volume lineSweep(final double ax, final double ay,
                            final double bx, final double by,
                            final double zStart, final double zEnd,
                            final double bitZMin, final double bitZMax,
                            final double bottomRadius, final double topRadius,
                            final double cornerRadius) {
        // Bit radii are squared but the corner radius stays linear.
        return Volumes.lineSweep(ax * invRes, ay * invRes, bx * invRes, by * invRes,
                                 toVoxel(zStart), toVoxel(zEnd), toVoxel(bitZMin), toVoxel(bitZMax),
                                 toRadiusSq(bottomRadius), toRadiusSq(topRadius),
                                 cornerRadius * invRes);
    }

    /**
     * Bit swept along a 2D arc at a fixed depth. Angles are in radians and
     * are not scaled.
     */
    public Volume arcSweep(final double arcCx, final double arcCy,
                           final double arcRadius, final double startAngle,
                           final double sweepAngle,
                           final double depth, final double bitRadius) {
        // Arc center and radius are scaled as lengths; angles pass through unchanged.
        return Volumes.arcSweep(arcCx * invRes, arcCy * invRes, arcRadius * invRes,
                                startAngle, sweepAngle, toVoxel(depth),
                                toRadiusSq(bitRadius));
    }

    /**
     * Bit swept along a 2D arc with Z going from {@code zStart} to
     * {@code zEnd}.
     */
    public Volume arcSweep(final double arcCx, final double arcCy,
                           final double arcRadius, final double startAngle,
                           final double sweepAngle,
                           final double zStart, final double zEnd,
                           final double bitRadius) {
        return Volumes.arcSweep(arcCx * invRes, arcCy * invRes, arcRadius * invRes,
                                startAngle, sweepAngle, toVoxel(zStart), toVoxel(zEnd),
                                toRadiusSq(bitRadius));
    }

    /**
     * Arc sweep of a bit whose radius goes from {@code bottomRadius} at
     * {@code bitZMin} to {@code topRadius} at {@code bitZMax}.
     */
    public Volume arcSweep(final double arcCx, final double arcCy,
                           final double arcRadius, final double startAngle,
                           final double sweepAngle,
                           final double zStart, final double zEnd,
                           final double bitZMin, final double bitZMax,
                           final double bottomRadius, final double topRadius) {
        return Volumes.arcSweep(arcCx * invRes, arcCy * invRes, arcRadius * invRes,
                                startAngle, sweepAngle, toVoxel(zStart), toVoxel(zEnd),
                                toVoxel(bitZMin), toVoxel(bitZMax),
                                toRadiusSq(bottomRadius), toRadiusSq(topRadius));
    }

    /**
     * Like the tapered arc sweep, with a corner radius in world units.
     */
    public Volume arcSweep(final double arcCx, final double arcCy,
                           final double arcRadius, final double startAngle,
                           final double sweepAngle,
                           final double zStart, final double zEnd,
                           final double bitZMin, final double bitZMax,
                           final double bottomRadius, final double topRadius,
                           final double cornerRadius) {
        return Volumes.arcSweep(arcCx * invRes, arcCy * invRes, arcRadius * invRes,
                                startAngle, sweepAngle, toVoxel(zStart), toVoxel(zEnd),
                                toVoxel(bitZMin), toVoxel(bitZMax),
                                toRadiusSq(bottomRadius), toRadiusSq(topRadius),
                                cornerRadius * invRes);
    }

    /** Voxel value at stock-domain {@code (worldX, worldY, worldZ)}. Floor-truncated. */
    public byte get(final double worldX, final double worldY, final double worldZ) {
        // Floors, so negative world values round toward negative infinity; -0.1 at resolution 1
        // reads voxel -1.
        return tree.get(toVoxel(worldX), toVoxel(worldY), toVoxel(worldZ));
    }

    /** Sets the voxel at stock-domain {@code (worldX, worldY, worldZ)} to {@code state}. */
    public void set(final double worldX, final double worldY, final double worldZ, final byte state) {
        tree.set(toVoxel(worldX), toVoxel(worldY), toVoxel(worldZ), state);
    }

    /** Single-voxel state update at stock-domain {@code (worldX, worldY, worldZ)}. */
    public void update(final double worldX, final double worldY, final double worldZ,
                       final ByteUnaryOperator op) {
        tree.update(toVoxel(worldX), toVoxel(worldY), toVoxel(worldZ), op);
    }

    /** Bitwise OR {@code bit} into every voxel in {@code v}. */
    public void fill(final Volume v, final byte bit) {
        // Only the given bits are set; other bits of each voxel keep their values.
        tree.update(v, s -> (byte) (s | bit));
    }

    /** Bitwise AND {@code ~bit} into every voxel in {@code v}. */
    public void clear(final Volume v, final byte bit) {
        // Only the given bits are cleared; other bits of each voxel keep their values.
        tree.update(v, s -> (byte) (s & ~bit));
    }

    /** Apply an arbitrary mutator to every voxel in {@code v}. */
    public void update(final Volume v, final ByteUnaryOperator op) {
        tree.update(v, op);
    }

    /**
     * Bitwise OR {@code bit} into every voxel of the volumes in {@code vs} as
     * one batch.
     */
    public void fillBatch(final List<Volume> vs, final byte bit) {
        // The same operator is applied for every volume in the list as one batch update.
        tree.updateBatch(vs, s -> (byte) (s | bit));
    }

    /** Like {@link #fillBatch} but ANDs {@code ~bit} into every voxel. */
    public void clearBatch(final List<Volume> vs, final byte bit) {
        tree.updateBatch(vs, s -> (byte) (s & ~bit));
    }

    /** Apply an arbitrary mutator to the volumes in {@code vs} as one batch. */
    public void updateBatch(final List<Volume> vs, final ByteUnaryOperator op) {
        tree.updateBatch(vs, op);
    }

    /** Fill the entire stock with {@code state}. */
    public void fill(final byte state) {
        tree.fill(state);
    }

    public long count(final Volume v, final VoxelPredicate filter) {
        return tree.count(v, filter);
    }

    public boolean anyMatch(final Volume v, final VoxelPredicate filter) {
        return tree.anyMatch(v, filter);
    }

    /**
     * Iterate over every voxel inside {@code v} that matches {@code filter},
     * handing each match to {@code visitor} with world (stock-domain) coordinates.
     */
    public void forEach(final Volume v, final VoxelPredicate filter, final StockVisitor visitor) {
        // Coordinates are converted back to world units; the callback gets the voxel's minimum
        // corner, not its center.
        tree.forEach(v, filter, (x, y, z, s) ->
                visitor.visit(toWorld(x), toWorld(y), toWorld(z), s));
    }

    /**
     * Iterate over every voxel inside {@code v} that matches {@code filter},
     * handing each match to {@code visitor} with world (stock-domain)
     * coordinates and a {@link Neighborhood} for surrounding voxel access.
     * Neighbor offsets are in voxel units, not world units.
     */
    public void forEachWithNeighbors(final Volume v, final VoxelPredicate filter, final StockNeighborVisitor visitor) {
        // Only coordinates are converted; the neighborhood still uses voxel offsets.
        tree.forEachWithNeighbors(v, filter, (x, y, z, s, n) ->
                visitor.visit(toWorld(x), toWorld(y), toWorld(z), s, n));
    }

    /**
     * Counts voxels matching {@code filter} that have no neighbor matching
     * {@code neighborPred}.
     */
    public long countWithNoMatchingNeighbor(final Volume v, final VoxelPredicate filter,
                                             final VoxelPredicate neighborPred) {
        return tree.countWithNoMatchingNeighbor(v, filter, neighborPred);
    }

    /**
     * Applies {@code op} to voxels in {@code v} matching {@code filter} whose
     * neighborhood satisfies {@code pred}.
     */
    public void updateByNeighbor(final Volume v, final VoxelPredicate filter,
                                  final NeighborPredicate pred, final ByteUnaryOperator op) {
        tree.updateByNeighbor(v, filter, pred, op);
    }

    /**
     * Like {@link #updateByNeighbor(Volume, VoxelPredicate, NeighborPredicate, ByteUnaryOperator)}
     * with an additional {@code trigger} predicate.
     */
    public void updateByNeighbor(final Volume v, final VoxelPredicate filter,
                                  final NeighborPredicate pred, final ByteUnaryOperator op,
                                  final VoxelPredicate trigger) {
        tree.updateByNeighbor(v, filter, pred, op, trigger);
    }

    /**
     * Same as {@link #updateByNeighbor(Volume, VoxelPredicate, NeighborPredicate,
     * ByteUnaryOperator, VoxelPredicate)} but with an explicit {@code singlePass}
     * flag.
     */
    public void updateByNeighbor(final Volume v, final VoxelPredicate filter,
                                  final NeighborPredicate pred, final ByteUnaryOperator op,
                                  final VoxelPredicate trigger, final boolean singlePass) {
        tree.updateByNeighbor(v, filter, pred, op, trigger, singlePass);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getResolution() { return resolution; }

    /** Diagnostic snapshot of the underlying octree shape. */
    public SparseVoxelOctree.Statistics getStatistics() {
        return tree.getStatistics();
    }

    /** Compacts the underlying octree. */
    public void compact() {
        tree.compact();
    }

    // ─── Internals ──────────────────────────────────────────────────────────

    private static void validateArgs(final double minX, final double minY, final double minZ,
                                     final double maxX, final double maxY, final double maxZ,
                                     final double resolution) {
        if (resolution <= 0) {
            throw new IllegalArgumentException("Resolution must be positive, got: " + resolution);
        }
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException("Inverted bounds: max must be >= min");
        }
    }

    private int toVoxel(final double worldMm) {
        // Floor rather than cast, since a cast truncates toward zero and would merge voxels -1 and
        // 0. Values beyond int range saturate.
        return (int) Math.floor(worldMm * invRes);
    }

    private int toVoxelMin(final double worldMm) {
        return (int) Math.floor(worldMm * invRes);
    }

    private int toVoxelMax(final double worldMm) {
        return (int) Math.floor(worldMm * invRes);
    }

    private double toRadiusSq(final double radiusMm) {
        // Squared after scaling so the result is in voxel units squared.
        final double r = radiusMm * invRes;
        return r * r;
    }

    private double toWorld(final int voxel) {
        // Inverse of toVoxel only up to flooring: world 1.3 at resolution 1 returns 1.0.
        return voxel * resolution;
    }

    /** Scales a world-unit PolygonSet to voxel space. Vertex and arc-center
     *  coordinates are multiplied by {@code invRes}; vertex order and
     *  arc-pairing are preserved. */
    private PolygonSet scalePolygonSet(final PolygonSet worldPolys) {
        final List<Polygon> scaled = new ArrayList<>();
        for (Polygon poly : worldPolys.polygons()) {
            final List<Point> verts = poly.vertices();
            final int n = verts.size();
            final List<Point> scaledVerts = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                final Point p = verts.get(i);
                scaledVerts.add(new Point(p.x() * invRes, p.y() * invRes));
            }
            if (poly.hasArcs()) {
                // Arc list stays index-aligned with the vertices; null entries mark straight
                // edges.
                final List<EdgeArc> scaledArcs = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    final EdgeArc ea = poly.edgeArc(i);
                    if (ea != null) {
                        final Point sc = new Point(
                                ea.center().x() * invRes, ea.center().y() * invRes);
                        // Only the center is scaled; orientation and linearized flag are copied as
                        // is.
                        scaledArcs.add(new EdgeArc(sc, ea.clockwise(), ea.linearized()));
                    } else {
                        scaledArcs.add(null);
                    }
                }
                scaled.add(new Polygon(scaledVerts, scaledArcs));
            } else {
                scaled.add(new Polygon(scaledVerts));
            }
        }
        return new PolygonSet(scaled.toArray(new Polygon[0]));
    }

}
