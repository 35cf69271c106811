package ca.lanrazo.generative.geometry;

import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Perforation field generator: a hexagonal grid of through-holes inside a
 * rectangular field, keeping at least a {@code minWeb} of material to the field
 * edge and between holes, and staying clear of {@code keepOuts}.
 *
 * <p>Coverage is given as a TARGET OPEN FRACTION rather than per-hole sizes: the
 * hole-to-cell size ratio is {@code √targetOpen}, and together with the web that
 * fixes the hole size.
 */
public final class Ventilation {

    private static final double SQRT3 = Math.sqrt(3.0);

    private Ventilation() {
    }

    /**
     * {@link #honeycomb(BoundingBox, double, double, double, double, List)} with no
     * minimum hole size, sharp corners and no keep-outs.
     */
    public static List<Polygon> honeycomb(BoundingBox field, double minWeb, double targetOpen) {
        return honeycomb(field, minWeb, targetOpen, List.of());
    }

    /**
     * {@link #honeycomb(BoundingBox, double, double, double, double, List)} with no
     * minimum hole size and sharp corners.
     */
    public static List<Polygon> honeycomb(BoundingBox field, double minWeb, double targetOpen,
                                          List<BoundingBox> keepOuts) {
        return honeycomb(field, minWeb, targetOpen, 0, keepOuts);
    }

    /**
     * A hexagonal (honeycomb) perforation of a rectangular field: every hole lies
     * inside {@code field}, holes are spaced by {@code minWeb}, and no hole comes
     * within {@code minWeb} of a keep-out. Each hole is a flat-top regular hexagon
     * with sharp corners.
     *
     * @param field        the field's bounding box
     * @param minWeb       the web between neighbouring holes, {@code > 0}
     * @param targetOpen   the desired open fraction, in {@code (0, 1)}
     * @param minHoleFlats the smallest acceptable hole span (flat-to-flat); if the target
     *                     would give smaller holes, the holes are made this size instead and
     *                     the grid is spaced wider. {@code 0} allows any size.
     * @param keepOuts     solid zones holes must stay clear of (by {@code minWeb})
     */
    public static List<Polygon> honeycomb(BoundingBox field, double minWeb, double targetOpen,
                                          double minHoleFlats, List<BoundingBox> keepOuts) {
        return honeycomb(field, minWeb, targetOpen, minHoleFlats, 0, keepOuts);
    }

    /**
     * {@link #honeycomb(BoundingBox, double, double, double, List)} with each hole's
     * corners also rounded by a {@linkplain Fillet fillet} of {@code cornerRadius}.
     * A non-positive {@code cornerRadius} gives the plain sharp hexagon.
     */
    public static List<Polygon> honeycomb(BoundingBox field, double minWeb, double targetOpen,
                                          double minHoleFlats, double cornerRadius,
                                          List<BoundingBox> keepOuts) {
        if (minWeb <= 0) {
            throw new IllegalArgumentException("minWeb must be > 0, got " + minWeb);
        }
        if (targetOpen <= 0 || targetOpen >= 1) {
            throw new IllegalArgumentException("targetOpen must be in (0, 1), got " + targetOpen);
        }
        // rCell is the cell inradius and rHole the hole inradius (half its
        // flat-to-flat span); they differ by half a web, and rHole / rCell =
        // √targetOpen. Holes below minHoleFlats are grown to it, widening the cell.
        double rCell = minWeb / (2 * (1 - Math.sqrt(targetOpen)));
        double rHole = rCell - minWeb / 2;
        if (2 * rHole < minHoleFlats) {
            rHole = minHoleFlats / 2;
            // Growing the hole keeps the web at minWeb, so the open fraction falls below the
            // target.
            rCell = rHole + minWeb / 2;
        }
        // A hexagon's circumradius is its inradius × 2/√3; inradius 0.5 gives about 0.577.
        double rHoleCirc = 2 * rHole / SQRT3; // hex circumradius from its inradius
        // Columns are √3·rCell apart and rows 2·rCell apart; odd columns are
        // staggered by rCell.
        double pitchX = SQRT3 * rCell;
        double pitchY = 2 * rCell;

        Point fc = field.center();
        // Enough columns/rows either side of the centre to cover the field.
        int iRange = (int) Math.ceil(field.width() / pitchX) + 2;
        int jRange = (int) Math.ceil(field.height() / pitchY) + 2;
        List<Polygon> holes = new ArrayList<>();
        for (int i = -iRange; i <= iRange; i++) {
            double cx = fc.x() + i * pitchX;
            // floorMod keeps negative odd columns staggered too; i % 2 would give −1 for them.
            double yShift = Math.floorMod(i, 2) == 0 ? 0 : rCell;
            for (int j = -jRange; j <= jRange; j++) {
                double cy = fc.y() + j * pitchY + yShift;
                // A flat-top hexagon spans ±rHoleCirc in x, ±rHole in y — screen its box.
                BoundingBox bb = new BoundingBox(
                        cx - rHoleCirc, cy - rHole, cx + rHoleCirc, cy + rHole);
                // Containment in the field + clearance from every keep-out.
                if (!field.contains(bb) || masked(bb, minWeb, keepOuts)) {
                    continue;
                }
                holes.add(flatTopHex(cx, cy, rHoleCirc, cornerRadius));
            }
        }
        return holes;
    }

    /**
     * Does a hole's bounding box overlap any keep-out grown by {@code minWeb}?
     */
    private static boolean masked(BoundingBox hole, double minWeb, List<BoundingBox> keepOuts) {
        for (BoundingBox k : keepOuts) {
            // Growing the keep-out by minWeb makes a bare touch count as too close.
            if (k.expand(minWeb).overlaps(hole)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A flat-top regular hexagon centred at ({@code cx}, {@code cy}) with vertices
     * every 60°, starting on the positive x-axis, so the top and bottom edges are
     * horizontal. When {@code cornerRadius > 0} the corners are rounded by
     * {@link Fillet}.
     */
    private static Polygon flatTopHex(double cx, double cy, double circumradius, double cornerRadius) {
        List<Point> v = new ArrayList<>(6);
        for (int k = 0; k < 6; k++) {
            double a = Math.PI / 3 * k; // 0°, 60°, …, 300°
            v.add(new Point(cx + circumradius * Math.cos(a), cy + circumradius * Math.sin(a)));
        }
        return cornerRadius > 0 ? Fillet.round(v, cornerRadius) : new Polygon(v);
    }

    /** The total hole area as a fraction of the field's area. */
    public static double openFraction(BoundingBox field, List<Polygon> holes) {
        double open = 0;
        for (Polygon h : holes) {
            open += Math.abs(h.area());
        }
        // Uses abs of the area so holes count positively whatever their winding.
        return open / field.area();
    }
}
