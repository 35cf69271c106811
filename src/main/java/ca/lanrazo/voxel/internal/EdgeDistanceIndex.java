package ca.lanrazo.voxel.internal;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Segment;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Lightweight 2D uniform grid over a single layer's toolpath edges (straight segments plus
 * arcs), supporting bounded minimum-distance queries.
 *
 * <p>Each primitive is binned into the cells its bounding box touches, CSR-packed into two
 * flat arrays, and a query is answered by expanding outward from the query cell ring by
 * ring, stopping as soon as no unscanned ring could hold anything closer than the best so
 * far, or anything within {@code cap}. Only a small neighborhood around each query point is
 * then distance tested instead of every edge.
 *
 * <p>The returned distance is the true distance whenever that is at most {@code cap}; when
 * the true distance is above {@code cap}, the result is only guaranteed to be above
 * {@code cap} as well (possibly {@code Double.MAX_VALUE}).
 *
 * <p>Straight segments and arcs live in separate id spaces: a primitive id {@code < N} is a
 * {@link Segment}, otherwise it is arc {@code id - N}. Keeping them typed lets the per-edge
 * scan stay a type-check-free switch on the id.
 */
public final class EdgeDistanceIndex
{
// both primitive lists; arcs follow the N straight edges in the id space
private final List<Segment> straightEdges;
private final Arc[]         arcs;

private final int numStraight;

private final int cellSize;
private final int cols;
private final int rows;
private final int originX;
private final int originY;

// CSR: ids of the primitives overlapping cell c are prims[start[c] .. start[c+1])
private final int[] start;
private final int[] prims;

private EdgeDistanceIndex(
	List<Segment> straightEdges, Arc[] arcs, int cellSize, int cols, int rows,
	int originX, int originY, int[] start, int[] prims)
	{
	this.straightEdges = straightEdges;
	this.arcs          = arcs;
	this.numStraight   = straightEdges.size();
	this.cellSize  = cellSize;
	this.cols      = cols;
	this.rows      = rows;
	this.originX   = originX;
	this.originY   = originY;
	this.start     = start;
	this.prims     = prims;
	}

/**
 * Bin a layer's toolpath edges into a grid spanning the given bounds. Arcs are binned by
 * the bounding box of their full circle.
 */
public static EdgeDistanceIndex build(
	List<Segment> straightEdges, Arc[] arcs, int minX, int minY, int maxX, int maxY)
	{
	int nSeg  = straightEdges.size();
	int nPrim = nSeg + arcs.length;

	// Bounds are inclusive integers, so the span is max - min + 1, kept at least 1 for an empty or
	// inverted box.
	int width  = Math.max(1, maxX - minX + 1);
	int height = Math.max(1, maxY - minY + 1);

	// cell size targets ~1 primitive per cell
	int cellSize = Math.max(1, (int) Math.round(Math.sqrt(((double) width * height) / Math.max(1, nPrim))));

	// Ceiling division so the last partial column and row still get a cell.
	int cols = (width  + cellSize - 1) / cellSize;
	int rows = (height + cellSize - 1) / cellSize;
	int nCells = cols * rows;

	// Cell spans are computed once and reused by both counting passes, which must visit exactly
	// the same cells.
	final int[] cc0 = new int[nPrim], cc1 = new int[nPrim];
	final int[] cr0 = new int[nPrim], cr1 = new int[nPrim];

	for (int id = 0; id < nPrim; id++)
		{
		double x0;
		double x1;
		double y0;
		double y1;

		if (id < nSeg)
			{
			Segment s = straightEdges.get(id);
			x0 = Math.min(s.start().x(), s.end().x());
			x1 = Math.max(s.start().x(), s.end().x());
			y0 = Math.min(s.start().y(), s.end().y());
			y1 = Math.max(s.start().y(), s.end().y());
		}
		else
			{
			Arc a = arcs[id - nSeg];
			double cx = a.center().x();
			double cy = a.center().y();
			double r  = a.radius();

			x0 = cx - r;
			x1 = cx + r;
			y0 = cy - r;
			y1 = cy + r;
		}

		cc0[id] = clampCell(x0, minX, cellSize, cols);
		cc1[id] = clampCell(x1, minX, cellSize, cols);
		cr0[id] = clampCell(y0, minY, cellSize, rows);
		cr1[id] = clampCell(y1, minY, cellSize, rows);
		}

	// counting sort into CSR
	int[] start = new int[nCells + 1];

	// Counts go into start[ci + 1] so the prefix sum below leaves start[ci] as the first slot of
	// cell ci.
	for (int id = 0; id < nPrim; id++)
		eachCell(cc0[id], cc1[id], cr0[id], cr1[id], cols, ci -> start[ci + 1]++);

	for (int i = 1; i <= nCells; i++)
		start[i] += start[i - 1];

	int[] prims = new int[start[nCells]];
	// A separate cursor fills each cell while start keeps the boundaries for queries.
	int[] cursor = start.clone();

	for (int id = 0; id < nPrim; id++)
		{
		int pid = id;
		eachCell(cc0[id], cc1[id], cr0[id], cr1[id], cols, ci -> prims[cursor[ci]++] = pid);
		}

	return new EdgeDistanceIndex(straightEdges, arcs, cellSize, cols, rows, minX, minY, start, prims);
	}

/**
 * Minimum distance from a point to any edge of the layer, exact whenever it is at most
 * {@code cap}; otherwise some value above {@code cap} (possibly {@code Double.MAX_VALUE}).
 */
public double nearestWithin(double px, double py, double cap)
	{
	// A query point outside the grid starts from the nearest border cell; the ring bound then
	// underestimates distance, which only scans more.
	int qc = clampCell(px, originX, cellSize, cols);
	int qr = clampCell(py, originY, cellSize, rows);
	Point p = new Point(px, py);

	double best = Double.MAX_VALUE;

	// cols + rows rings cover every cell from any starting cell, so the loop never ends before the
	// grid is exhausted.
	int maxRing = cols + rows; // enough to reach every cell from anywhere in the grid

	for (int m = 0; m <= maxRing; m++)
		{
		// any point in ring m>=1 is at least (m-1)*cellSize away from (px, py), since it lies
		// wholly outside the square of cells within Chebyshev distance m-1 of the query cell.
		// past the cap, or at or past the best so far, no unscanned ring can change the
		// outcome, so stop. ring 0 (the query cell itself) is always scanned
		double ringMinDist = (m == 0) ? 0.0 : (m - 1) * (double) cellSize;

		if (ringMinDist > cap || ringMinDist >= best)
			break;

		best = scanRing(qc, qr, m, p, best);
		}

	return best;
	}

/**
 * The ring at Chebyshev distance {@code m} from cell (qc, qr), clamped to the grid.
 */
// rows strictly between the ring's top and bottom only contribute their left and right
// cells (the interior belongs to inner rings), so only those cells are scanned there
private double scanRing(int qc, int qr, int m, Point p, double best)
	{
	int c0 = qc - m;
	int c1 = qc + m;
	int r0 = qr - m;
	int r1 = qr + m;

	for (int r = Math.max(0, r0); r <= Math.min(rows - 1, r1); r++)
		{
		if (r == r0 || r == r1)
			{
			best = scanRow(r, c0, c1, p, best);
			continue;
			}

		// The left and right cells of middle rows are scanned individually; when m is 0 they
		// coincide, hence the check.
		best = scanCellAt(r, c0, p, best);
		if (c1 != c0)
			best = scanCellAt(r, c1, p, best);
		}

	return best;
	}

private double scanRow(int r, int c0, int c1, Point p, double best)
	{
	for (int c = Math.max(0, c0); c <= Math.min(cols - 1, c1); c++)
		best = scanCell(r * cols + c, p, best);
	return best;
	}

private double scanCellAt(int r, int c, Point p, double best)
	{
	if (c < 0 || c >= cols)
		return best;
	return scanCell(r * cols + c, p, best);
	}

private double scanCell(int ci, Point p, double best)
	{
	int s = start[ci];
	int e = start[ci + 1];

	for (int k = s; k < e; k++)
		{
		int id = prims[k];

		double d;
		// Ids below the straight-edge count index the segment list; the rest index arcs after
		// subtracting that count.
		if (id < numStraight)
			d = straightEdges.get(id).distanceTo(p);
		else
			d = arcs[id - numStraight].distanceTo(p);

		if (d < best)
			best = d;
		}

	return best;
	}

private static void eachCell(int c0, int c1, int r0, int r1, int cols, IntConsumer sink)
	{
	for (int r = r0; r <= r1; r++)
		{
		int base = r * cols;
		for (int c = c0; c <= c1; c++)
			sink.accept(base + c);
		}
	}

// coordinates outside the grid are clamped to the border cells rather than rejected
private static int clampCell(double coord, int origin, int cellSize, int n)
	{
	// Floors before subtracting the origin so negative coordinates round down; anything left of
	// the origin lands in cell 0.
	int v = (int) Math.floor(coord) - origin;
	int c = (v < 0) ? 0 : (v / cellSize);
	return (c >= n) ? (n - 1) : c;
	}
}
