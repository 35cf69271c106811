package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.List;

/**
 * Piecewise-linear Z profile along the branch's arc-length parameterisation, built from
 * {@link ControlPoints}. Allows querying Z at any arc-length without re-deriving it from the
 * full keypoint list.
 */
final class ZProfile {

    /** Keypoint indices of the control points. */
    private final List<Integer> keyPoints;

    /** Z values parallel to {@link #keyPoints}. */
    private final double[] controlZ;

    /** Arc-length at each keypoint, parallel to {@link #keyPoints}. */
    private final double[] cpArcLen;

    ZProfile(ControlPoints cp, double[] arcLen) {
        this.keyPoints = cp.keyPoints();
        this.controlZ = cp.controlZ();
        this.cpArcLen = new double[keyPoints.size()];
        for (int i = 0; i < keyPoints.size(); i++) {
            cpArcLen[i] = arcLen[keyPoints.get(i)];
        }
    }

    List<Integer> keyPoints() {
        return keyPoints;
    }

    /** @return number of control-points (endpoints + interior) */
    int size() {
        return keyPoints.size();
    }

    /**
     * @return Z on the profile at arc-length {@code s} via piecewise-linear interpolation.
     *         Clamped to endpoint Z outside {@code [cpArcLen[0], cpArcLen[last]]}.
     */
    double zAt(double s) {
        // Values outside the range are clamped so queries before the first or after the last
        // control point never index out of bounds.
        if (s <= cpArcLen[0]) {
            return controlZ[0];
        }
        if (s >= cpArcLen[cpArcLen.length - 1]) {
            return controlZ[controlZ.length - 1];
        }
        int lo = 0;
        // hi stops one short of the end so lo + 1 is always a valid segment end.
        int hi = cpArcLen.length - 2;
        while (lo < hi) {
            // Rounding up makes lo = mid always advance, so the loop finds the last control point
            // whose arc length is at most s without spinning.
            int mid = (lo + hi + 1) >>> 1;
            if (cpArcLen[mid] <= s) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        double s1 = cpArcLen[lo];
        double s2 = cpArcLen[lo + 1];
        double span = s2 - s1;
        // Coincident control points would divide by near zero, so the left Z is returned.
        if (span < OptimizerConstants.LENGTH_EPSILON) {
            return controlZ[lo];
        }
        double t = (s - s1) / span;
        return controlZ[lo] + t * (controlZ[lo + 1] - controlZ[lo]);
    }
}
