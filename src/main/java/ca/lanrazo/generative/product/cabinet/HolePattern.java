package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.product.Hole;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Hole layouts as DATA, applied to parts through {@link Hole}: columns, grids, shelf-pin
 * ladders and explicit points.
 */
public final class HolePattern {
    /** The 6 mm shelf-pin hole. */
    public static final double SHELF_PIN_DIAMETER = 6.0;

    private HolePattern() {}

    /** Holes stacked on a vertical line: base at {@code (x, y0)}, {@code pitch} apart, {@code count} rows. */
    public static List<Hole> column(double x, double y0, int count, double pitch, double radius) {
        List<Hole> holes = new ArrayList<>(count);
        // Row i sits at y0 + i·pitch, so count 0 gives an empty list.
        for (int i = 0; i < count; i++) holes.add(new Hole(x, y0 + i * pitch, radius));
        return holes;
    }

    /** {@code cols} × {@code rows} field from {@code (x0, y0)} with uniform {@code pitch}. */
    public static List<Hole> grid(
            double x0, double y0, int cols, int rows, double pitch, double radius) {
        // Holes are ordered column by column, bottom to top within each column.
        List<Hole> holes = new ArrayList<>(cols * rows);
        for (int c = 0; c < cols; c++)
            for (int r = 0; r < rows; r++)
                holes.add(new Hole(x0 + c * pitch, y0 + r * pitch, radius));
        return holes;
    }

    /**
     * Two vertical files of shelf-pin holes at {@code leftX} and {@code rightX}, first row at
     * {@code y0}, {@code count} rows {@code pitch} apart.
     */
    public static List<Hole> shelfPinLadder(
            double leftX, double rightX, double y0, int count, double pitch) {
        // The holes use a radius of half the 6 mm diameter, 3.
        double radius = SHELF_PIN_DIAMETER / 2.0;
        List<Hole> holes = new ArrayList<>(2 * count);
        holes.addAll(column(leftX, y0, count, pitch, radius));
        holes.addAll(column(rightX, y0, count, pitch, radius));
        return holes;
    }

    /** Holes at explicit {@link Point}s — escape hatch for hand-laid patterns. */
    public static List<Hole> atPoints(List<Point> centres, double radius) {
        List<Hole> holes = new ArrayList<>(centres.size());
        for (Point p : centres) holes.add(new Hole(p.x(), p.y(), radius));
        return holes;
    }

    /** Apply every hole of the pattern to one part. */
    public static Part applyAll(Part part, List<Hole> holes) {
        Part out = part;
        // Each hole is applied to the previous result in list order.
        for (Hole h : holes) out = h.applyTo(out);
        return out;
    }
}
