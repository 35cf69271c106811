package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the mandatory skeleton sample points on a single branch: the endpoints, every
 * significant Z extremum (where the direction of Z reverses), the maximum-radius point,
 * then iterative interior subdivision so no skipped point deviates more than the
 * Z-linear tolerance from linear-between-keys Z.
 */
final class KeyPointSelector {
    private final int n;
    private final double[] pz;
    private final double[] pr;
    private final double[] arcLen;
    private final double significanceThreshold;
    private final double zLinearTolerance;

    KeyPointSelector(BranchGeometry geo, Tolerances tol) {
        this.n = geo.n();
        this.pz = geo.pz();
        this.pr = geo.pr();
        this.arcLen = geo.arcLen();
        this.significanceThreshold = tol.significanceThreshold();
        this.zLinearTolerance = tol.zLinearTolerance();
    }

    List<Integer> select() {
        return subdivide(initialKeyPoints());
    }

    private List<Integer> initialKeyPoints() {
        List<Integer> keyPoints = new ArrayList<>();
        keyPoints.add(0);
        keyPoints.addAll(findSignificantZExtrema());
        // The last index is n - 1, so a branch must have at least one sample; with one sample, 0
        // and n - 1 coincide and dedup removes the copy.
        keyPoints.add(n - 1);

        int maxRadiusIdx = findMaxRadiusIndex();
        // An endpoint maximum is skipped because endpoints are already keys; index 0 is also
        // returned when no radius is positive.
        if (maxRadiusIdx > 0 && maxRadiusIdx < n - 1) {
            keyPoints.add(maxRadiusIdx);
        }

        // Sorting before dedup is needed because the max-radius index is appended after the last
        // endpoint and extrema may repeat an endpoint.
        keyPoints.sort(Integer::compareTo);
        return dedup(keyPoints);
    }

    private int findMaxRadiusIndex() {
        int maxRadiusIdx = 0;
        // Starting at 0 means only a strictly positive radius can win, and ties keep the earliest
        // index.
        double maxRadius = 0;
        for (int i = 0; i < n; i++) {
            if (pr[i] > maxRadius) {
                maxRadius = pr[i];
                maxRadiusIdx = i;
            }
        }
        return maxRadiusIdx;
    }

    /**
     * Finds significant Z extrema — local min/max where a direction reversal exceeds
     * the significance threshold. Uses a direction-tracking walk: once Z moves back from
     * the current extremum by more than the threshold, the extremum is recorded as a
     * key point.
     */
    private List<Integer> findSignificantZExtrema() {
        ExtremaWalk walk = new ExtremaWalk(pz[0], significanceThreshold);
        for (int i = 1; i < n; i++) {
            walk.step(i, pz[i]);
        }
        return walk.extrema;
    }

    /**
     * Mutable state machine for significant Z-extremum detection — advances one sample
     * at a time while tracking the current direction (up, down, or unknown) and the
     * most recent candidate extremum.
     */
    private static final class ExtremaWalk {
        private final double sig;
        private final List<Integer> extrema = new ArrayList<>();
        /**
         * Direction 0 means unknown, 1 rising, -1 falling. While unknown, no extremum is recorded
         * until Z leaves the first sample by more than sig.
         */
        private int direction = 0;
        private double extremeZ;
        private int extremeIdx = 0;

        ExtremaWalk(double z0, double sig) {
            this.extremeZ = z0;
            this.sig = sig;
        }

        void step(int i, double z) {
            if (direction == 0) {
                stepUnknown(i, z);
            } else if (direction == 1) {
                stepRising(i, z);
            } else {
                stepFalling(i, z);
            }
        }

        private void stepUnknown(int i, double z) {
            double dz = z - extremeZ;
            if (Math.abs(dz) > sig) {
                direction = dz > 0 ? 1 : -1;
                extremeZ = z;
                extremeIdx = i;
            }
        }

        private void stepRising(int i, double z) {
            if (z > extremeZ) {
                extremeZ = z;
                extremeIdx = i;
            } else if (extremeZ - z > sig) {
                extrema.add(extremeIdx);
                direction = -1;
                extremeZ = z;
                extremeIdx = i;
            }
        }

        private void stepFalling(int i, double z) {
            if (z < extremeZ) {
                extremeZ = z;
                extremeIdx = i;
            } else if (z - extremeZ > sig) {
                extrema.add(extremeIdx);
                direction = 1;
                extremeZ = z;
                extremeIdx = i;
            }
        }
    }

    /**
     * Inserts the point of maximum deviation into spans where Z is too curved to fit a
     * line within {@link #zLinearTolerance}. Iterates until no new points are needed —
     * ensures each kept span's interior points lie within tolerance of the straight line.
     */
    private List<Integer> subdivide(List<Integer> keyPoints) {
        boolean changed = true;
        // Each pass splits every out-of-tolerance span once. The loop ends because a split index
        // is strictly interior, so spans shrink until they have no interior points.
        while (changed) {
            changed = false;
            List<Integer> newKeys = new ArrayList<>();
            newKeys.add(keyPoints.get(0));
            for (int seg = 0; seg < keyPoints.size() - 1; seg++) {
                int from = keyPoints.get(seg);
                int to = keyPoints.get(seg + 1);
                int split = subdivisionSplit(from, to);
                if (split >= 0) {
                    newKeys.add(split);
                    changed = true;
                }
                newKeys.add(to);
            }
            keyPoints = newKeys;
        }
        return keyPoints;
    }

    /**
     * Decides whether segment {@code [from, to]} deviates enough from linear-between-keys
     * Z to warrant inserting a key. Returns the strictly interior index with maximum
     * Z deviation, or {@code -1} if the span is within tolerance. The test runs on the
     * raw profile Z.
     */
    private int subdivisionSplit(int from, int to) {
        double z1 = pz[from];
        double z2 = pz[to];
        double s1 = arcLen[from];
        double s2 = arcLen[to];
        double spanLen = s2 - s1;

        double maxAbsDev = 0;
        int maxDevIdx = -1;
        for (int i = from + 1; i < to; i++) {
            // A zero-length span compares every interior point to z1, so only height differences
            // drive the split.
            double t = spanLen > 0 ? (arcLen[i] - s1) / spanLen : 0;
            double expectedZ = z1 + t * (z2 - z1);
            double dev = Math.abs(pz[i] - expectedZ);
            if (dev > maxAbsDev) {
                maxAbsDev = dev;
                maxDevIdx = i;
            }
        }
        // The strict tolerance comparison lets a span exactly at tolerance pass without a split.
        if (maxAbsDev > zLinearTolerance && maxDevIdx > from && maxDevIdx < to) {
            return maxDevIdx;
        }
        return -1;
    }

    private static List<Integer> dedup(List<Integer> sorted) {
        List<Integer> result = new ArrayList<>();
        for (int idx : sorted) {
            // The list holds Integers but idx is an int, so != compares values, not object
            // identity.
            if (result.isEmpty() || result.get(result.size() - 1) != idx) {
                result.add(idx);
            }
        }
        return result;
    }
}
