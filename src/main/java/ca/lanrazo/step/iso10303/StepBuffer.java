/*
 * Collects entity lines in the order they are added, numbering them #1, #2 and so on, and writes
 * them out one per line; the geometry helpers return each new reference so callers can nest it in
 * later bodies.
 */
package ca.lanrazo.step.iso10303;

import ca.lanrazo.step.geometry.Vec3;

import java.util.ArrayList;
import java.util.List;

/** Accumulator for written entities; renders them as one buffer. */
final class StepBuffer {
    private final List<String> lines = new ArrayList<>();
    private int nextId = 1;

    String add(String body) {
        var ref = "#" + nextId++;
        lines.add(ref + "=" + body + ";");
        return ref;
    }

    void appendTo(StringBuilder sb) {
        for (var line : lines) {
            sb.append(line).append('\n');
        }
    }

    // Writer helpers for common geometry entities.

    String point(Vec3 p) {
        return add("CARTESIAN_POINT(''," + triple(p) + ")");
    }

    String direction(Vec3 v) {
        return add("DIRECTION(''," + triple(v.normalized()) + ")");
    }

    String axis2(Vec3 loc, Vec3 axis, Vec3 ref) {
        // Operands are evaluated left to right, so on an empty buffer the point becomes #1, the
        // directions #2 and #3, and the placement #4.
        return add("AXIS2_PLACEMENT_3D(''," + point(loc) + "," + direction(axis) + "," + direction(ref) + ")");
    }

    private static String triple(Vec3 p) {
        return "(" + real(p.x()) + "," + real(p.y()) + "," + real(p.z()) + ")";
    }

    /** STEP REAL token for a double (normalises -0.0 to 0.0). */
    static String real(double v) {
        // -0.0 compares equal to 0.0, so it takes this branch and prints as 0.0.
        double x = v == 0.0 ? 0.0 : v;
        return Double.toString(x);
    }

    static String bool(boolean b) {
        return b ? ".T." : ".F.";
    }
}
