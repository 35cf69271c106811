package ca.lanrazo.generative.joinery;

/**
 * Hook geometry for a hooked tenon, see {@link HookedTenon}.
 *
 * <p>Units in mm; angles in degrees.</p>
 *
 * @param wall           height at which the ramp starts, mm (> 0)
 * @param protrusion     full reach of the hooked tenon, mm (> wall)
 * @param rampAngleDeg   ramp angle, in (0°, 90°)
 * @param flareCut       longest along-edge flare to cut, mm (> 0)
 * @param tipRound       tip fillet radius, mm (>= 0)
 * @param plainProtrusion reach of a plain (unhooked) tenon, mm (> 0)
 */
public record HookSpec(
        double wall,
        double protrusion,
        double rampAngleDeg,
        double flareCut,
        double tipRound,
        double plainProtrusion) {

    public HookSpec {
        // Bands need some wall height and plain tenons some reach to give a real outline.
        if (wall <= 0 || plainProtrusion <= 0) {
            throw new IllegalArgumentException("wall and plainProtrusion must be > 0");
        }
        // protrusion must exceed wall, or the ramp has no rise and flare() is zero or negative.
        if (protrusion <= wall) {
            throw new IllegalArgumentException("protrusion (" + protrusion
                    + ") must exceed the wall (" + wall + ")");
        }
        if (rampAngleDeg <= 0 || rampAngleDeg >= 90) {
            throw new IllegalArgumentException(
                    "rampAngleDeg must be in (0, 90), got " + rampAngleDeg);
        }
        if (flareCut <= 0) {
            throw new IllegalArgumentException("flareCut must be > 0, got " + flareCut);
        }
        if (tipRound < 0) {
            throw new IllegalArgumentException("tipRound must be >= 0, got " + tipRound);
        }
    }

    /** The run the full ramp needs: ({@code protrusion - wall}) / tan(ramp). */
    public double flare() {
        // E.g. wall 3, protrusion 8 at 45 degrees gives a 5mm run.
        return (protrusion - wall) / Math.tan(Math.toRadians(rampAngleDeg));
    }

    /**
     * The flare actually cut: the requested {@link #flareCut} capped at the
     * full {@link #flare()} run.
     */
    public double effectiveFlare() {
        // With flareCut 2 and a flare of 5, the cut run is 2.
        return Math.min(flareCut, flare());
    }

    /** Whether the requested flare is shorter than the full ramp run. */
    public boolean truncated() {
        return flareCut < flare();
    }

    /**
     * The height the ramp reaches: the wall plus the rise over the
     * {@link #effectiveFlare()} run.
     */
    public double cutDepth() {
        // Equals protrusion when not truncated; with the numbers above and flareCut 2 it is 3 + 2
        // = 5.
        return wall + effectiveFlare() * Math.tan(Math.toRadians(rampAngleDeg));
    }
}
