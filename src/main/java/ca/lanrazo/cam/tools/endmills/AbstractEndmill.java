package ca.lanrazo.cam.tools.endmills;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.tools.AbstractTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Abstract base class for all endmill tools.
 *
 * <p>Provides common functionality for endmills including:
 * <ul>
 *   <li>Identity (UUID, name)</li>
 *   <li>Preset management</li>
 *   <li>Basic geometric properties (diameter, height)</li>
 * </ul>
 *
 * <p>Subclasses must implement {@link #getWidthAtHeight(double)},
 * {@link #getHeightForWidth(double)}, {@link #getEndRadius()},
 * {@link #getTipDiameter()}, {@link #getAngle()}, {@link #hasSharpCorners()},
 * {@link #isVariableWidth()} and {@link #copy()}.
 */
public abstract class AbstractEndmill extends AbstractTool {

    /**
     * Identity is the UUID alone; equals and hashCode use only this field, so two endmills with
     * equal geometry but different ids are distinct.
     */
    private final UUID id;
    private final String name;
    /**
     * Sorted by the natural ordering of ToolPreset; presets that compare equal collapse to one
     * entry, and add silently keeps the first.
     */
    private final SortedSet<ToolPreset> presets = new TreeSet<>();
    protected final double diameter;
    protected final double height;
    protected final double overallHeight;
    protected final double shankWidth;
    protected final int flutes;

    /**
     * Creates a basic endmill with a new UUID.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes (cutting edges)
     */
    protected AbstractEndmill(String name, double diameter, double height, double shankWidth, int flutes) {
        // Overall height defaults to the cutting length when not given.
        this(name, diameter, height, height, shankWidth, flutes);
    }

    /**
     * Creates a basic endmill with a new UUID and explicit overall height.
     *
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes (cutting edges)
     */
    protected AbstractEndmill(String name, double diameter, double height, double overallHeight, double shankWidth, int flutes) {
        // Overall height is not validated, so zero, negative or shorter-than-cutting values are
        // accepted as given. The name and id are not checked here either.
        if (diameter <= 0) {
            throw new IllegalArgumentException("Diameter must be positive, got: " + diameter);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("Height must be positive, got: " + height);
        }
        if (shankWidth <= 0) {
            throw new IllegalArgumentException("Shank width must be positive, got: " + shankWidth);
        }
        if (flutes < 1) {
            throw new IllegalArgumentException("Flute count must be at least 1, got: " + flutes);
        }

        // Every call through this constructor gets a fresh random id, so a copy built this way
        // never equals its source.
        this.id = UUID.randomUUID();
        this.name = name;
        this.diameter = diameter;
        this.height = height;
        this.overallHeight = overallHeight;
        this.shankWidth = shankWidth;
        this.flutes = flutes;
    }

    /**
     * Creates a basic endmill with an explicit UUID.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes (cutting edges)
     */
    protected AbstractEndmill(UUID id, String name, double diameter, double height, double shankWidth, int flutes) {
        this(id, name, diameter, height, height, shankWidth, flutes);
    }

    /**
     * Creates a basic endmill with an explicit UUID and overall height.
     *
     * @param id the unique identifier
     * @param name the human-readable name
     * @param diameter the cutting diameter in mm
     * @param height the cutting length in mm
     * @param overallHeight the total tool length in mm
     * @param shankWidth the shank diameter in mm
     * @param flutes the number of flutes (cutting edges)
     */
    protected AbstractEndmill(UUID id, String name, double diameter, double height, double overallHeight, double shankWidth, int flutes) {
        if (diameter <= 0) {
            throw new IllegalArgumentException("Diameter must be positive, got: " + diameter);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("Height must be positive, got: " + height);
        }
        if (shankWidth <= 0) {
            throw new IllegalArgumentException("Shank width must be positive, got: " + shankWidth);
        }
        if (flutes < 1) {
            throw new IllegalArgumentException("Flute count must be at least 1, got: " + flutes);
        }

        // The caller's id is kept as is; reusing an existing id makes this endmill equal to that
        // one under equals and hashCode.
        this.id = id;
        this.name = name;
        this.diameter = diameter;
        this.height = height;
        this.overallHeight = overallHeight;
        this.shankWidth = shankWidth;
        this.flutes = flutes;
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
        // Returns a new TreeSet each time, so callers can change the returned set without touching
        // this endmill's presets.
        return new TreeSet<>(presets);
    }

    @Override
    public void addPreset(ToolPreset preset) {
        // Adds to the live set, unlike getPresets which hands out a snapshot.
        presets.add(preset);
    }

    /**
     * Removes a preset from this endmill.
     *
     * @param preset the preset to remove
     * @return true if the preset was removed
     */
    public boolean removePreset(ToolPreset preset) {
        return presets.remove(preset);
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getOverallHeight() {
        return overallHeight;
    }

    @Override
    public double getShankWidth() {
        return shankWidth;
    }

    @Override
    public int getFlutes() {
        return flutes;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.ROTARY;
    }

    /**
     * Copies all presets and the tool metadata to the target endmill.
     *
     * @param target the endmill to copy presets to
     */
    protected void copyPresetsTo(AbstractEndmill target) {
        // Each preset is copied so the target never shares preset objects with this endmill, and
        // each copy is tied to the target. Presets already on the target are kept.
        for (ToolPreset preset : presets) {
            ToolPreset presetCopy = preset.copy();
            presetCopy.setTool(target);
            target.addPreset(presetCopy);
        }
        // Metadata is copied after the presets; this method is the only place copies pick it up,
        // so every copy() must call it.
        copyToolMetadataTo(target);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class match, so a BurrEndmill never equals a FlatEndmill even with the same id.
        if (obj == null || getClass() != obj.getClass()) return false;
        AbstractEndmill that = (AbstractEndmill) obj;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * The width of the cutting edge at a given height from the tip.
     *
     * <p>For flat endmills this is constant (the diameter).
     * For ball and V-shaped endmills this varies.
     *
     * @param heightFromTip the height from the cutting tip (in mm)
     * @return the cutting edge width at that height
     */
    @Override
    public abstract double getWidthAtHeight(double heightFromTip);

    /**
     * The height from the tip where the cutting edge equals the given width.
     *
     * <p>This is the inverse of {@link #getWidthAtHeight(double)}.
     *
     * @param width the target cutting edge width (in mm)
     * @return the height from the tip, or -1 if no valid height exists
     */
    @Override
    public abstract double getHeightForWidth(double width);

    /**
     * Radius of the spherical portion at the tip.
     *
     * @return the end radius (0 for flat and V-shaped)
     */
    @Override
    public abstract double getEndRadius();

    /**
     * The width of the tip (minimum cutting diameter).
     *
     * <p>For flat endmills this is the diameter.
     * For ball endmills this is 0 (single point).
     * For V-shaped endmills this is the tip diameter.
     *
     * @return the tip width in mm
     */
    @Override
    public abstract double getTipDiameter();

    /**
     * The angle characteristic for this endmill type.
     *
     * <p>Interpretation depends on endmill type:
     * <ul>
     *   <li>Flat: 0 (vertical sides)</li>
     *   <li>Ball: 0 (semicircular profile)</li>
     *   <li>TaperedBall: included angle in degrees of the tapered portion</li>
     *   <li>V-bit: included angle in degrees of the V</li>
     * </ul>
     *
     * @return the angle in degrees
     */
    @Override
    public abstract double getAngle();

    /**
     * Whether this endmill cuts with sharp corners (flat endmills and V-bits).
     *
     * @return true if sharp corners, false otherwise
     */
    @Override
    public abstract boolean hasSharpCorners();

    /**
     * Whether this endmill has a variable cutting width (ball, V-shaped).
     *
     * @return true if variable width, false otherwise
     */
    @Override
    public abstract boolean isVariableWidth();

    /**
     * Creates a copy of this endmill with a new UUID and copies of its presets.
     *
     * @return the copy
     */
    @Override
    public abstract Tool copy();

}
