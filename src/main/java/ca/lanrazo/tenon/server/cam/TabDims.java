package ca.lanrazo.tenon.server.cam;

/**
 * Height of the assembly tabs for a given sheet thickness.
 */
final class TabDims {

  /** Material left below a tab on sheets thicker than {@link #FULL_HEIGHT_THICKNESS_MM}. */
  private static final double THICKNESS_CLEARANCE_MM = 1.0;
  private static final double MAX_HEIGHT_MM = 4.0;
  /** Sheets up to this thickness take the full thickness as tab height. */
  private static final double FULL_HEIGHT_THICKNESS_MM = THICKNESS_CLEARANCE_MM;

  private TabDims() {}

  /** Tab height = min(thickness - 1.0, 4.0); thin sheets take the full thickness. */
  static double heightMm(double thicknessMm) {
    // A sheet of 1.0 mm or less gets a tab as tall as the sheet, e.g. 0.8 gives 0.8.
    if (thicknessMm <= FULL_HEIGHT_THICKNESS_MM) return thicknessMm;
    // E.g. 3 mm gives 2.0, 6 mm gives 4.0 (capped); the result is continuous at 1.0, where both
    // give... 0 vs 1, so it jumps from 1.0 to 0+.
    return Math.min(thicknessMm - THICKNESS_CLEARANCE_MM, MAX_HEIGHT_MM);
  }
}
