package ca.lanrazo.generative.joinery;

import java.util.Objects;

/**
 * The manufacturing specification for a cut part: material and how the
 * machine makes a slot.
 *
 * <p>Metric throughout.</p>
 *
 * @param materialThickness board stock thickness, mm (> 0)
 * @param kerf              laser kerf width, mm (>= 0)
 * @param fitClearance      clearance between mating parts, mm (>= 0)
 * @param cutterRadius      router cutter radius, mm (>= 0)
 * @param mode              the machine
 * @param tabRecess         tab recess, mm, in [0, materialThickness)
 * @param snugJoints        when true, no fit clearance is applied between
 *                          mating parts
 */
public record CutSpec(double materialThickness,
                      double kerf,
                      double fitClearance,
                      double cutterRadius,
                      CutMode mode,
                      double tabRecess,
                      boolean snugJoints) {

    /**
     * Validates every field once, so the with-copies below recheck tabRecess against the
     * thickness.
     */
    public CutSpec {
        if (materialThickness <= 0) {
            throw new IllegalArgumentException(
                    "materialThickness must be > 0, got " + materialThickness);
        }
        if (kerf < 0 || fitClearance < 0 || cutterRadius < 0) {
            throw new IllegalArgumentException("kerf, fitClearance and cutterRadius must be >= 0");
        }
        // Recess must stay below the thickness so protrusion() is always positive, e.g. 6mm stock
        // and 2mm recess give 4mm.
        if (tabRecess < 0 || tabRecess >= materialThickness) {
            throw new IllegalArgumentException("tabRecess must be in [0, materialThickness), got "
                    + tabRecess + " for thickness " + materialThickness);
        }
        // Checked last, so a bad number is reported before a null mode.
        Objects.requireNonNull(mode, "mode must not be null");
    }

    /** A router spec: no kerf, no tab recess, snug joints off. */
    public static CutSpec router(double materialThickness, double cutterRadius,
                                 double fitClearance) {
        return new CutSpec(materialThickness, 0, fitClearance, cutterRadius, CutMode.ROUTER, 0, false);
    }

    /** A laser spec: no cutter radius, no tab recess, snug joints off. */
    public static CutSpec laser(double materialThickness, double kerf, double fitClearance) {
        return new CutSpec(materialThickness, kerf, fitClearance, 0, CutMode.LASER, 0, false);
    }

    /**
     * How far a tab stands out: the material thickness less the tab recess.
     */
    public double protrusion() {
        // Always > 0 given the constructor check.
        return materialThickness - tabRecess;
    }

    /**
     * Clearance between mating parts: zero when {@link #snugJoints} is set,
     * otherwise {@link #fitClearance}.
     */
    public double matingClearance() {
        // Snug joints override a nonzero fitClearance without changing the stored value.
        return snugJoints ? 0.0 : fitClearance;
    }

    /**
     * A copy with a different tab recess.
     */
    public CutSpec withTabRecess(double tabRecess) {
        return new CutSpec(materialThickness, kerf, fitClearance, cutterRadius,
                mode, tabRecess, snugJoints);
    }

    /**
     * A copy with a different snug-joints setting.
     */
    public CutSpec withSnugJoints(boolean snugJoints) {
        return new CutSpec(materialThickness, kerf, fitClearance, cutterRadius,
                mode, tabRecess, snugJoints);
    }
}
