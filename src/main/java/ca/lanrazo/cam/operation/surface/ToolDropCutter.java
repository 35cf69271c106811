package ca.lanrazo.cam.operation.surface;

import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.mesh.Heightfield;

/**
 * Drop cutter: the highest tool-tip height that keeps the tool from
 * intruding into the surface, evaluated by sampling the field over the
 * footprint disk under the tool axis.
 *
 * <p>The tool's underside is a flat disk of the tip radius surrounded by the
 * corner blend, so the tip height allowed by a sample at horizontal offset
 * {@code d} from the axis is {@code h(x+dx, y+dy) - bottomOffset(d)}.</p>
 *
 * <p>Sampling at a fixed step can miss a peak between samples, so the result
 * may sit slightly low.</p>
 */
public final class ToolDropCutter {

    private final HeightSampler field;
    private final double flatRadius;
    private final double cornerRadius;
    private final double toolRadius;
    private final double sampleStep;

    public ToolDropCutter(Heightfield field, SweepProfile profile, double sampleStep) {
        this(field::heightAt, profile, sampleStep);
    }

    /**
     * @param field      the surface to drop onto; uncovered (NaN) samples are skipped
     * @param sampleStep spacing of the footprint grid under the tip; must be positive
     */
    public ToolDropCutter(HeightSampler field, SweepProfile profile, double sampleStep) {
        if (sampleStep <= 0) {
            throw new IllegalArgumentException("sampleStep must be positive, got " + sampleStep);
        }
        this.field = field;
        this.flatRadius = Math.max(0, profile.tipRadius());
        this.cornerRadius = Math.max(0, profile.cornerRadius());
        this.toolRadius = flatRadius + cornerRadius;
        this.sampleStep = sampleStep;
    }

    /** The tool's maximum horizontal extent from its axis (mm). */
    public double toolRadius() {
        return toolRadius;
    }

    /**
     * The highest Z at which the tool touches but does not intrude, with the
     * axis at {@code (x, y)}. {@link Double#NaN} when no field sample lies
     * under the whole footprint.
     */
    public double tipZ(double x, double y) {
        // A square grid of half-width n steps covers the tool disk; points outside the radius are
        // skipped.
        int n = (int) Math.ceil(toolRadius / sampleStep);
        double best = Double.NaN;
        for (int i = -n; i <= n; i++) {
            double dx = i * sampleStep;
            for (int j = -n; j <= n; j++) {
                double dy = j * sampleStep;
                double d = Math.hypot(dx, dy);
                if (d > toolRadius) {
                    continue;
                }
                double h = field.heightAt(x + dx, y + dy);
                if (Double.isNaN(h)) {
                    continue; // no material sample here
                }
                double candidate = h - bottomOffset(d);
                // The highest allowed tip height over all samples is kept, since the sample that
                // touches first sets the contact.
                if (Double.isNaN(best) || candidate > best) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * How far the tool's underside rises above the tip plane at horizontal
     * offset {@code d} from the axis: 0 across the flat, the corner blend's
     * rise across the shoulder, saturating at the corner radius beyond it.
     */
    double bottomOffset(double d) {
        // A tool with no corner has a flat underside over the whole radius.
        if (d <= flatRadius || cornerRadius <= 0) {
            return 0;
        }
        double e = d - flatRadius;
        double under = cornerRadius * cornerRadius - e * e;
        // Past the corner radius the arc has reached full height, so the value is capped at the
        // corner radius.
        return under <= 0 ? cornerRadius : cornerRadius - Math.sqrt(under);
    }
}
