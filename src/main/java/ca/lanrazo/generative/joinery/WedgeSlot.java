package ca.lanrazo.generative.joinery;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.generative.model.Feature;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Wedge slot in a tenon: a six-sided opening laid out in a local frame with {@code u} along {@code axis} and
 * {@code v} along {@code outward}, centered on {@code center}. The outboard corners are stepped in by the ramp.
 */
public record WedgeSlot(Point center, Point axis, Point outward, WedgeSlotDimensions dimensions)
        implements Feature {

    /** Closed slot footprint with sharp corners. */
    public Polygon toPolygon() {
        List<Point> pts = new ArrayList<>(6);
        for (double[] uv : uvPoints()) {
            pts.add(toWorld(uv[0], uv[1]));
        }
        return new Polygon(pts);
    }

    /**
     * The slot footprint with every corner except the two outboard ones rounded by {@code reliefRadius}.
     * {@code reliefRadius <= 0} yields the sharp {@link #toPolygon}.
     */
    public Polygon relievedPolygon(double reliefRadius) {
        if (reliefRadius <= 0.0) {
            return toPolygon();
        }
        List<Point> local = new ArrayList<>(6);
        for (double[] uv : uvPoints()) {
            local.add(new Point(uv[0], uv[1]));
        }
        // The radii match the uvPoints order, so indexes 3 and 4, the outboard ramp corners, stay
        // sharp.
        Polygon filleted = Fillet.round(local, List.of(
                reliefRadius, reliefRadius, reliefRadius, 0.0, 0.0, reliefRadius));
        // A mirrored (u,v)->world map reverses the winding, so arc directions must flip with it.
        boolean reflected = axis.x() * outward.y() - axis.y() * outward.x() < 0.0;
        List<Point> verts = new ArrayList<>();
        List<EdgeArc> edges = new ArrayList<>();
        for (int i = 0; i < filleted.size(); i++) {
            Point v = filleted.vertices().get(i);
            verts.add(toWorld(v.x(), v.y()));
            EdgeArc arc = filleted.edgeArc(i);
            // The arcs are rebuilt in world space with their centers mapped through the same
            // transform. Straight edges keep null.
            edges.add(arc == null ? null
                    : new EdgeArc(toWorld(arc.center().x(), arc.center().y()), reflected != arc.clockwise()));
        }
        return new Polygon(verts, edges);
    }

    /** Slot corners in local (u along axis, v along outward) coordinates. */
    private double[][] uvPoints() {
        // The points run anticlockwise in u,v: the inboard edge first, then up the +u side, across
        // the stepped outboard end, and down the -u side.
        double half = dimensions.length() / 2.0;
        // Worked number: length 20 and fraction 0.25 step each outboard corner 5 in toward the
        // center.
        double ramp = dimensions.rampEndFraction() * dimensions.length();
        double out = dimensions.outboard();
        double rd = dimensions.rampDepth();
        double in = dimensions.inboard();
        return new double[][] {
                {-half, -in},
                {half, -in},
                {half, out - rd},
                {half - ramp, out},
                {-half + ramp, out},
                {-half, out - rd},
        };
    }

    private Point toWorld(double u, double v) {
        // Neither axis nor outward is normalised here, so vectors that are not unit length scale
        // the slot.
        return new Point(
                center.x() + axis.x() * u + outward.x() * v,
                center.y() + axis.y() * u + outward.y() * v);
    }

    @Override
    public Part applyTo(Part part) {
        // Only the sharp footprint is applied here. The relieved form is available only through
        // relievedPolygon.
        return part.withFeature(toPolygon());
    }
}
