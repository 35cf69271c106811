package ca.lanrazo.cam.operation.laser;

/**
 * Overscan distance a scan path needs past each of its line's extremes so the
 * scan axis is near the target velocity when the beam turns on.
 *
 * <pre>
 *   d = v² / 2a      (a = effective acceleration along the scan direction)
 * </pre>
 *
 * <p>Falls back to 2 mm when the acceleration is unknown, and never returns
 * less than the caller's floor or 0.5 mm.</p>
 */
final class LaserScanOverscan {

    private static final double DEFAULT_OVERSCAN_MM = 2.0;

    private static final double MIN_OVERSCAN_MM = 0.5;

    private LaserScanOverscan() {}

    /**
     * @param feedMmPerMin   the target scan velocity (mm/min)
     * @param xAccel         machine X acceleration (mm/s²), 0 if unknown
     * @param yAccel         machine Y acceleration (mm/s²), 0 if unknown
     * @param dirX           scan-direction X component (any scale; only the
     *                       axis ratios matter)
     * @param dirY           scan-direction Y component
     * @param circumferenceMergeDistanceMm
     *                       floor (mm) for the overscan length
     * @return extra travel (mm) on the scan axis
     */
    static double resolve(double feedMmPerMin,
                                 double xAccel,
                                 double yAccel,
                                 double dirX,
                                 double dirY,
                                 double circumferenceMergeDistanceMm) {
        // Feed is converted from mm/min to mm/s to match accelerations in mm/s². For example, 3000
        // mm/min is 50 mm/s; at 1000 mm/s² that gives 1.25 mm.
        double v = feedMmPerMin / 60.0;
        double aEff = effectiveAccel(xAccel, yAccel, dirX, dirY);
        // Without a usable acceleration the fixed 2 mm default is used instead of dividing by
        // zero.
        double dist = aEff > 0 ? (v * v) / (2.0 * aEff) : DEFAULT_OVERSCAN_MM;
        // The result is at least the caller's floor and at least 0.5 mm, whichever is larger.
        return Math.max(dist, Math.max(circumferenceMergeDistanceMm, MIN_OVERSCAN_MM));
    }

    /**
     * The effective acceleration of a move along (dirX, dirY), computed from
     * the X and Y accelerations and the direction's unit components:
     *
     * <pre>
     *  t_x = |unitX|/xAccel,  t_y = |unitY|/yAccel
     *  t_eff  = max(t_x, t_y)
     *  a_eff  = 1 / t_eff      (acceleration available along this move)
     * </pre>
     *
     * @return the available accel (mm/s²), or 0 when machine accels are unknown
     */
    static double effectiveAccel(double xAccel, double yAccel,
                                         double dirX, double dirY) {
        // A zero direction gives 0, which leads the caller to the default distance.
        double len = Math.hypot(dirX, dirY);
        if (len == 0.0) {
            return 0.0;
        }
        // Unit components make the result independent of how the direction is scaled.
        double ux = Math.abs(dirX) / len;
        double uy = Math.abs(dirY) / len;
        double tx = 0.0, ty = 0.0;
        if (ux > 0) {
            // Any axis the move uses must have a known acceleration, otherwise the whole result is
            // unknown.
            if (xAccel <= 0) {
                return 0.0; // X accel unknown for a move with an X component
            }
            tx = ux / xAccel;
        }
        if (uy > 0) {
            if (yAccel <= 0) {
                return 0.0; // Y accel unknown for a move with a Y component
            }
            ty = uy / yAccel;
        }
        // The slower axis limits the move. A pure X move gives xAccel itself, and a 45° move with
        // 1000 and 500 mm/s² gives about 707 mm/s².
        double tMax = Math.max(tx, ty);
        return tMax > 0 ? 1.0 / tMax : 0.0;
    }
}
