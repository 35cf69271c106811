/*
 * Builds the arc that links the end of one scan line to the start of the next.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.toolpath.plan.ArcInfo;

final class ScanlineTurnaround {

    private ScanlineTurnaround() {
    }

    /**
     * The centre is the chord midpoint, so the arc is a half circle at previousEnd's z, and its
     * direction comes from the sign of the cross product of the scan direction and the chord.
     * Scanning along (1,0) from (10,0) to (10,1) gives 1·1 − 0·0 = 1, so the arc is
     * counter-clockwise.
     */
    static ArcInfo connectorArc(Point3D previousEnd, Point3D nextStart,
            double unitDx, double unitDy) {
        double centerX = (previousEnd.x() + nextStart.x()) / 2.0;
        double centerY = (previousEnd.y() + nextStart.y()) / 2.0;
        double chordX = nextStart.x() - previousEnd.x();
        double chordY = nextStart.y() - previousEnd.y();
        boolean clockwise = unitDx * chordY - unitDy * chordX < 0.0;
        return new ArcInfo(new Point3D(centerX, centerY, previousEnd.z()), clockwise);
    }
}
