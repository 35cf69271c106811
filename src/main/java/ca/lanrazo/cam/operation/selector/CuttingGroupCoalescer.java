/*
 * Merges labelled groups that have no clearing order, one merged group per label, and passes every
 * other group through unchanged in its original position. The merged group sits where the first
 * group with that label appeared, and later groups with that label add their paths to it. Groups
 * with a clearing order or a null label are never merged.
 */
package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Merge-by-label coalescing for multi-region plans: labelled groups without a clearing order merge into one ordering unit per label. */
final class CuttingGroupCoalescer {
    private CuttingGroupCoalescer() {}

    static List<CuttingGroup> coalesceForOrdering(List<CuttingGroup> groups) {
        List<CuttingGroup> out = new ArrayList<>();
        Map<String, Integer> mergeTargetByLabel = new HashMap<>();
        for (CuttingGroup group : groups) {
            String label = group.label();
            if (group.clearingOrder() != null || label == null) {
                out.add(group);
                continue;
            }
            Integer idx = mergeTargetByLabel.get(label);
            if (idx == null) {
                // Records the slot in out taken by the first group with this label, so that later
                // groups with the same label merge into that slot and the label keeps its first
                // position.
                mergeTargetByLabel.put(label, out.size());
                out.add(group);
                continue;
            }
            CuttingGroup existing = out.get(idx);
            List<CuttingPath> combined = new ArrayList<>(existing.paths());
            combined.addAll(group.paths());
            // Example: A(label x), B(with a clearing order) and C(label x) give [A's paths
            // followed by C's, B]. The merged group is marked as not preordered.
            out.set(idx, existing.withPaths(combined).withPreordered(false));
        }
        return out;
    }
}
