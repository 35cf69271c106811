package ca.lanrazo.server.api.http.export;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.toolpath.VoxelGridDto;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.clip.PolygonClipper;
import ca.lanrazo.voxel.StockVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Shared helpers that turn a {@code StockVolume} into wire-shaped results: a
 * 2-D footprint polygon set and a run-length-encoded voxel grid.
 */
final class StockVoxels {

  private StockVoxels() {}

  /**
   * 2-D floor footprint of a voxel stock, as a rectilinear {@link PolygonSet}.
   *
   * <p>Every voxel of the stock box {@code size} whose state has neither bit 1
   * nor bit 2 set marks its XY column; each marked column becomes an
   * axis-aligned {@code res × res} square, and the squares are unioned once.
   *
   * <p>Returns the empty {@link PolygonSet} when no column is marked.
   */
  static PolygonSet overcutFootprint(StockVolume stock, Point3D size) {
    final double res = stock.getResolution();
    final double minX = stock.getMinX();
    final double minY = stock.getMinY();
    final double maxX = stock.getMaxX();
    final double maxY = stock.getMaxY();
    // nx and ny round rather than take the ceiling, so here the extent is expected to be a whole
    // number of voxels. For example, an extent of 10.0 at res 0.5 gives 20 columns.
    final int nx = (int) Math.round((maxX - minX) / res);
    final int ny = (int) Math.round((maxY - minY) / res);

    // Mark each (ix, iy) column that carries at least one matching voxel.
    final boolean[][] hit = new boolean[nx][ny];
    // Only voxels with bits 1 and 2 both clear mark a column. One such voxel at any height marks
    // its whole XY column.
    stock.forEach(
        stock.box(0, 0, -size.z(), size.x(), size.y(), 0),
        s -> (s & 1) == 0 && (s & 2) == 0,
        (wx, wy, wz, state) -> {
          // Decode the voxel back to its column on the stock's own grid.
          int ix = (int) Math.round((wx - minX) / res);
          int iy = (int) Math.round((wy - minY) / res);
          // Indices that round to a value outside the grid are dropped, so a voxel at the very
          // edge cannot overflow the array.
          if (ix >= 0 && ix < nx && iy >= 0 && iy < ny) {
            hit[ix][iy] = true;
          }
        });

    // Emit one axis-aligned voxel quad per marked column, then union once.
    List<Polygon> squares = new ArrayList<>();
    for (int ix = 0; ix < nx; ix++) {
      for (int iy = 0; iy < ny; iy++) {
        if (hit[ix][iy]) {
          squares.add(cellSquare(minX + ix * res, minY + iy * res, res));
        }
      }
    }
    if (squares.isEmpty()) {
      return PolygonSet.empty();
    }
    // The union merges the touching squares into a rectilinear outline instead of returning one
    // polygon per voxel.
    return PolygonClipper.union(new PolygonSet(squares), PolygonSet.empty());
  }

  /** The axis-aligned square voxel with lower-left corner (x0,y0) and edge {@code res}. */
  private static Polygon cellSquare(double x0, double y0, double res) {
    double x1 = x0 + res;
    double y1 = y0 + res;
    return new Polygon(
        new Point(x0, y0), new Point(x1, y0), new Point(x1, y1), new Point(x0, y1));
  }

  /**
   * Serialize a {@link StockVolume} into the wire grid: the origin, resolution,
   * grid dims and the run-length-encoded solid z-columns.
   *
   * <p>Bounds are optionally clamped to {@code bbox} ({@code [xmin,ymin,zmin,xmax,ymax,zmax]});
   * null sweeps the whole stock.
   */
  static VoxelGridDto grid(StockVolume stock, @Nullable double[] bbox) {
    final double res = stock.getResolution();

    // Snap the origin down to a multiple of res.
    final double originX = Math.floor(stock.getMinX() / res) * res;
    final double originY = Math.floor(stock.getMinY() / res) * res;
    final double originZ = Math.floor(stock.getMinZ() / res) * res;
    // Epsilon guard: an extent that is an exact multiple of res must NOT gain a
    // phantom trailing voxel from floating-point drift past the edge.
    final int nx = (int) Math.ceil((stock.getMaxX() - originX) / res - 1e-9);
    final int ny = (int) Math.ceil((stock.getMaxY() - originY) / res - 1e-9);
    final int nz = (int) Math.ceil((stock.getMaxZ() - originZ) / res - 1e-9);

    // bbox clamp; null = whole stock bbox.
    final double rMinX = lo(bbox, 0, stock.getMinX());
    final double rMinY = lo(bbox, 1, stock.getMinY());
    final double rMinZ = lo(bbox, 2, stock.getMinZ());
    final double rMaxX = hi(bbox, 3, stock.getMaxX());
    final double rMaxY = hi(bbox, 4, stock.getMaxY());
    final double rMaxZ = hi(bbox, 5, stock.getMaxZ());
    final double[] origin = {originX, originY, originZ};

    // TreeMaps give ascending (x then y) column order; the TreeSet gives
    // ascending z, so solid runs are maximal within a column.
    final Map<Integer, Map<Integer, TreeSet<Integer>>> columns = new TreeMap<>();
    // An empty or inverted bbox skips the sweep and still returns the full dims with no columns.
    if (rMinX < rMaxX && rMinY < rMaxY && rMinZ < rMaxZ) {
      // Traverse only solid voxels in the requested bbox.
      final int[] dims = {nx, ny, nz};
      stock.forEach(
          stock.box(rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ),
          s -> (s & 1) != 0,
          (wx, wy, wz, state) -> addVoxel(columns, origin, dims, res, wx, wy, wz));
    }

    // Only columns with at least one solid voxel are emitted, in ascending x and then y order.
    return new VoxelGridDto(new Vec3(originX, originY, originZ), res, new VoxelGridDto.Dims(nx, ny, nz), flatten(columns));
  }

  private static double lo(@Nullable double[] bbox, int i, double stockMin) {
    return bbox == null ? stockMin : Math.max(stockMin, bbox[i]);
  }

  private static double hi(@Nullable double[] bbox, int i, double stockMax) {
    return bbox == null ? stockMax : Math.min(stockMax, bbox[i]);
  }

  private static void addVoxel(
      Map<Integer, Map<Integer, TreeSet<Integer>>> columns,
      double[] origin,
      int[] dims,
      double res,
      double wx,
      double wy,
      double wz) {
    int ix = (int) Math.round((wx - origin[0]) / res);
    int iy = (int) Math.round((wy - origin[1]) / res);
    int iz = (int) Math.round((wz - origin[2]) / res);
    // Voxels whose rounded index falls outside the grid dimensions are dropped.
    if (ix < 0 || ix >= dims[0] || iy < 0 || iy >= dims[1] || iz < 0 || iz >= dims[2]) {
      return;
    }
    columns.computeIfAbsent(ix, k -> new TreeMap<>()).computeIfAbsent(iy, k -> new TreeSet<>()).add(iz);
  }

  private static List<VoxelGridDto.ZColumn> flatten(Map<Integer, Map<Integer, TreeSet<Integer>>> columns) {
    List<VoxelGridDto.ZColumn> zColumns = new ArrayList<>();
    for (var byX : columns.entrySet()) {
      int ix = byX.getKey();
      for (var byY : byX.getValue().entrySet()) {
        zColumns.add(new VoxelGridDto.ZColumn(ix, byY.getKey(), toRuns(byY.getValue())));
      }
    }
    return zColumns;
  }

  /** Collapse an ascending set of solid z into maximal {@code [startZ, endZ)} runs. */
  private static List<int[]> toRuns(TreeSet<Integer> zs) {
    List<int[]> runs = new ArrayList<>();
    int start = -1;
    int prev = -1;
    // For example, z values {2,3,4,7} give the runs [2,5) and [7,8). End indices are exclusive.
    for (int z : zs) {
      if (start < 0) {
        start = z;
        prev = z;
        continue;
      }
      if (z != prev + 1) {
        runs.add(new int[] {start, prev + 1});
        start = z;
      }
      prev = z;
    }
    // start stays at -1 only for an empty set, which then yields no runs.
    if (start >= 0) {
      runs.add(new int[] {start, prev + 1});
    }
    return runs;
  }
}
