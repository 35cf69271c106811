/*
 * Holds the settings of a dithered laser image engrave and turns them into a toolpath. The setters
 * store the image, resolution, dither method, scan direction and power, and each one fires a
 * property-change event under the field's name. validateOperation checks these settings.
 * createCuttingGroups passes them to LaserHalftonePlanner, along with an overscan built from the
 * feed rate and the machine's accelerations and with the machine's scan offset. The planner
 * returns either no group or one group. The image must be set before planning, or
 * createCuttingGroups throws.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.engrave.image.DitherMethod;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Operation that engraves an image using laser halftoning: the image is
 * dithered to black and white and its rows are scanned in a serpentine
 * pattern, with line spacing controlled by dpmm. Black pixels burn at a
 * single fixed power.
 */
public class LaserHalftoneOperation extends BaseOperation implements ImageEngraveOperation {

    // === LASER-SPECIFIC ATTRIBUTES ===
    private EngravingImage image;
    /**
     * Dots per millimetre, so a pixel is 1/dpmm mm. The default of 10 gives 0.1 mm rows and 0.1 mm
     * columns.
     */
    private double dpmm = 10.0;
    /**
     * With NONE the image goes to the planner unchanged, and the planner treats every pixel with
     * intensity below 0.5 as black.
     */
    private DitherMethod ditherMethod = DitherMethod.FLOYD_STEINBERG;
    /**
     * Passed straight to SerpentineBuilder.stitch when the rows are joined into one line.
     */
    private boolean bidirectional = true;
    // 0-1000
    private int power = 255;

    // === CONSTRUCTORS ===

    public LaserHalftoneOperation(UUID id, String name) {
        super(id, name, null, null);
    }

    public LaserHalftoneOperation(UUID id, String name, Path explicitEdge,
            List<Path> explicitIslands) {
        super(id, name, null, null);
    }

    public LaserHalftoneOperation(String name) {
        super(name);
    }

    // === OVERRIDE ABSTRACT METHODS ===

    @Override
    public boolean supportsIslands() {
        // The operation region comes only from the image footprint (see getOperationRegion).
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

    public DitherMethod getDitherMethod() {
        return ditherMethod;
    }

    public void setDitherMethod(DitherMethod ditherMethod) {
        DitherMethod oldValue = this.ditherMethod;
        this.ditherMethod = ditherMethod;
        firePropertyChange("ditherMethod", oldValue, ditherMethod);
    }

    /**
     * Whether alternate rows are scanned in opposite directions instead of
     * always left-to-right.
     */
    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        boolean oldValue = this.bidirectional;
        this.bidirectional = bidirectional;
        firePropertyChange("bidirectional", oldValue, bidirectional);
    }

    /**
     * Returns the laser power (0-1000) used for black pixels.
     */
    public Integer getPower() {
        return power;
    }

    public void setPower(int power) {
        int oldValue = this.power;
        this.power = power;
        firePropertyChange("power", oldValue, power);
    }

    // === POWER IMPLEMENTATION ===

    @Override
    public Integer resolvePowerValue() {
        // The planner burns every black run at this one value and gives the gaps between runs
        // power 0.
        return power;
    }

    // === ABSTRACT / OVERRIDABLE METHOD IMPLEMENTATIONS ===

    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.dynamicPower();
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = validationSource();
        // If the wiring check fails, the image, dpmm and feed checks are skipped. Only the issues
        // appendWiring added are returned.
        if (!LaserValidation.appendWiring(this, source, issues)) {
            return issues;
        }

        if (image == null) {
            issues.add(LaserValidation.critical(source, "Image must be set"));
        }

        // A value of 0 or less would make the pixel size 1/dpmm infinite or negative.
        if (dpmm <= 0) {
            issues.add(LaserValidation.critical(source, "Dots per mm must be greater than 0"));
        }

        LaserValidation.appendHorizontalFeed(this, source, issues);

        return issues;
    }

    @Override
    protected double resolveMicroRetract() {
        return 0.0;
    }

    @Override
    protected double resolveVFeedRate() {
        // The vertical feed follows the horizontal feed rate and is not set separately.
        return resolveHFeedRate();
    }

    @Override
    @Nullable
    public PolygonSet getOperationRegion() {
        // The footprint depends on both the image and dpmm, so changing either one changes the
        // region.
        return imageFootprintRegion(image, dpmm);
    }

    @Override
    protected Integer resolveLaserPower() {
        // Delegates so that the base class's laser power and resolvePowerValue always agree.
        return resolvePowerValue();
    }

    // === TOOLPATH PLANNING ===

    @Override
    protected boolean preservesEmittedPathOrder() {
        // The planner already emits the rows in serpentine order; keep it.
        return true;
    }

    @Override
    protected boolean fansOutOverRegions() {
        // The image raster is the fill area, so it is planned once as a whole.
        return false;
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        // Planning throws here instead of returning nothing. validateOperation reports the same
        // condition as critical.
        if (image == null) {
            throw new IllegalStateException("Image must be set for halftone operation");
        }

        double bitmapResolutionDpmm = dpmm;
        // The overscan floor is one pixel, but LaserScanOverscan never returns less than 0.5 mm.
        // At the default dpmm of 10 the pixel floor is 0.1 mm, so 0.5 mm applies. The pixel floor
        // only wins when dpmm is below 2.
        double overscan = resolveOverscan(1.0 / bitmapResolutionDpmm);
        // The compensation is 0 when the project or its machine is missing.
        return LaserHalftonePlanner.plan(image, ditherMethod, bitmapResolutionDpmm,
                resolvePowerValue(), bidirectional, overscan, LaserScanCompensation.resolve(getProject()));
    }

    /**
     * Overscan distance past each scanline's ink extents, derived from the
     * feed rate and the machine's X/Y acceleration (0 when no machine is
     * attached).
     *
     * @param bitmapResolutionCircumferenceMerge the pixel size in mm, used as
     *            the lower bound of the overscan
     */
    private double resolveOverscan(double bitmapResolutionCircumferenceMerge) {
        // If no machine is found the accelerations stay 0, so LaserScanOverscan uses its 2 mm
        // fallback, still raised to the floor. Example: a feed of 3000 mm/min is 50 mm/s, and with
        // an X acceleration of 1000 mm/s² this gives 50²/2000 = 1.25 mm.
        double xAccel = 0.0;
        double yAccel = 0.0;

        Project project = getProject();
        // The scan direction passed below is (1, 0), so only the X acceleration matters to the
        // result. The Y value is still read.
        if (project != null && project.getMachine() != null) {
            xAccel = project.getMachine().getXAcceleration();
            yAccel = project.getMachine().getYAcceleration();
        }

        // The raster scanline runs along X.
        return LaserScanOverscan.resolve(resolveHFeedRate(), xAccel, yAccel, 1.0, 0.0,
                bitmapResolutionCircumferenceMerge);
    }

    @Override
    public String toString() {
        return "LaserHalftoneOperation[name=" + getName() + ", dpmm=" + dpmm +
                ", dither=" + ditherMethod + ", power=" + power + "]";
    }

    @Override
    public Operation copy() {
        // The base state is copied first. The fields are then assigned directly, so no
        // property-change events fire on the copy. The image object is shared with the original,
        // not duplicated.
        LaserHalftoneOperation copy = new LaserHalftoneOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copy.image = this.image;
        copy.dpmm = this.dpmm;
        copy.ditherMethod = this.ditherMethod;
        copy.bidirectional = this.bidirectional;
        copy.power = this.power;
        return copy;
    }

    @Override
    public OperationCapabilities capabilities() {
        return new OperationCapabilities(
                false, false, false, List.of("laser"));
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        // The names "power" and "dpmm" match the names the setters fire in their property-change
        // events.
        return List.of(
                PropertyDescriptor.mmPerMin("hFeedRate", null,
                        "Cutting feed rate (mm/min)"),
                new PropertyDescriptor(
                        "power", "int", null, null,
                        "Laser power (0–1000)"),
                new PropertyDescriptor(
                        "dpmm", "double", null, null,
                        "Image resolution in dots per millimeter"));
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        // The superclass list is copied into a mutable list before this operation's entries are
        // appended.
        List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
        // The default given here matches the field initialiser. Keep the two the same when
        // changing either one.
        base.add(new PropertyDescriptor(
                "ditherMethod",
                PropertyDescriptor.enumType(DitherMethod.class),
                null,
                DitherMethod.FLOYD_STEINBERG,
                "Dithering algorithm used to binarize the image before engraving"));
        base.add(new PropertyDescriptor(
                "bidirectional", "bool", null, Boolean.TRUE,
                "Scan alternate rows in opposite directions (faster) instead of always left-to-right"));
        // Returns an unmodifiable list, so callers cannot add to the descriptors.
        return List.copyOf(base);
    }
}
