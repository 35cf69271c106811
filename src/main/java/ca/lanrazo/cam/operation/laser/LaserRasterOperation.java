package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Grayscale raster engraving: every image pixel becomes one power sample, the
 * pixel's brightness setting the output power between the minimum power
 * (white) and the maximum power (black).
 */
public class LaserRasterOperation extends BaseOperation implements ImageEngraveOperation {

    private EngravingImage image;
    /**
     * Pixel size is 1/dpmm mm, so 10 dpmm means 0.1 mm pixels and row spacing.
     */
    private double dpmm = 10.0;

    /** Power emitted for pure white pixels. */
    private int minPower = 0;

    /** Power emitted for pure black pixels (maximum burn). */
    private int maxPower = 255;

    /**
     * Scan alternate rows in opposite directions instead of always
     * left-to-right.
     */
    private boolean bidirectional = true;

    /**
     * Pixels at or above this intensity count as blank when finding the
     * marked extent of a row.
     */
    private static final float WHITE_THRESHOLD = 0.99f;

    // === CONSTRUCTORS ===

    public LaserRasterOperation(UUID id, String name) {
        super(id, name, null, null);
    }

    /**
     * The edge and islands are ignored; the image raster is the fill area.
     */
    public LaserRasterOperation(UUID id, String name, Path explicitEdge,
            List<Path> explicitIslands) {
        super(id, name, null, null);
    }

    public LaserRasterOperation(String name) {
        super(name);
    }

    // === OVERRIDE ABSTRACT METHODS ===

    @Override
    public boolean supportsIslands() {
        return false;
    }

    // === GETTERS AND SETTERS ===

    @Override
    public EngravingImage getImage() {
        return image;
    }

    public void setImage(EngravingImage image) {
        EngravingImage oldValue = this.image;
        this.image = image;
        firePropertyChange("image", oldValue, image);
    }

    @Override
    public double getDpmm() {
        return dpmm;
    }

    public void setDpmm(double dpmm) {
        double oldValue = this.dpmm;
        this.dpmm = dpmm;
        firePropertyChange("dpmm", oldValue, dpmm);
    }

    /**
     * Returns the maximum burn power; per-pixel power varies across a
     * scanline, so the maximum stands for the whole operation.
     */
    @Override
    public Integer resolvePowerValue() {
        // Reports maxPower even when minPower is higher, since this method does no comparison.
        return maxPower;
    }

    public int getMinPower() {
        return minPower;
    }

    public void setMinPower(int minPower) {
        int oldValue = this.minPower;
        this.minPower = minPower;
        firePropertyChange("minPower", oldValue, minPower);
    }

    public int getMaxPower() {
        return maxPower;
    }

    /**
     * Also caps every per-pixel power in powerFor, so lowering it can flatten the grey range.
     */
    public void setMaxPower(int maxPower) {
        int oldValue = this.maxPower;
        this.maxPower = maxPower;
        firePropertyChange("maxPower", oldValue, maxPower);
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        boolean oldValue = this.bidirectional;
        this.bidirectional = bidirectional;
        firePropertyChange("bidirectional", oldValue, bidirectional);
    }

    // === ABSTRACT / OVERRIDABLE METHOD IMPLEMENTATIONS ===

    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.dynamicPower();
    }

    /**
     * Checks wiring, image, dpmm and feed only; the power range is not validated here.
     */
    @Override
    public List<ValidationIssue> validateOperation() {
        return LaserRasterValidator.validate(this);
    }

    @Override
    protected double resolveMicroRetract() {
        return 0.0;
    }

    /**
     * Row-to-row steps run at the horizontal feed.
     */
    @Override
    protected double resolveVFeedRate() {
        return resolveHFeedRate();
    }

    @Override
    @Nullable
    public PolygonSet getOperationRegion() {
        return imageFootprintRegion(image, dpmm);
    }

    // === TOOLPATH PLANNING ===

    @Override
    protected boolean fansOutOverRegions() {
        return false;
    }

    /**
     * Throws when no image is set; validation should catch this first.
     */
    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        if (image == null) {
            throw new IllegalStateException("Image must be set for raster operation");
        }

        double pixelSize = 1.0 / dpmm;
        double overscan = resolveOverscan(pixelSize);
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        // Each row runs from its first to its last marked pixel; white pixels
        // in between are emitted with their mapped power like any other pixel.
        List<SerpentineBuilder.Row> rows = new ArrayList<>();
        for (int row = 0; row < imgHeight; row++) {
            // Leading and trailing near-white pixels are trimmed, but interior white pixels still
            // get minPower.
            int[] extent = markedExtent(row, imgWidth);
            if (extent == null) {
                continue; // blank row: no toolpath at all
            }
            int minCol = extent[0];
            int maxCol = extent[1];

            // One sweep boundary more than pixels: the first is the left edge
            // of the first pixel, then the right edge of each pixel.
            double y = row * pixelSize;
            // A row with marks in columns 2..4 gives 3 powers and 4 sweep positions at 0.2, 0.3,
            // 0.4 and 0.5 mm with 10 dpmm.
            int cols = (maxCol - minCol) + 1;
            double[] sweeps = new double[cols + 1];
            int[] powers = new int[cols];
            sweeps[0] = minCol * pixelSize;
            for (int col = minCol; col <= maxCol; col++) {
                sweeps[(col - minCol) + 1] = (col + 1) * pixelSize;
                powers[col - minCol] = powerFor(image.getIntensity(col, row));
            }
            rows.add(new SerpentineBuilder.Row(y, sweeps, powers));
        }

        // Rows are stitched at unit feed.
        CuttingLine line = SerpentineBuilder.stitch(rows, 1.0, 0.0, overscan,
                bidirectional, 0.0, LaserScanCompensation.resolve(getProject()));
        // Null means every row was blank, giving no cutting groups.
        if (line == null) {
            return List.of();
        }
        return List.of(new CuttingGroup(List.of(line)));
    }

    /**
     * The first and last marked column of a scanline, or null when the row is
     * entirely blank.
     */
    @Nullable
    private int[] markedExtent(int row, int width) {
        // -1 marks "no marked pixel yet" since valid columns start at 0.
        int minCol = -1;
        int maxCol = -1;
        for (int col = 0; col < width; col++) {
            if (image.getIntensity(col, row) < WHITE_THRESHOLD) {
                if (minCol < 0) {
                    minCol = col;
                }
                maxCol = col;
            }
        }
        return minCol < 0 ? null : new int[] { minCol, maxCol };
    }

    /** Maps a normalized greyscale intensity (0=black, 1=white) to output power. */
    private int powerFor(float intensity) {
        // Intensities outside 0..1 are clamped first, so out-of-range input cannot push power past
        // the ends.
        double clamped = Math.max(0.0, Math.min(1.0, intensity));
        // Linear interpolation: with minPower 0 and maxPower 255, intensity 0.5 gives 127.5,
        // rounded to 128.
        double p = minPower + (1.0 - clamped) * (maxPower - minPower);
        // The result is kept between 0 and maxPower, which also clips when minPower exceeds
        // maxPower.
        return Math.max(0, Math.min(maxPower, (int) Math.round(p)));
    }

    /**
     * Overscan distance past each line's extremes, derived from the feed rate
     * and the machine's X/Y acceleration (0 when no machine is attached).
     * {@code bitmapResolutionCircumferenceMerge} is the pixel size in mm,
     * used as the lower bound of the overscan.
     */
    private double resolveOverscan(double bitmapResolutionCircumferenceMerge) {
        // Unknown accelerations lead to the 2 mm default overscan.
        double xAccel = 0.0;
        double yAccel = 0.0;
        Project project = getProject();
        if (project != null && project.getMachine() != null) {
            xAccel = project.getMachine().getXAcceleration();
            yAccel = project.getMachine().getYAcceleration();
        }
        // The scanline runs along X.
        return LaserScanOverscan.resolve(resolveHFeedRate(), xAccel, yAccel, 1.0, 0.0,
                bitmapResolutionCircumferenceMerge);
    }

    @Override
    public String toString() {
        return "LaserRasterOperation[name=" + getName() + ", dpmm=" + dpmm +
                ", minPower=" + minPower + ", maxPower=" + maxPower + "]";
    }

    /**
     * The image reference is shared with the copy.
     */
    @Override
    public Operation copy() {
        LaserRasterOperation copy = new LaserRasterOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copy.image = this.image;
        copy.dpmm = this.dpmm;
        copy.minPower = this.minPower;
        copy.maxPower = this.maxPower;
        copy.bidirectional = this.bidirectional;
        return copy;
    }

    @Override
    public OperationCapabilities capabilities() {
        return new OperationCapabilities(
                false, false, false, List.of("laser"));
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        return List.of(
                PropertyDescriptor.mmPerMin("hFeedRate", null,
                        "Cutting feed rate (mm/min)"),
                new PropertyDescriptor(
                        "minPower", "int", null, null,
                        "Power at fully white pixels (0–1000)"),
                new PropertyDescriptor(
                        "maxPower", "int", null, null,
                        "Power at fully black pixels (0–1000)"),
                new PropertyDescriptor(
                        "dpmm", "double", null, null,
                        "Raster resolution in dots per millimeter"));
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
        base.add(new PropertyDescriptor(
                "bidirectional", "bool", null, Boolean.TRUE,
                "Scan alternate rows in opposite directions (faster) instead of always left-to-right"));
        return List.copyOf(base);
    }
}
