package ca.lanrazo.cam.loader.dxf;

import java.util.Map;

/**
 * Maps DXF insertion-unit codes (header variable {@code $INSUNITS}) to millimeter scale factors.
 */
final class DxfUnits {

    private DxfUnits() {}

    /**
     * Codes not in this map fall back to 1.0, the same as unitless.
     */
    private static final Map<Integer, Double> SCALE_BY_INSUNITS = Map.ofEntries(
            Map.entry(0,  1.0),       // unitless — assume mm
            Map.entry(1,  25.4),      // inch
            Map.entry(2,  304.8),     // foot
            Map.entry(3,  1_609_344.0), // mile
            Map.entry(4,  1.0),       // millimeter
            Map.entry(5,  10.0),      // centimeter
            Map.entry(6,  1_000.0),   // meter
            Map.entry(7,  1_000_000.0), // kilometer
            Map.entry(8,  0.0000254), // microinch
            Map.entry(9,  0.0254),    // mil (thousandth of inch)
            Map.entry(10, 914.4),     // yard
            Map.entry(11, 1e-7),      // angstrom
            Map.entry(12, 1e-6),      // nanometer
            Map.entry(13, 1e-3),      // micron
            Map.entry(14, 100.0),     // decimeter
            Map.entry(15, 10_000.0),  // decameter
            Map.entry(16, 100_000.0), // hectometer
            Map.entry(17, 1e12),      // gigameter
            Map.entry(18, 1.495978707e14), // astronomical unit
            Map.entry(19, 9.4607304725808e18), // light year
            Map.entry(20, 3.08567758149137e19) // parsec
    );

    /**
     * Reads the {@code $INSUNITS} DXF header variable and returns the millimeter scale factor.
     * Returns 1.0 (no scaling) when the variable is absent or unrecognized.
     */
    static double scaleToMm(DXFParser.DXFDocument doc) {
        String insunitsStr = doc.getHeaderVariable("$INSUNITS");
        if (insunitsStr == null) {
            return 1.0;
        }
        try {
            // Surrounding whitespace is trimmed before parsing, because header values may be
            // padded.
            return SCALE_BY_INSUNITS.getOrDefault(Integer.parseInt(insunitsStr.trim()), 1.0);
        } catch (NumberFormatException e) {
            return 1.0;
        }
    }
}
