package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

import javax.annotation.Nullable;

/**
 * Computes the XY/Z extent of a generated toolpath.
 *
 * <p>Arc moves extend their bounds to the circle's extreme on each side where the arc sweeps
 * across the 0°, 90°, 180°, or 270° direction; otherwise the bounds are the span between the
 * start and end points.
 */
final class ToolpathBounds {

    private ToolpathBounds() {
        // Utility class
    }

    /** Min/max X/Y bounds of an arc's swept region. */
    private record ArcBounds(double minX, double maxX, double minY, double maxY) {}

    /**
     * Returns the bounds of {@code toolpath} starting from {@code startPosition}, accounting
     * for arc moves. Non-positional moves ({@link ToolMove#isDwell()},
     * {@link ToolMove.MoveType#TOOL_CHANGE},
     * {@link ToolMove.MoveType#COMMENT},
     * {@link ToolMove.MoveType#SPINDLE_SPEED}) are skipped so they do not corrupt extents.
     *
     * @return the bounds, or {@code null} if the toolpath is null or has no moves
     */
    @Nullable
    static BaseGCodeGenerator.Bounds compute(Toolpath toolpath, Point3D startPosition) {
        if (toolpath == null || toolpath.getMoves().isEmpty()) {
            return null;
        }
        // The start position is part of the bounds even if no move returns there.
        Box box = new Box(startPosition);
        Point3D currentPos = startPosition;

        for (ToolMove move : toolpath.getMoves()) {
            if (isNonPositional(move)) {
                continue;
            }
            Point3D target = move.getTarget();
            // An arc with no centre falls back to its endpoint only.
            if (move.isArc() && move.getArcCenter() != null) {
                box.expandArc(calculateArcBounds(currentPos, target, move.getArcCenter(),
                        move.getType() == ToolMove.MoveType.ARC_CW));
            } else {
                box.expandXy(target.x(), target.y());
            }
            box.expandZ(target.z());
            currentPos = target;
        }
        return box.toBounds();
    }

    private static boolean isNonPositional(ToolMove move) {
        ToolMove.MoveType bt = move.getType();
        return move.isDwell()
                || bt == ToolMove.MoveType.TOOL_CHANGE
                || bt == ToolMove.MoveType.COMMENT
                || bt == ToolMove.MoveType.SPINDLE_SPEED;
    }

    // =========================================================================
    // Bounding-box accumulator
    // =========================================================================

    /** Mutable min/max box, seeded from a starting point and grown per move. */
    private static final class Box {
        private double minX;
        private double maxX;
        private double minY;
        private double maxY;
        private double minZ;
        private double maxZ;

        Box(Point3D start) {
            minX = maxX = start.x();
            minY = maxY = start.y();
            minZ = maxZ = start.z();
        }

        void expandXy(double x, double y) {
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        void expandArc(ArcBounds a) {
            minX = Math.min(minX, a.minX());
            maxX = Math.max(maxX, a.maxX());
            minY = Math.min(minY, a.minY());
            maxY = Math.max(maxY, a.maxY());
        }

        void expandZ(double z) {
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        BaseGCodeGenerator.Bounds toBounds() {
            return new BaseGCodeGenerator.Bounds(minX, maxX, minY, maxY, minZ, maxZ);
        }
    }

    // =========================================================================
    // Arc geometry
    // =========================================================================

    /**
     * Calculates the XY bounds of an arc by checking whether it crosses the 0°/90°/180°/270°
     * directions; if it does, the bound on that side is extended to the circle's extreme.
     */
    private static ArcBounds calculateArcBounds(Point3D start, Point3D end, Point3D center, boolean clockwise) {
        double cx = center.x();
        double cy = center.y();

        // Default bounds: start-to-end span; the bulge is added by the checks below.
        double minX = Math.min(start.x(), end.x());
        double maxX = Math.max(start.x(), end.x());
        double minY = Math.min(start.y(), end.y());
        double maxY = Math.max(start.y(), end.y());

        // Radius from the center to the start point.
        double radius = Math.hypot(start.x() - cx, start.y() - cy);
        // A zero radius has no defined angle, so the start-to-end span is returned.
        if (radius == 0) {
            return new ArcBounds(minX, maxX, minY, maxY);
        }

        // Angles of the start and end points relative to the center.
        double startAngle = Math.atan2(start.y() - cy, start.x() - cx);
        double endAngle = Math.atan2(end.y() - cy, end.x() - cx);

        // For each cardinal direction the arc crosses, extend to the circle's extreme.
        // East (0°): maxX = cx + r
        if (arcContainsAngle(startAngle, endAngle, 0.0, clockwise)) {
            maxX = Math.max(maxX, cx + radius);
        }
        // North (90°): maxY = cy + r
        if (arcContainsAngle(startAngle, endAngle, Math.PI / 2, clockwise)) {
            maxY = Math.max(maxY, cy + radius);
        }
        // West (180°): minX = cx - r
        if (arcContainsAngle(startAngle, endAngle, Math.PI, clockwise)) {
            minX = Math.min(minX, cx - radius);
        }
        // South (-90° / 270°): minY = cy - r
        if (arcContainsAngle(startAngle, endAngle, -Math.PI / 2, clockwise)) {
            minY = Math.min(minY, cy - radius);
        }

        return new ArcBounds(minX, maxX, minY, maxY);
    }

    /**
     * Whether {@code checkAngle} lies within the arc swept from startAngle to
     * endAngle in the given direction. Angles use the standard mathematical coordinate system
     * (0° = east / +X, counter-clockwise positive).
     */
    private static boolean arcContainsAngle(double startAngle, double endAngle, double checkAngle, boolean clockwise) {
        startAngle = normalizeAngle(startAngle);
        endAngle = normalizeAngle(endAngle);
        checkAngle = normalizeAngle(checkAngle);

        if (clockwise) {
            // Clockwise decreases the angle (toward 0, then wrap to 2π).
            if (startAngle > endAngle) {
                // Endpoints count as inside, so an arc ending exactly at a cardinal angle still
                // extends that side, with no change in result.
                return checkAngle <= startAngle && checkAngle >= endAngle;
            } else {
                // Wrap case: the clockwise arc passes through 0 radians.
                return checkAngle <= startAngle || checkAngle >= endAngle;
            }
        } else {
            // Counter-clockwise increases the angle (toward 2π, then wrap to 0).
            if (endAngle > startAngle) {
                return checkAngle >= startAngle && checkAngle <= endAngle;
            } else {
                // Wrap case: the counter-clockwise arc passes through 0 radians.
                return checkAngle >= startAngle || checkAngle <= endAngle;
            }
        }
    }

    private static double normalizeAngle(double angle) {
        final double twoPi = 2.0 * Math.PI;
        double normalized = angle % twoPi;
        // Java's % keeps the dividend's sign, so negative results are shifted into [0, 2π). For
        // example, -π/2 becomes 3π/2.
        return (normalized < 0) ? normalized + twoPi : normalized;
    }
}
