/*
 * Reads a B-spline surface entity from the entity graph: the degrees, a grid of control points
 * resolved through their point entities, and two knot vectors rebuilt from distinct knots and
 * their multiplicities. read drives the whole path, calling controlGrid for the points and then
 * expand once per direction, sizing each knot check from the grid. An argument of the wrong kind
 * raises StepParseException.
 */
package ca.lanrazo.step.iso10303;

import ca.lanrazo.mesh.BSplineSurface;
import ca.lanrazo.mesh.Vec3;

import java.util.ArrayList;
import java.util.List;

/** Resolves a {@code B_SPLINE_SURFACE_WITH_KNOTS} entity into a {@link BSplineSurface}. */
final class SplineSurfaceReader {
    private final StepFile file;

    SplineSurfaceReader(StepFile file) {
        this.file = file;
    }

    BSplineSurface read(StepEntity entity) {
        // Arguments are read by position: 1 and 2 are the u and v degrees, 3 the control grid, 8
        // and 9 the u and v multiplicities, 10 and 11 the u and v knots.
        var a = entity.record("B_SPLINE_SURFACE_WITH_KNOTS").arguments();
        int uDegree = (int) intVal(a.get(1));
        int vDegree = (int) intVal(a.get(2));
        List<List<Vec3>> control = controlGrid(a.get(3));
        // The v count is the length of the longest row, so rows of different lengths are measured
        // by the widest; the u count is the number of rows.
        int vCount = 0;
        for (var row : control) {
            vCount = Math.max(vCount, row.size());
        }
        List<Double> uKnots = expand(a.get(10), a.get(8), control.size(), uDegree);
        List<Double> vKnots = expand(a.get(11), a.get(9), vCount, vDegree);
        return new BSplineSurface(uDegree, vDegree, control, uKnots, vKnots);
    }

    private List<List<Vec3>> controlGrid(StepValue value) {
        var grid = new ArrayList<List<Vec3>>();
        for (var uRow : items(value)) {
            var row = new ArrayList<Vec3>();
            for (var point : items(uRow)) {
                row.add(point(ref(point)));
            }
            grid.add(row);
        }
        return grid;
    }

    private Vec3 point(StepEntity cartesianPoint) {
        var coords = items(cartesianPoint.record("CARTESIAN_POINT").arguments().get(1));
        return new Vec3(num(coords.get(0)), num(coords.get(1)), num(coords.get(2)));
    }

    /** Expand knots × multiplicities into the full knot vector. */
    private static List<Double> expand(StepValue knots, StepValue multiplicities, int controlCount, int degree) {
        var ks = items(knots);
        var ms = items(multiplicities);
        // A B-spline of degree p over n control points has n + p + 1 knots, with p < n.
        long maxKnots = (long) controlCount + Math.min((long) degree, (long) controlCount - 1) + 1;
        long total = 0;
        for (int i = 0; i < ks.size(); i++) {
            long multiplicity = intVal(ms.get(i));
            if (multiplicity > 0) {
                // Clamping each term to maxKnots + 1 keeps total from overflowing while still
                // exceeding the bound, so the check below throws at the first excess.
                total += Math.min(multiplicity, maxKnots + 1);
            }
            if (total > maxKnots) {
                throw new StepParseException("knot multiplicities exceed the control point count");
            }
        }
        var out = new ArrayList<Double>();
        for (int i = 0; i < ks.size(); i++) {
            double knot = num(ks.get(i));
            long multiplicity = intVal(ms.get(i));
            // Zero or negative multiplicities add no copies, matching how the first pass leaves
            // them out of the total.
            for (long r = 0; r < multiplicity; r++) {
                out.add(knot);
            }
        }
        return out;
    }

    private StepEntity ref(StepValue value) {
        if (!(value instanceof StepValue.Ref r)) {
            throw new StepParseException("expected an entity reference");
        }
        return file.entity(r.id());
    }

    private static List<StepValue> items(StepValue value) {
        if (!(value instanceof StepValue.ValueList l)) {
            throw new StepParseException("expected a list");
        }
        return l.items();
    }

    private static double num(StepValue value) {
        return switch (value) {
            case StepValue.Real r -> r.value();
            case StepValue.IntValue i -> i.value();
            default -> throw new StepParseException("expected a number");
        };
    }

    private static long intVal(StepValue value) {
        if (!(value instanceof StepValue.IntValue i)) {
            throw new StepParseException("expected an integer");
        }
        return i.value();
    }
}
