package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Configuration for machining tabs on a contour operation.
 * Tabs keep parts connected to surrounding stock during cutting.
 */
public class Tabs {

    private final TabMode mode;
    private final int autoCount;
    private final double width;
    private final double height;
    private final List<Point3D> manualPositions;

    private Tabs(TabMode mode, int autoCount, double width, double height,
                 @Nullable List<Point3D> manualPositions) {
        this.mode = mode;
        this.autoCount = autoCount;
        this.width = width;
        this.height = height;
        // The positions are copied and wrapped so later changes to the caller's list cannot affect
        // this configuration.
        this.manualPositions = manualPositions != null
                ? Collections.unmodifiableList(new ArrayList<>(manualPositions))
                : Collections.emptyList();
    }

    /**
     * Create tabs with OFF mode (no tabs).
     */
    public static Tabs off() {
        return new Tabs(TabMode.OFF, 0, 0, 0, null);
    }

    /**
     * Create tabs with automatic distribution.
     *
     * @param count  number of tabs to distribute around the contour
     * @param width  tab width in the path direction
     * @param height tab height
     */
    public static Tabs auto(int count, double width, double height) {
        // A count of zero is accepted here but reported by validate.
        if (count < 0) {
            throw new IllegalArgumentException("Tab count cannot be negative");
        }
        return new Tabs(TabMode.AUTO, count, width, height, null);
    }

    /**
     * Create tabs with manually specified positions.
     *
     * @param positions tab center positions on the cutting path
     * @param width     tab width in the path direction
     * @param height    tab height
     */
    public static Tabs manual(List<Point3D> positions, double width, double height) {
        if (positions == null || positions.isEmpty()) {
            throw new IllegalArgumentException("Manual tabs require at least one position");
        }
        return new Tabs(TabMode.MANUAL, positions.size(), width, height, positions);
    }

    public TabMode getMode() {
        return mode;
    }

    /**
     * Berechnet die Anzahl der Tabs basierend auf dem Modus.
     * Für MANUAL-Modus wird die Anzahl der manuellen Positionen verwendet.
     * Für AUTO-Modus wird das gespeicherte Count-Feld verwendet.
     */
    public int getCount() {
        return mode == TabMode.MANUAL ? manualPositions.size() : autoCount;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public List<Point3D> getManualPositions() {
        return manualPositions;
    }

    /**
     * Check if tabs are enabled (mode is not OFF).
     */
    public boolean isEnabled() {
        return mode != TabMode.OFF;
    }

    /**
     * Create a copy with a different auto count.
     */
    public Tabs withCount(int count) {
        // The copy always has no manual positions, so this applies to AUTO mode only.
        if (mode != TabMode.AUTO) {
            throw new IllegalStateException("Count can only be changed in AUTO mode");
        }
        return new Tabs(TabMode.AUTO, count, width, height, null);
    }

    /**
     * Create a copy with different dimensions.
     */
    public Tabs withDimensions(double width, double height) {
        // The mode and positions are kept; for OFF this yields an OFF instance with nonzero
        // dimensions.
        return new Tabs(mode, autoCount, width, height, manualPositions);
    }

    /**
     * Validate the tab configuration.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();

        if (mode == TabMode.OFF) {
            return errors;
        }

        if (width <= 0) {
            errors.add("Tab width must be positive");
        }
        if (height <= 0) {
            errors.add("Tab height must be positive");
        }
        if (mode == TabMode.AUTO && autoCount < 1) {
            errors.add("Auto tabs must have at least 1 tab");
        }
        if (mode == TabMode.MANUAL && manualPositions.isEmpty()) {
            errors.add("Manual tabs must have at least one position");
        }

        return errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tabs tabs = (Tabs) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // this consistent with hashCode.
        return autoCount == tabs.autoCount &&
               mode == tabs.mode &&
               Double.compare(width, tabs.width) == 0 &&
               Double.compare(height, tabs.height) == 0 &&
               Objects.equals(manualPositions, tabs.manualPositions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, autoCount, width, height, manualPositions);
    }

    @Override
    public String toString() {
        return switch (mode) {
            case OFF -> "Tabs[OFF]";
            case AUTO -> "Tabs[AUTO, count=" + autoCount + ", " + width + "x" + height + "]";
            case MANUAL -> "Tabs[MANUAL, positions=" + manualPositions.size() + ", " + width + "x" + height + "]";
        };
    }
}
