/*
 * Models a laser emitter as a Tool, so code written for cutters can query it the same way.
 * Geometry answers come from a fixed spot whose width is spotSizeX. Shank, radius, angle and flute
 * count all read as zero, and the type is LASER. Presets live in a sorted set that is copied out
 * on every read, so the set changes only through addPreset and removePreset. A copy gets a new id,
 * copies of each preset re-bound to it, and the metadata kept by AbstractTool. Equality depends on
 * the id alone.
 */
package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.ToolType;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A laser emitter, modeled as a tool with a fixed-size spot.
 */
public class LaserTool extends AbstractTool {
    private final UUID id;
    private final String name;

    // Laser-specific fields
    private final String manufacturer;
    private final String modelName;
    private final double powerWatts;
    private final double wavelength;              // nm (e.g., 450 for blue, 1064 for IR)
    private final double spotSizeX;               // mm
    private final double spotSizeY;               // mm (may differ from X)
    private final double divergenceParallel;      // mrad
    private final double divergencePerpendicular; // mrad
    private final int maxPower;                   // max value for the S command (e.g., 255 or 32767)
    private final double cuttingHeight;           // mm (focal length / focus distance)
    private final double overallHeight;           // mm

    /**
     * A TreeSet with no comparator orders and de-duplicates elements by their natural ordering
     * (compareTo), not by equals. Presets added here must therefore be mutually comparable, or add
     * throws ClassCastException.
     */
    private final SortedSet<ToolPreset> presets = new TreeSet<>();

    /**
     * Full-parameter constructor. A null id is replaced by a random one.
     */
    public LaserTool(UUID id, String name, String manufacturer, String modelName,
                     double powerWatts, double wavelength,
                     double spotSizeX, double spotSizeY,
                     double divergenceParallel, double divergencePerpendicular,
                     int maxPower,
                     double cuttingHeight, double overallHeight) {
        // A null id still yields a usable identity, which equals and hashCode below rely on being
        // non-null.
        this.id = id != null ? id : UUID.randomUUID();
        this.name = name;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.powerWatts = powerWatts;
        this.wavelength = wavelength;
        this.spotSizeX = spotSizeX;
        this.spotSizeY = spotSizeY;
        this.divergenceParallel = divergenceParallel;
        this.divergencePerpendicular = divergencePerpendicular;
        this.maxPower = maxPower;
        this.cuttingHeight = cuttingHeight;
        this.overallHeight = overallHeight;
    }

    /** Minimal constructor - the remaining fields default to empty strings and zero. */
    public LaserTool(String name, double powerWatts, double spotSizeX, double spotSizeY, int maxPower) {
        this(UUID.randomUUID(), name, "", "", powerWatts, 0, spotSizeX, spotSizeY, 0, 0,
             maxPower, 0, 0);
    }

    /** Convenience constructor using circular spot with maxPower = 255. */
    public LaserTool(String name, double powerWatts, double spotSize) {
        this(name, powerWatts, spotSize, spotSize, 255);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SortedSet<ToolPreset> getPresets() {
        // Each call returns a new set, so a caller that edits the result leaves this tool's own
        // set unchanged. The preset objects inside are still shared.
        return new TreeSet<>(presets);
    }

    @Override
    public void addPreset(ToolPreset preset) {
        presets.add(preset);
    }

    /**
     * Returns true only if a preset comparing equal under the set's ordering was present and
     * removed.
     */
    public boolean removePreset(ToolPreset preset) {
        return presets.remove(preset);
    }

    // Laser-specific getters
    public String getManufacturer() { return manufacturer; }
    public String getModelName() { return modelName; }
    public double getPowerWatts() { return powerWatts; }
    public double getWavelength() { return wavelength; }
    public double getSpotSizeX() { return spotSizeX; }
    public double getSpotSizeY() { return spotSizeY; }
    public double getDivergenceParallel() { return divergenceParallel; }
    public double getDivergencePerpendicular() { return divergencePerpendicular; }
    public int getMaxPower() { return maxPower; }
    public double getCuttingHeight() { return cuttingHeight; }

    @Override
    public double getWidthAtHeight(double heightFromTip) {
        // The height is ignored and only the X size is used, so an elliptical 0.2 x 0.1 mm spot
        // reports 0.2 at any height.
        return spotSizeX;
    }

    /**
     * Compares with a 1e-9 tolerance to absorb floating-point rounding. With a 0.1 mm spot, a
     * width of 0.1 returns 0 and a width of 0.15 returns -1.
     */
    @Override
    public double getHeightForWidth(double width) {
        // Laser has fixed-size spot, return 0 if matches spot size
        if (Math.abs(width - spotSizeX) < 1e-9) {
            return 0;
        }
        return -1;
    }

    @Override
    public double getHeight() {
        // The focus distance stands in as the tool height.
        return cuttingHeight;
    }

    @Override
    public double getOverallHeight() {
        return overallHeight;
    }

    @Override
    public double getShankWidth() {
        return 0;
    }

    @Override
    public double getEndRadius() {
        return 0;
    }

    @Override
    public double getTipDiameter() {
        return spotSizeX;
    }

    @Override
    public double getAngle() {
        return 0;
    }

    @Override
    public boolean hasSharpCorners() {
        return true;
    }

    @Override
    public boolean isVariableWidth() {
        return false;
    }

    @Override
    public int getFlutes() {
        // Given this count of zero, BaseToolPreset.backfillFeeds returns early, so no feed rate or
        // chipload is derived from it.
        return 0;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.LASER;
    }

    @Override
    public boolean usesDynamicPower() {
        // Lasers use dynamic power control
        return true;
    }

    @Override
    public Tool copy() {
        // The random id means that, under the id-based equals, the copy is never equal to this
        // tool.
        LaserTool copy = new LaserTool(UUID.randomUUID(), name,
            manufacturer, modelName, powerWatts, wavelength,
            spotSizeX, spotSizeY, divergenceParallel, divergencePerpendicular,
            maxPower, cuttingHeight, overallHeight);

        for (ToolPreset preset : presets) {
            // Each preset copy gets a new id and is tied to the copy, not to this tool.
            ToolPreset presetCopy = preset.copy();
            presetCopy.setTool(copy);
            copy.addPreset(presetCopy);
        }
        // Carries over origin ids, part number, tool number and the manual-change flag. Without
        // this call the copy would start with none of them.
        copyToolMetadataTo(copy);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        LaserTool that = (LaserTool) obj;
        // Two lasers with identical specs but different ids are unequal. hashCode stays consistent
        // because it hashes the same id.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "LaserTool[name=" + name + ", power=" + powerWatts + "W, spot=" + spotSizeX + "x" + spotSizeY + "mm]";
    }
}
