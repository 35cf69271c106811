package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.selector.OperationRegionFanout;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the tab markers to draw for an operation.
 */
public final class OperationTabMarkers {

    private OperationTabMarkers() {}

    /**
     * Markers for an operation's tabs, resolved against the path the operation
     * machines. A selector fan-out operation expands per matched path, so
     * markers are computed against each matched path. Plain operations use
     * their single edge path.
     */
    public static List<TabMarker> forOperation(Operation op) {
        // Operations without tab support, or with tabs off, produce no markers.
        if (!(op instanceof TabCapable tabCapable)) {
            return List.of();
        }
        var tabs = tabCapable.getTabs();
        if (tabs == null || !tabs.isEnabled()) {
            return List.of();
        }

        // A fan-out operation machines every matched path, so markers from all regions are
        // concatenated in match order.
        if (op instanceof BaseOperation base && base.isSelectorFanout()) {
            List<TabMarker> all = new ArrayList<>();
            for (var region : OperationRegionFanout.matchedPaths(base)) {
                all.addAll(TabCalculator.computeTabMarkers(region, tabs));
            }
            return all;
        }

        return op.getEdge()
                .map(edge -> TabCalculator.computeTabMarkers(edge, tabs))
                .orElseGet(List::of);
    }
}
