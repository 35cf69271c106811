/*
 * Answers how high a triangle mesh stands at a point (x, y) seen from above. of builds a square
 * grid of buckets over the mesh's xy bounds and lists each triangle in every bucket its xy box
 * touches. heightAt checks only the triangles of one bucket and returns the highest z among those
 * covering the point. raster calls heightAt over a regular lattice. Points outside the bounds or
 * under no triangle give NaN.
 */
package ca.lanrazo.mesh;

import java.util.ArrayList;
import java.util.List;

public final class Heightfield {

    /**
     * Triangles with an xy footprint smaller than this are never indexed, so interpolateZ never
     * divides by a near-zero determinant.
     */
    private static final double DEGENERATE_AREA = 1e-12;

    private final List<Tri3> triangles;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;
    private final double cellX;
    private final double cellY;
    private final int grid;
    /**
     * Bucket lists in row-major order at row * grid + col, holding indices into triangles.
     */
    private final List<List<Integer>> cells;

    private Heightfield(List<Tri3> triangles, double minX, double minY, double maxX,
                        double maxY, double cellX, double cellY, int grid,
                        List<List<Integer>> cells) {
        this.triangles = triangles;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.cellX = cellX;
        this.cellY = cellY;
        this.grid = grid;
        this.cells = cells;
    }

    public static Heightfield of(Mesh mesh) {
        List<Tri3> tris = mesh.triangles();
        if (tris.isEmpty()) {
            // Mesh.bounds throws on an empty mesh, so this field gets no cells and heightAt always
            // returns NaN.
            return new Heightfield(tris, 0, 0, 0, 0, 1, 1, 0, List.of());
        }
        Aabb b = mesh.bounds();
        double lox = b.min().x();
        double loy = b.min().y();
        double hix = b.max().x();
        double hiy = b.max().y();
        // Aims for about one triangle per bucket: 10 triangles give round(3.16) = 3, a 3x3 grid.
        int n = Math.max(1, (int) Math.round(Math.sqrt(tris.size())));
        // A zero extent in x or y would make the cell size zero; 1.0 keeps col and row finite and
        // maps every point to index 0.
        double dx = hix > lox ? (hix - lox) / n : 1.0;
        double dy = hiy > loy ? (hiy - loy) / n : 1.0;
        List<List<Integer>> cells = new ArrayList<>(n * n);
        for (int i = 0; i < n * n; i++) cells.add(new ArrayList<>());
        Heightfield field = new Heightfield(tris, lox, loy, hix, hiy, dx, dy, n, cells);
        // index reads cells, grid and the cell sizes, so it can only run once the field holds
        // them.
        for (int t = 0; t < tris.size(); t++) field.index(t);
        return field;
    }

    public double heightAt(double x, double y) {
        if (cells.isEmpty() || x < minX || x > maxX || y < minY || y > maxY) {
            return Double.NaN;
        }
        double best = Double.NaN;
        // A triangle listed in this bucket may still miss the point, hence containsXy; where
        // triangles overlap, the largest z wins.
        for (int t : cells.get(row(y) * grid + col(x))) {
            Tri3 tri = triangles.get(t);
            if (!containsXy(tri, x, y)) continue;
            double z = interpolateZ(tri, x, y);
            if (Double.isNaN(best) || z > best) best = z;
        }
        return best;
    }

    public double[][] raster(Aabb region, double step) {
        if (step <= 0) {
            throw new IllegalArgumentException("step must be positive, got " + step);
        }
        double x0 = region.min().x();
        double y0 = region.min().y();
        // Counts samples per axis with both ends included: a width of 1 and a step of 0.3 give
        // floor(3.33)+1 = 4 samples at 0, 0.3, 0.6 and 0.9. Rows follow y and columns follow x.
        int cols = (int) Math.floor((region.max().x() - x0) / step) + 1;
        int rows = (int) Math.floor((region.max().y() - y0) / step) + 1;
        double[][] out = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                out[r][c] = heightAt(x0 + c * step, y0 + r * step);
            }
        }
        return out;
    }

    private void index(int t) {
        Tri3 tri = triangles.get(t);
        if (xyArea(tri) < DEGENERATE_AREA) return;
        double lox = Math.min(tri.a().x(), Math.min(tri.b().x(), tri.c().x()));
        double hix = Math.max(tri.a().x(), Math.max(tri.b().x(), tri.c().x()));
        double loy = Math.min(tri.a().y(), Math.min(tri.b().y(), tri.c().y()));
        double hiy = Math.max(tri.a().y(), Math.max(tri.b().y(), tri.c().y()));
        // Registers the triangle in every cell of its clamped xy bounding box, which can include
        // cells the triangle itself does not cross.
        for (int r = row(loy); r <= row(hiy); r++) {
            for (int c = col(lox); c <= col(hix); c++) {
                cells.get(r * grid + c).add(t);
            }
        }
    }

    private int col(double x) {
        // Clamping matters at the upper edge: x equal to maxX gives (maxX-minX)/cellX = grid
        // exactly, which becomes grid-1.
        return Math.min(grid - 1, Math.max(0, (int) ((x - minX) / cellX)));
    }

    private int row(double y) {
        return Math.min(grid - 1, Math.max(0, (int) ((y - minY) / cellY)));
    }

    private static double xyArea(Tri3 t) {
        double x1 = t.b().x() - t.a().x();
        double y1 = t.b().y() - t.a().y();
        double x2 = t.c().x() - t.a().x();
        double y2 = t.c().y() - t.a().y();
        return Math.abs(x1 * y2 - y1 * x2) / 2.0;
    }

    /**
     * The point is inside when no two edge tests have opposite signs, so either winding works and
     * points on an edge or vertex count as inside.
     */
    private static boolean containsXy(Tri3 t, double x, double y) {
        double d1 = side(t.a(), t.b(), x, y);
        double d2 = side(t.b(), t.c(), x, y);
        double d3 = side(t.c(), t.a(), x, y);
        boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(neg && pos);
    }

    private static double side(Vec3 p, Vec3 q, double x, double y) {
        return (q.x() - p.x()) * (y - p.y()) - (q.y() - p.y()) * (x - p.x());
    }

    /**
     * Barycentric weights of (x, y), taken relative to vertex c. det is twice the signed xy area
     * and is nonzero for any indexed triangle, and the weights reproduce z exactly at each vertex.
     */
    private static double interpolateZ(Tri3 t, double x, double y) {
        double x3 = t.c().x();
        double y3 = t.c().y();
        double det = (t.b().y() - y3) * (t.a().x() - x3)
            + (x3 - t.b().x()) * (t.a().y() - y3);
        double l1 = ((t.b().y() - y3) * (x - x3) + (x3 - t.b().x()) * (y - y3)) / det;
        double l2 = ((y3 - t.a().y()) * (x - x3) + (t.a().x() - x3) * (y - y3)) / det;
        double l3 = 1.0 - l1 - l2;
        return l1 * t.a().z() + l2 * t.b().z() + l3 * t.c().z();
    }
}
