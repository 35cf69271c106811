package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reorders cutting groups to shorten the travel between them.
 *
 * <p>Groups are batched by tool in first-appearance order, and batches never mix
 * tools. Within a batch, groups with a pinned order — explicit clearing order or
 * a multi-pass label — are anchors that keep their input slot; only the free
 * groups are permuted between them, nearest-neighbour.
 */
public final class GroupOrderOptimizer {

	/** Marks groups without a tool id so they still batch together deterministically. */
	private static final Object NO_TOOL = new Object();

	private GroupOrderOptimizer() {}

	/** Returns the groups in a travel-minimising order: batches in input order,
	 *  operations within each batch nearest-neighbour from the "current position". */
	public static List<CuttingGroup> optimize(List<CuttingGroup> groups, Point3D start) {

		if (groups.size() < 2) return new ArrayList<>(groups);

		// Batch by tool, first-appearance order.
		Map<Object, List<CuttingGroup>> byTool = new LinkedHashMap<>();
		for (CuttingGroup group : groups) {
			// A shared sentinel makes all tool-less groups fall into one batch rather than each
			// one forming its own.
			Object key = group.toolId() != null ? group.toolId() : NO_TOOL;
			byTool.computeIfAbsent(key, k -> new ArrayList<>()).add(group);
		}

		List<CuttingGroup> result = new ArrayList<>(groups.size());
		double cx = start.x(), cy = start.y();
		// Batches follow the tool's first appearance in the input, so the number of tool changes
		// never grows. Only the order within a batch is optimised.
		for (List<CuttingGroup> batch : byTool.values()) {
			List<CuttingGroup> ordered = orderBatch(batch, cx, cy);
			result.addAll(ordered);

			// The next batch starts from where this one ends.
			Point3D exit = exitPoint(ordered.get(ordered.size() - 1));
			cx = exit.x();
			cy = exit.y();
		}

		return result;
	}

	/** Orders one single-tool batch: anchors keep their slots, free operations
	 *  fill the remaining slots in nearest-neighbour visiting order. */
	private static List<CuttingGroup> orderBatch(List<CuttingGroup> batch, double cx, double cy) {

		// orderBatch returns the same list instance unchanged here and at the free-count check
		// below.
		if (batch.size() < 2) return batch;

		boolean[] pinned = new boolean[batch.size()];
		List<CuttingGroup> free = new ArrayList<>();
		for (int i = 0; i < batch.size(); i++) {
			CuttingGroup g = batch.get(i);
			// Groups with a clearing order or a multi-pass label keep their index; reordering them
			// could break the pass sequencing they depend on.
			pinned[i] = g.clearingOrder() != null || BaseOperation.isMultiPassLabel(g.label());
			if (!pinned[i]) free.add(g);
		}

		// With fewer than two free groups there is nothing to permute.
		if (free.size() < 2) return batch;

		List<CuttingGroup> nn = nearestNeighbor(free, cx, cy);
		List<CuttingGroup> out = new ArrayList<>(batch.size());
		int next = 0;
		for (int i = 0; i < batch.size(); i++) {
			// nn has exactly as many entries as there are unpinned slots, so next never overruns.
			out.add(pinned[i] ? batch.get(i) : nn.get(next++));
		}

		return out;
	}

	/** Nearest-neighbour visiting order from (cx, cy) over the entry points. */
	private static List<CuttingGroup> nearestNeighbor(List<CuttingGroup> groups, double cx, double cy) {

		List<CuttingGroup> remaining = new ArrayList<>(groups);
		List<CuttingGroup> ordered = new ArrayList<>(groups.size());
		// The greedy search costs O(n²) in the free-group count. Ties keep the earliest remaining
		// group, because the comparison is strict.
		while (!remaining.isEmpty()) {
			int best = 0;
			double bestDist = Double.MAX_VALUE;
			for (int i = 0; i < remaining.size(); i++) {
				Point3D entry = entryPoint(remaining.get(i));
				double dx = entry.x() - cx, dy = entry.y() - cy;
				double d = dx * dx + dy * dy;
				if (d < bestDist) {
					bestDist = d;
					best = i;
				}
			}

			CuttingGroup chosen = remaining.remove(best);
			ordered.add(chosen);

			// Advance to where this operation's cutting ends, not its entry.
			Point3D exit = exitPoint(chosen);
			cx = exit.x();
			cy = exit.y();
		}

		return ordered;
	}

	/** First vertex of the operation's first path. */
	private static Point3D entryPoint(CuttingGroup group) {

		// This assumes each group has at least one path with at least one vertex; otherwise it
		// throws.
		return group.paths().get(0).vertices().get(0);
	}

	/** Last vertex of the operation's last path — where cutting ends. */
	private static Point3D exitPoint(CuttingGroup group) {

		List<CuttingPath> paths = group.paths();
		List<Point3D> verts = paths.get(paths.size() - 1).vertices();
		return verts.get(verts.size() - 1);
	}
}
