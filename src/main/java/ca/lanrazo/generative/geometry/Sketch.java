package ca.lanrazo.generative.geometry;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Contour builder: a closed {@link Polygon} assembled from straight runs and
 * circular arcs ({@link EdgeArc}). Each arc is given by its end vertex, its
 * center and its rotation sense.
 */
public final class Sketch {

    private final List<Point> vertices = new ArrayList<>();
    private final List<EdgeArc> edgeArcs = new ArrayList<>();

    private Sketch(double x, double y) {
        // The start vertex has no incoming edge; the closing edge's arc goes last in edgeArcs.
        vertices.add(new Point(x, y));
    }

    /** Start a contour at {@code (x, y)}. */
    public static Sketch startingAt(double x, double y) {
        return new Sketch(x, y);
    }

    /** Straight run to {@code (x, y)}. */
    public Sketch lineTo(double x, double y) {
        vertices.add(new Point(x, y));
        // Null marks a straight edge; edge i runs from vertex i to vertex i+1.
        edgeArcs.add(null);
        return this;
    }

    /**
     * Arc to {@code (x, y)} about the center {@code (centerX, centerY)}.
     *
     * @param x         end x
     * @param y         end y
     * @param centerX   arc centre x
     * @param centerY   arc centre y
     * @param clockwise the arc's rotation sense
     */
    public Sketch arcTo(double x, double y, double centerX, double centerY, boolean clockwise) {
        vertices.add(new Point(x, y));
        edgeArcs.add(new EdgeArc(new Point(centerX, centerY), clockwise));
        return this;
    }

    /** Close the contour with a straight edge back to start and emit the {@link Polygon}. */
    public Polygon close() {
        if (vertices.size() < 3) {
            throw new IllegalStateException("a closed contour needs at least 3 vertices");
        }
        // This closing entry makes the arc list as long as the vertex list.
        edgeArcs.add(null); // straight closing edge
        boolean hasArcs = edgeArcs.stream().anyMatch(a -> a != null);
        return hasArcs ? new Polygon(new ArrayList<>(vertices), new ArrayList<>(edgeArcs))
                : new Polygon(new ArrayList<>(vertices));
    }

    /**
     * Close the contour with an arc back to start about {@code (centerX, centerY)}
     * in the given rotation sense, and emit the {@link Polygon}.
     */
    public Polygon closeArc(double centerX, double centerY, boolean clockwise) {
        if (vertices.size() < 3) {
            throw new IllegalStateException("a closed contour needs at least 3 vertices");
        }
        edgeArcs.add(new EdgeArc(new Point(centerX, centerY), clockwise));
        // Always carries arcs, since the closing edge itself is one.
        return new Polygon(new ArrayList<>(vertices), new ArrayList<>(edgeArcs));
    }
}
