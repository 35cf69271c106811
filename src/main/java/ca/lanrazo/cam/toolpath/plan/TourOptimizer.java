package ca.lanrazo.cam.toolpath.plan;

/// Open-ended short tour — the path travelled from `start` through every
/// point once, with no return-to-start edge. Nearest-neighbour followed by
/// 2-opt: a cheap approximation, not an exact optimum.
public final class TourOptimizer {
	private static final int MAX_PASSES = 40;

	private TourOptimizer() {
		// Utility class — no instances.
	}

	/// Indices `order[i]` = the i-th point visited, nearest-neighbour
	/// from `(sx,sy)` then improved by 2-opt — minimising the open
	/// start-to-finish path cost with only an ENTRY edge from `start`
	/// (no closing-to-start edge).
	public static int[] optimize(final double[] xs, final double[] ys, final double sx, final double sy) {
		// Empty or single-point input skips 2-opt; nearestNeighbor returns an empty or one-element
		// order.
		if (xs.length < 2) {
			return nearestNeighbor(xs, ys, sx, sy);
		}
		return twoOpt(nearestNeighbor(xs, ys, sx, sy), xs, ys, sx, sy);
	}

	/// Nearest-neighbour construction: from the entry point, repeatedly
	/// visit the closest not-yet-used point. Returns the visit order.
	static int[] nearestNeighbor(final double[] xs, final double[] ys, final double sx, final double sy) {
		int n = xs.length;
		int[] order = new int[n];
		boolean[] used = new boolean[n];
		double px = sx;
		double py = sy;
		for (int step = 0; step < n; step++) {
			int best = -1;
			double bestD = Double.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				if (used[i]) continue;
				double dx = xs[i] - px;
				double dy = ys[i] - py;
				double d = dx * dx + dy * dy;
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
			// `best` is always set because each step has an unused point and distances are below
			// MAX_VALUE. NaN coordinates would break this.
			used[best] = true;
			order[step] = best;
			px = xs[best];
			py = ys[best];
		}
		return order;
	}

	/// OPEN-path 2-opt: reverse a sub-path whenever that shortens the
	/// start-to-finish path. The path has an entry edge from `start` to
	/// the first tour point and no closing edge, so every pair `(i,j)` is
	/// eligible. With `a` the predecessor of `i`:
	///
	/// - **interior reversal** (`j < n-1`): replaces edges AB,CD with AC,BD.
	/// - **terminal reversal** (`j == n-1`): the segment runs to the
	///   finish, so there is no edge CD — the delta is just
	///   `len(a,c) - len(a,b)`.
	///
	/// Repeated sweeps until a full pass finds no improving reversal or
	/// [#MAX_PASSES] is reached.
	static int[] twoOpt(final int[] order, final double[] xs, final double[] ys, final double sx, final double sy) {
		int[] tour = order.clone();
		int n = tour.length;
		// Fewer than 3 points means no reversal can improve on the nearest-neighbour result.
		if (n < 3) {
			return tour;
		}
		int passes = 0;
		boolean improved = true;
		// The pass cap bounds the run time even if tiny improvements keep coming.
		while (improved && passes++ < MAX_PASSES) {
			improved = sweep(tour, xs, ys, sx, sy);
		}
		return tour;
	}

	/// One accept-first sweep. Reverses a segment whenever that strictly
	/// shortens the path and returns true if anything changed. The
	/// predecessor of index 0 is `start` (the open entry edge).
	private static boolean sweep(final int[] tour, final double[] xs, final double[] ys, final double sx, final double sy) {
		int n = tour.length;
		boolean improved = false;
		for (int i = 0; i < n - 1; i++) {
			// a = predecessor of the reversal: `start` for the entry edge
			// at i==0, else the point before i.
			double ax = i == 0 ? sx : xs[tour[i - 1]];
			double ay = i == 0 ? sy : ys[tour[i - 1]];
			for (int j = i + 1; j < n; j++) {
				if (reversalShortens(tour, xs, ys, ax, ay, i, j)) {
					// Accept-first: the tour changes while j keeps scanning, so later candidates
					// are judged on the updated tour.
					reverse(tour, i, j);
					improved = true;
				}
			}
		}
		return improved;
	}

	/// True iff reversing `tour[i..j]` strictly shortens the open path.
	/// Removes the start edge into i (a,b) and — for interior `j` — the
	/// edge out of j (c,d); inserts a,c [+ b,d]. For the terminal `j`
	/// there is no edge c,d, so the delta is the start edge alone.
	private static boolean reversalShortens(
		final int[] tour, final double[] xs, final double[] ys,
		final double ax, final double ay, final int i, final int j
	) {
		double bx = xs[tour[i]], by = ys[tour[i]];
		double cx = xs[tour[j]], cy = ys[tour[j]];
		double removed = dist(ax, ay, bx, by);
		double added = dist(ax, ay, cx, cy);
		if (j < tour.length - 1) {
			double dx = xs[tour[j + 1]], dy = ys[tour[j + 1]];
			removed += dist(cx, cy, dx, dy); // out-edge c,d
			added += dist(bx, by, dx, dy);   // new end edge b,d
		}
		// Terminal j: no out-edge to remove or add back — node n-1 is the
		// finish. Strict improvement (epsilon against float noise).
		return added < removed - 1e-9;
	}

	private static double dist(final double ax, final double ay, final double bx, final double by) {
		return Math.hypot(bx - ax, by - ay);
	}

	/// Reverse `a[i..j]` in place.
	private static void reverse(final int[] a, int i, int j) {
		while (i < j) {
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
			i++;
			j--;
		}
	}
}
