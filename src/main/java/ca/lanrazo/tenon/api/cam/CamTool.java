package ca.lanrazo.tenon.api.cam;

/**
 * A cutting tool from a tool preset. {@code kind} is the preset's kind — {@link #LASER_KIND} for a laser head,
 * {@link #VBIT_KIND} for a V-bit, otherwise a router bit.
 *
 * <p>A flat bit cuts at one {@code diameter}; a V-bit's cutting width grows with depth from {@code tipDiameter}.
 * {@code angle} (included angle, degrees) and {@code tipDiameter} are set only on V-bit presets and feed
 * {@link CamPreflight}'s fill-reach math; flat bits leave them null.
 */
public record CamTool(String presetId, String toolId, String name, String toolName,
                      String kind, double diameter, String material,
                      /** Included angle in degrees for a {@code vbit} preset; null for flat tools. */
                      Double angle,
                      /** Flat tip diameter for a {@code vbit} preset; null for flat tools. */
                      Double tipDiameter) {
    /** The preset {@code kind} of a laser head. */
    public static final String LASER_KIND = "laser";
    /** The preset {@code kind} of a tapered V-groove router bit. */
    public static final String VBIT_KIND = "vbit";

    /** A flat (non-vbit) tool — no angle or tip diameter. */
    public CamTool(String presetId, String toolId, String name, String toolName,
                   String kind, double diameter, String material) {
        this(presetId, toolId, name, toolName, kind, diameter, material, null, null);
    }

    /** Whether this is a tapered V-bit. */
    public boolean isVBit() {
        return VBIT_KIND.equals(kind);
    }

    /**
     * The cutting width for a cut of depth {@code depthMm}. A V-bit with a known angle widens linearly from its tip,
     * {@code tipDiameter + 2·depth·tan(angle/2)}, with {@code tipDiameter} defaulting to 0; any other tool is the
     * constant {@code diameter}.
     */
    public double widthAtDepthMm(double depthMm) {
        // A V-bit with no angle falls back to the flat diameter.
        if (isVBit() && angle != null) {
            double tip = tipDiameter == null ? 0 : tipDiameter;
            // Zero or negative depth cuts only at the tip, so a negative depth can never shrink
            // the width below the tip.
            if (depthMm <= 0) return tip;
            // For example, a 90° bit with a 0 tip at 0.3 mm depth gives 2·0.3·tan 45° = 0.6 mm.
            return tip + 2 * depthMm * Math.tan(Math.toRadians(angle) / 2);
        }
        return diameter;
    }

    /** Cutting radius at depth {@code depthMm} — {@link #widthAtDepthMm} halved. */
    public double halfWidthAtDepthMm(double depthMm) {
        return widthAtDepthMm(depthMm) / 2;
    }

    /** Whether this is a laser head. */
    public boolean isLaser() {
        return LASER_KIND.equals(kind);
    }
}
