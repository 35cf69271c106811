/*
 * Describes a cutting tool's identity, geometry and capability flags, with default methods that
 * let simple tools skip presets, part numbers, tool numbers, manual tool change and origin ids.
 * The geometry getters feed getSweepProfile, which turns tip diameter, corner radius and angle
 * into a profile, and matchesProperties, which compares two tools of the same class value by
 * value. Tools are ordered by name, then id, through NamedEntityComparator.
 */
package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.NamedEntityComparator;
import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;

import java.util.List;
import java.util.SortedSet;
import java.util.UUID;

import javax.annotation.Nullable;

public interface Tool extends Comparable<Tool> {

    double MIN_ROTARY_WIDTH = 0.01;
    double MIN_LASER_WIDTH = 0.001;

    UUID getId();

    String getName();

    SortedSet<ToolPreset> getPresets();

    /**
     * Throws unless an implementation overrides it, so presets should only be added to tool types
     * known to support them.
     */
    default void addPreset(ToolPreset preset) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support presets");
    }

    @Nullable
    default String getPartNumber() {
        return null;
    }

    /**
     * The default ignores its argument, so getPartNumber keeps returning null; the tool number,
     * manual-change and origin-id setters below drop their input the same way unless overridden.
     */
    default void setPartNumber(@Nullable String partNumber) {
    }

    default int getToolNumber() {
        return 0;
    }

    default void setToolNumber(int toolNumber) {
    }

    default boolean isManualToolChange() {
        return false;
    }

    default void setManualToolChange(boolean manualToolChange) {
    }

    Tool copy();

    double getWidthAtHeight(double height);

    double getHeightForWidth(double width);

    double getHeight();

    double getOverallHeight();

    double getShankWidth();

    double getEndRadius();

    double getTipDiameter();

    double getAngle();

    boolean hasSharpCorners();

    boolean isVariableWidth();

    default SweepProfile getSweepProfile() {
        double tipRadius = getTipDiameter() / 2.0;
        double cornerRadius = getEndRadius();
        double radiusPerMm = 0.0;
        // The angle is taken as the full included angle in degrees, and halving it gives radius
        // growth per unit of height: 90 degrees gives tan(45°) = 1.0, while an angle of 0 or below
        // leaves the rate at 0 for straight sides.
        if (getAngle() > 0) {
            radiusPerMm = Math.tan(Math.toRadians(getAngle()) / 2.0);
        }
        return new SweepProfile(tipRadius, radiusPerMm, cornerRadius);
    }

    int getFlutes();

    ToolType getToolType();

    default boolean usesDynamicPower() {
        return false;
    }

    default List<UUID> getOriginIds() {
        return List.of();
    }

    default void addOriginId(UUID id) {
    }

    default boolean matchesProperties(Tool other) {
        // Tools of different classes never match even with equal geometry; Double.compare makes
        // NaN equal to NaN and treats 0.0 and -0.0 as different.
        if (other == null || !this.getClass().equals(other.getClass())) return false;
        if (this.getToolType() != other.getToolType()) return false;

        return Double.compare(this.getWidthAtHeight(this.getHeight()), other.getWidthAtHeight(other.getHeight())) == 0 &&
                Double.compare(this.getHeight(), other.getHeight()) == 0 &&
                Double.compare(this.getOverallHeight(), other.getOverallHeight()) == 0 &&
                Double.compare(this.getShankWidth(), other.getShankWidth()) == 0 &&
                this.getFlutes() == other.getFlutes() &&
                Double.compare(this.getEndRadius(), other.getEndRadius()) == 0 &&
                Double.compare(this.getTipDiameter(), other.getTipDiameter()) == 0 &&
                Double.compare(this.getAngle(), other.getAngle()) == 0;
    }

    @Override
    default int compareTo(Tool o) {
        return NamedEntityComparator.compare(getName(), getId(), o.getName(), o.getId());
    }
}
