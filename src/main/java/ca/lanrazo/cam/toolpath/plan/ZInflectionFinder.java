/*
 * Finds the indices where the Z trend of a point sequence reverses. find feeds each consecutive Z
 * difference to a Scan, which keeps the settled direction and the total size of any opposing run,
 * and records where that run started once the total exceeds the threshold.
 */
package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

final class ZInflectionFinder {

    private ZInflectionFinder() {
    }

    static List<Integer> find(List<Point3D> points, double threshold) {
        List<Integer> inflections = new ArrayList<>();
        int n = points.size();
        if (n < 3) return inflections;

        Scan scan = new Scan(threshold, inflections);
        for (int i = 1; i < n; i++) {
            scan.step(points.get(i).z() - points.get(i - 1).z(), i);
        }
        return inflections;
    }

    private static final class Scan {
        private final double threshold;
        private final List<Integer> inflections;

        private int estDirection;
        private double reversalMag;
        private int reversalStart = -1;

        Scan(double threshold, List<Integer> inflections) {
            this.threshold = threshold;
            this.inflections = inflections;
        }

        void step(double dz, int i) {
            int dir = dz > 0 ? 1 : (dz < 0 ? -1 : 0);
            if (dir == 0) return;

            if (estDirection == 0) {
                estDirection = dir;
            } else if (dir == estDirection) {
                reversalMag = 0.0;
                reversalStart = -1;
            } else {
                accumulateReversal(dz, i);
            }
        }

        private void accumulateReversal(double dz, int i) {
            // The recorded index is the point before the first opposing step. For Z values 0, 1,
            // 2, 1.5, 0.8 with threshold 1, the drops 0.5 and 0.7 total 1.2, so index 2 is
            // recorded and the direction flips.
            if (reversalStart < 0) reversalStart = i - 1;
            reversalMag += Math.abs(dz);
            if (reversalMag > threshold) {
                inflections.add(reversalStart);
                estDirection = -estDirection;
                reversalMag = 0.0;
                reversalStart = -1;
            }
        }
    }
}
