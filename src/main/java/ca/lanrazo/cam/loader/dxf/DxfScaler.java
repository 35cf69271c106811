package ca.lanrazo.cam.loader.dxf;

/**
 * Applies the DXF insertion-unit scale factor to coordinates and enforces a
 * maximum coordinate value to prevent overflow in floating-point calculations.
 */
final class DxfScaler {

    // 100 meters
    private static final double MAX_COORDINATE_MM = 100_000.0;

    private final double unitScale;

    DxfScaler(double unitScale) {
        this.unitScale = unitScale;
    }

    /**
     * Validates and scales a raw DXF coordinate to mm.
     *
     * @param value raw coordinate in DXF file units
     * @return scaled coordinate in mm
     * @throws IllegalArgumentException if the scaled value is non-finite or exceeds {@link #MAX_COORDINATE_MM}
     */
    double scale(double value) {
        // Scaling comes before the checks, so the limit applies in mm whatever the file units are.
        double scaled = value * unitScale;
        if (!Double.isFinite(scaled)) {
            throw new IllegalArgumentException("DXF contains invalid coordinate (NaN or Infinity)");
        }
        // Example: 5000 in inches scales to 127000 mm, which is over the limit and throws.
        if (Math.abs(scaled) > MAX_COORDINATE_MM) {
            throw new IllegalArgumentException(
                String.format("DXF coordinate exceeds maximum (%.1f mm limit): %.1f", MAX_COORDINATE_MM, scaled));
        }
        return scaled;
    }

    /**
     * Normalizes an angle to {@code [0, 2π)}.
     *
     * <p>Returns 0 for non-finite inputs (NaN or Infinity).
     *
     * @param radians angle in radians
     * @return equivalent angle in {@code [0, 2π)}
     */
    static double normalizeAngle(double radians) {
        if (Double.isNaN(radians) || Double.isInfinite(radians)) {
            return 0;
        }
        radians %= Math.PI * 2;
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up into
        // range; for example -π/2 becomes 3π/2.
        if (radians < 0) {
            radians += Math.PI * 2;
        }
        return radians;
    }
}
