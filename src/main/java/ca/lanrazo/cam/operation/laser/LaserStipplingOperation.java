/*
 * Turns a grayscale engraving image into laser stipple dots. createCuttingGroups sizes the dot
 * count from the image area and its average darkness, then scatters dots by darkness-weighted
 * rejection sampling from a seeded Random. relaxPoints then nudges the dots, and each dot is
 * emitted as a tiny line in an order given by a nearest-neighbour walk from the origin. All
 * geometry is in millimetres, with image pixels mapped through dpmm, so the image, dpmm,
 * relaxationIterations and seed fields together decide the pattern. Setters fire property-change
 * events, and validateOperation checks wiring, image, density and feed.
 */
package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationCapabilities;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;
import ca.lanrazo.cam.toolpath.plan.CuttingPath;
import ca.lanrazo.cam.tools.ToolRequirement;
import ca.lanrazo.cam.tools.ToolRequirements;
import ca.lanrazo.cam.validation.ValidationIssue;
import ca.lanrazo.polygon.PolygonSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

public class LaserStipplingOperation extends BaseOperation implements ImageEngraveOperation {

    private EngravingImage image;
    /**
     * Pixels per millimetre of the image; 1/dpmm is the pixel size in mm, used for the image
     * extent, the dot length and the relaxation radius.
     */
    private double dpmm = 10.0;
    private int relaxationIterations = 30;
    private int power = 255;
    /**
     * Defaults to the construction time in nanoseconds, so two new operations scatter differently
     * unless setSeed gives them the same value; the same seed, image and settings reproduce the
     * same dots.
     */
    private long seed = System.nanoTime();

    public LaserStipplingOperation(UUID id, String name) {
        super(id, name, null, null);
    }

    public LaserStipplingOperation(java.util.UUID id, String name,
                                   @Nullable Path outerBoundary, @Nullable List<Path> islands) {
        super(id, name, null, null);
    }

    public LaserStipplingOperation(String name) {
        super(name);
    }

    @Override
    public boolean supportsIslands() {
        return false;
    }

    @Override
    public EngravingImage getImage() {
        return image;
    }

    public void setImage(EngravingImage image) {
        EngravingImage old = this.image;
        this.image = image;
        firePropertyChange("image", old, image);
    }

    @Override
    public double getDpmm() {
        return dpmm;
    }

    public void setDpmm(double dpmm) {
        double old = this.dpmm;
        this.dpmm = dpmm;
        firePropertyChange("dpmm", old, dpmm);
    }

    public int getRelaxationIterations() {
        return relaxationIterations;
    }

    public void setRelaxationIterations(int relaxationIterations) {
        int old = this.relaxationIterations;
        this.relaxationIterations = relaxationIterations;
        firePropertyChange("relaxationIterations", old, relaxationIterations);
    }

    public Integer getPower() {
        return power;
    }

    public void setPower(int power) {
        int old = this.power;
        this.power = power;
        firePropertyChange("power", old, power);
    }

    @Override
    public Integer resolvePowerValue() {
        return power;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        long old = this.seed;
        this.seed = seed;
        firePropertyChange("seed", old, seed);
    }

    @Override
    public ToolRequirement getToolRequirement() {
        return ToolRequirements.dynamicPower();
    }

    @Override
    public List<ValidationIssue> validateOperation() {
        List<ValidationIssue> issues = new ArrayList<>();
        String source = validationSource();

        if (!LaserValidation.appendWiring(this, source, issues)) return issues;
        if (image == null) issues.add(LaserValidation.critical(source, "Image must be set"));
        if (dpmm <= 0) issues.add(LaserValidation.critical(source, "Dots per mm must be greater than 0"));
        LaserValidation.appendHorizontalFeed(this, source, issues);
        return issues;
    }

    @Override
    protected double resolveMicroRetract() {
        return 0.0;
    }

    /**
     * Vertical moves reuse the horizontal feed, the only feed listed in requiredProperties and
     * checked in validateOperation.
     */
    @Override
    protected double resolveVFeedRate() {
        return resolveHFeedRate();
    }

    @Nullable
    @Override
    public PolygonSet getOperationRegion() {
        return imageFootprintRegion(image, dpmm);
    }

    @Override
    protected Integer resolveLaserPower() {
        return resolvePowerValue();
    }

    @Override
    protected boolean preservesEmittedPathOrder() {
        return true;
    }

    @Override
    protected boolean fansOutOverRegions() {
        return false;
    }

    @Override
    protected List<CuttingGroup> createCuttingGroups() {
        if (image == null) {
            throw new IllegalStateException("Image must be set for stippling operation");
        }

        // Pixel size in mm; the image width and height in mm are the pixel counts times this.
        double pixelSize = 1.0 / dpmm;
        double imageWidthMm = image.getWidth() * pixelSize;
        double imageHeightMm = image.getHeight() * pixelSize;

        double avgDarkness = image.averageDarkness();
        // Equals the pixel count times the average darkness, truncated by the cast. Example: a
        // 200×100 pixel image at dpmm 10 is 20×10 mm, and 20·10·100 = 20000 pixels; an average
        // darkness of 0.25 gives 5000 dots.
        int totalDots = (int) (imageWidthMm * imageHeightMm * dpmm * dpmm * avgDarkness);

        // An image with zero average darkness, or with no pixels, yields no groups.
        if (totalDots <= 0) {
            return List.of();
        }

        Random rng = new Random(seed);

        double[] pointsX = new double[totalDots];
        double[] pointsY = new double[totalDots];

        int generated = 0;
        // Rejection sampling keeps a uniform candidate with probability equal to its darkness, so
        // dark areas collect more dots; the loop runs until exactly totalDots are accepted.
        while (generated < totalDots) {
            double x = rng.nextDouble() * imageWidthMm;
            double y = rng.nextDouble() * imageHeightMm;

            // Converts mm back to pixel coordinates for the intensity lookup; intensity 1 gives
            // darkness 0, so such a candidate is never kept.
            double px = x * dpmm;
            double py = y * dpmm;
            float intensity = image.getIntensity(px, py);
            float darkness = 1.0f - intensity;

            if (rng.nextFloat() < darkness) {
                pointsX[generated] = x;
                pointsY[generated] = y;
                generated++;
            }
        }

        // Each pass moves every dot once; zero iterations leaves the raw samples.
        for (int iter = 0; iter < relaxationIterations; iter++) {
            relaxPoints(pointsX, pointsY, totalDots, imageWidthMm, imageHeightMm);
        }

        // Each dot is a horizontal line one tenth of a pixel long, for example 0.01 mm at dpmm 10.
        double dotLengthMm = pixelSize * 0.1;
        List<LineSegment> dotSegments = new ArrayList<>(totalDots);
        for (int i = 0; i < totalDots; i++) {
            // Keeps each dot's start inside the image rectangle.
            double x = Math.max(0, Math.min(imageWidthMm, pointsX[i]));
            double y = Math.max(0, Math.min(imageHeightMm, pointsY[i]));
            dotSegments.add(new LineSegment(new Point3D(x, y, 0.0),
                new Point3D(x + dotLengthMm, y, 0.0)));
        }
        if (dotSegments.isEmpty()) {
            return List.of();
        }

        // The walk starts at the origin, and index() points back into dotSegments. Each dot is
        // emitted start to end as a two-point cutting line, and all dots go into a single group.
        List<SegmentSpatialIndex.OrderedSegment> ordered = SegmentSpatialIndex.orderByNearestNeighbor(
            new Point3D(0, 0, 0), dotSegments);
        List<CuttingPath> paths = new ArrayList<>(ordered.size());
        for (SegmentSpatialIndex.OrderedSegment o : ordered) {
            LineSegment segment = dotSegments.get(o.index());
            paths.add(new CuttingLine(List.of(segment.start(), segment.end())));
        }
        return List.of(new CuttingGroup(paths));
    }

    // Moves each point halfway toward the darkness-weighted centroid of samples on a ring around it.
    private void relaxPoints(double[] px, double[] py, int count, double width, double height) {
        // The sampling ring has a radius of three pixels.
        double cellSize = 1.0 / dpmm;
        double searchRadius = cellSize * 3;

        // A point's move depends only on the image around it, not on other points, so updating the
        // arrays in place does not make the result depend on point order.
        for (int i = 0; i < count; i++) {
            double cx = px[i];
            double cy = py[i];

            double ctrX = 0, ctrY = 0, ctrW = 0;
            int samples = 8;
            double angleStep = 2 * Math.PI / samples;

            // s runs from 0 to 8: eight ring samples at 45° steps, then the point itself on the
            // last step.
            for (int s = 0; s <= samples; s++) {
                double sampleX, sampleY;
                double weight;

                if (s == samples) {
                    sampleX = cx;
                    sampleY = cy;
                    float intensity = image.getIntensity(sampleX * dpmm, sampleY * dpmm);
                    // The weight is darkness squared, so darker samples pull harder: darkness 0.5
                    // gives 0.25, while darkness 1 gives 1.
                    weight = (1.0f - intensity) * (1.0f - intensity);
                } else {
                    double angle = s * angleStep;
                    sampleX = cx + searchRadius * Math.cos(angle);
                    sampleY = cy + searchRadius * Math.sin(angle);

                    // Ring samples that fall off the image are clamped onto its edge before the
                    // lookup.
                    sampleX = Math.max(0, Math.min(width, sampleX));
                    sampleY = Math.max(0, Math.min(height, sampleY));

                    float intensity = image.getIntensity(sampleX * dpmm, sampleY * dpmm);
                    weight = (1.0f - intensity) * (1.0f - intensity);
                }

                ctrX += sampleX * weight;
                ctrY += sampleY * weight;
                ctrW += weight;
            }

            // If all nine samples are white, the total weight is 0 and the point stays put.
            // Example: if only the sample at angle 0, three pixels to the right, has weight 1, the
            // centroid lies three pixels right and the point moves 1.5 pixels right.
            if (ctrW > 0) {
                double newX = ctrX / ctrW;
                double newY = ctrY / ctrW;
                px[i] = cx + 0.5 * (newX - cx);
                py[i] = cy + 0.5 * (newY - cy);

                px[i] = Math.max(0, Math.min(width, px[i]));
                py[i] = Math.max(0, Math.min(height, py[i]));
            }
        }
    }

    @Override
    public String toString() {
        return "LaserStipplingOperation[" +
               "name=" + getName() + ", dpmm=" + dpmm + ", iterations=" + relaxationIterations +
               ", power=" + power + ']';
    }

    @Override
    public Operation copy() {
        // copyStateTo runs first, then the stippling fields are assigned directly, which fires no
        // property-change events; the image object is shared with the source, and the copy's name
        // gains a " (Copy)" suffix.
        LaserStipplingOperation copy = new LaserStipplingOperation(getName() + " (Copy)");
        copyStateTo(copy);
        copy.image = this.image;
        copy.dpmm = this.dpmm;
        copy.relaxationIterations = this.relaxationIterations;
        copy.power = this.power;
        copy.seed = this.seed;
        return copy;
    }

    @Override
    public OperationCapabilities capabilities() {
        return new OperationCapabilities(false, false, false, List.of("laser"));
    }

    @Override
    public List<PropertyDescriptor> requiredProperties() {
        return List.of(
            PropertyDescriptor.mmPerMin("hFeedRate", null, "Cutting feed rate (mm/min)"),
            new PropertyDescriptor("power", "int", null, null, "Laser power (0–1000)"),
            new PropertyDescriptor("dpmm", "double", null, null, "Stipple density in dots per millimeter")
        );
    }

    @Override
    public List<PropertyDescriptor> optionalProperties() {
        // Appends relaxationIterations, whose default of 30 matches the field, to the base list
        // and returns an unmodifiable copy.
        List<PropertyDescriptor> base = new ArrayList<>(super.optionalProperties());
        base.add(new PropertyDescriptor("relaxationIterations", "int", null, 30,
            "Lloyd relaxation iterations; more iterations even out the dot spacing"));
        return java.util.List.copyOf(base);
    }
}
