package ca.lanrazo.generative.mark;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.List;

/** A filled {@code width x height} rectangle centered at the origin as an artifact, with that rectangle as its bounds. Negative sides are treated as zero. */
public final class RectArtifact implements Artifact {

    private final Marks.Art art;
    private final BoundingBox bounds;

    public RectArtifact(double width, double height) {
        // Negative sides are clamped to zero, which gives degenerate bounds that Placement.place
        // skips.
        double w = Math.max(0, width), h = Math.max(0, height);
        Polygon rect = Polygon.rectangle(-w / 2, -h / 2, w, h);
        this.art = new Marks.Art(List.of(), List.of(), List.of(rect));
        this.bounds = new BoundingBox(-w / 2, -h / 2, w / 2, h / 2);
    }

    @Override
    public Marks.Art art() { return art; }

    @Override
    public BoundingBox bounds() { return bounds; }
}
