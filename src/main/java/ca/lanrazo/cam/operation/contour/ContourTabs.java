package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual-tab helpers for contour operations.
 * Stateless; instance-specific values are passed as arguments.
 */
final class ContourTabs {
    private ContourTabs() {
    }

    /**
     * Manual tab positions that lie farther than the cutter (tab width +
     * tool width) from the traced edge — i.e. tabs placed on a different
     * contour that would never cut material here. Empty when tabs aren't
     * manual or the op has no edge.
     */
    static List<Point3D> offContourManualTabs(ContourOperation op) {
        Tabs t = op.getTabs();
        // Automatic tab placement is never reported; only hand-placed positions can end up
        // off-contour.
        if (t == null || !t.isEnabled() || t.getMode() != TabMode.MANUAL) return List.of();
        Path edge = op.getEdge().orElse(null);
        if (edge == null) return List.of();
        // The tolerance adds the tab width to the tool width, so a tab 2 mm wide on a 6 mm tool is
        // accepted up to 8 mm from the edge in XY.
        double tolerance = t.getWidth() + op.resolveToolWidth();
        List<Point3D> offContour = new ArrayList<>();
        for (Point3D pos : t.getManualPositions()) {
            Point3D onEdge = edge.closestPointTo(pos).getPoint(edge);
            // Only XY distance is compared; the tab Z is ignored.
            if (Math.hypot(pos.x() - onEdge.x(), pos.y() - onEdge.y()) > tolerance) offContour.add(pos);
        }
        return offContour;
    }

    static String offContourTabMessage(Point3D pos) {
        return String.format("Tab at (%.3f, %.3f) is not on this contour — it was likely placed on a different"
                + " path; move or remove it.", pos.x(), pos.y());
    }
}
