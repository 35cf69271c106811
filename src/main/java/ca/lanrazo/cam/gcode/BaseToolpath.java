package ca.lanrazo.cam.gcode;

import ca.lanrazo.cam.geometry.Point3D;

/**
 * Ordered sequence of ToolMove objects with a tool type.
 */
public class BaseToolpath implements Toolpath {
    /**
     * Moves are kept in insertion order; constructors copy the given list, so later changes to the
     * caller's list do not reach this toolpath.
     */
    private final java.util.List<ToolMove> moves;
    private final ToolType toolType;

    /**
     * Creates an empty toolpath with the default tool type (ROTARY).
     */
    public BaseToolpath() {
        this.moves = new java.util.ArrayList<>();
        this.toolType = ToolType.ROTARY;
    }

    /**
     * Creates an empty toolpath with the specified tool type.
     * @param toolType Type of tool this toolpath is for
     */
    public BaseToolpath(ToolType toolType) {
        this.moves = new java.util.ArrayList<>();
        // A null tool type falls back to ROTARY rather than failing.
        this.toolType = toolType != null ? toolType : ToolType.ROTARY;
    }

    /**
     * Creates a toolpath with the given moves and the default tool type (ROTARY).
     */
    public BaseToolpath(java.util.List<ToolMove> moves) {
        this.moves = new java.util.ArrayList<>(moves);
        this.toolType = ToolType.ROTARY;
    }

    /**
     * Creates a toolpath with the given moves and tool type.
     * @param moves The sequence of moves
     * @param toolType Type of tool this toolpath is for
     */
    public BaseToolpath(java.util.List<ToolMove> moves, ToolType toolType) {
        this.moves = new java.util.ArrayList<>(moves);
        this.toolType = toolType != null ? toolType : ToolType.ROTARY;
    }

    @Override
    public java.util.List<ToolMove> getMoves() {
        // Callers get a read-only view; changes go through addMove, addMoves and clear.
        return java.util.Collections.unmodifiableList(moves);
    }

    public void addMove(ToolMove move) {
        // Null moves are silently dropped.
        if (move != null) {
            moves.add(move);
        }
    }

    public void addMoves(java.util.List<ToolMove> newMoves) {
        if (newMoves != null) {
            moves.addAll(newMoves);
        }
    }

    public void clear() {
        moves.clear();
    }

    @Override
    public ToolType getToolType() {
        return toolType;
    }

    /**
     * Combines multiple Toolpaths into a single Toolpath with a retract rapid between them.
     *
     * @param toolpaths List of Toolpaths to combine
     * @param safeZ Retract height for the rapid inserted between toolpaths
     * @return Combined Toolpath, or empty Toolpath if input is empty/null
     */
    public static Toolpath combine(java.util.List<Toolpath> toolpaths, double safeZ) {
        // Filter out null/empty toolpaths
        if (toolpaths == null) {
            // The null-input case returns a new empty ROTARY toolpath.
            return new BaseToolpath();
        }

        java.util.List<Toolpath> valid = new java.util.ArrayList<>();
        for (Toolpath tp : toolpaths) {
            if (tp != null && !tp.isEmpty()) {
                valid.add(tp);
            }
        }

        if (valid.isEmpty()) {
            return new BaseToolpath();
        }

        if (valid.size() == 1) {
            // A single valid toolpath is returned as is, not copied and without a retract.
            return valid.getFirst();
        }

        // The combined toolpath takes the first toolpath's tool type; types of later ones are
        // ignored.
        ToolType toolType = valid.getFirst().getToolType();
        java.util.List<ToolMove> combined = new java.util.ArrayList<>();

        for (int i = 0; i < valid.size(); i++) {
            Toolpath tp = valid.get(i);

            if (i > 0) {
                Point3D exitPoint = valid.get(i - 1).getExitPoint();
                // A retract is added only when the previous exit is below safeZ; e.g. exit z=-2
                // with safeZ=5 adds a rapid to the same XY at z=5, while exit z=10 adds nothing.
                if (exitPoint.z() < safeZ) {
                    combined.add(BaseToolMove.rapid(exitPoint.withZ(safeZ)));
                }
            }

            combined.addAll(tp.getMoves());
        }

        return new BaseToolpath(combined, toolType);
    }

    /**
     * Orders Toolpaths to minimize travel distance using a nearest-neighbor heuristic in the XY plane.
     *
     * @param toolpaths List of Toolpaths to reorder
     * @param startPosition Starting position
     * @return Reordered list of Toolpaths
     */
    public static java.util.List<Toolpath> reorderForMinTravel(java.util.List<Toolpath> toolpaths, Point3D startPosition) {
        if (toolpaths == null || toolpaths.size() <= 1) {
            // Null gives an immutable empty list; otherwise a new list is always returned, never
            // the input.
            return toolpaths == null ? java.util.List.of() : new java.util.ArrayList<>(toolpaths);
        }

        java.util.List<Toolpath> result = new java.util.ArrayList<>(toolpaths.size());
        java.util.SequencedSet<Integer> remaining = new java.util.LinkedHashSet<>();

        for (int i = 0; i < toolpaths.size(); i++) {
            remaining.add(i);
        }

        double currentX = startPosition.x();
        double currentY = startPosition.y();

        while (!remaining.isEmpty()) {
            int nearest = findNearest(toolpaths, remaining, currentX, currentY);
            remaining.remove(nearest);

            Toolpath chosen = toolpaths.get(nearest);
            result.add(chosen);

            // Null or empty toolpaths have no exit point, so the current position stays where it
            // was.
            if (chosen != null && !chosen.isEmpty()) {
                Point3D exit = chosen.getExitPoint();
                currentX = exit.x();
                currentY = exit.y();
            }
        }

        return result;
    }

    /**
     * Finds the index of the toolpath with the nearest starting point to the current position.
     */
    private static int findNearest(java.util.List<Toolpath> toolpaths, java.util.SequencedSet<Integer> candidates,
                                     double currentX, double currentY) {
        int nearest = -1;
        double nearestDist = Double.MAX_VALUE;

        for (int idx : candidates) {
            Toolpath tp = toolpaths.get(idx);
            // Null and empty entries are taken first, in their input order, because candidates
            // iterate in insertion order.
            if (tp == null || tp.isEmpty()) {
                // Null or empty toolpaths are selected immediately
                return idx;
            }

            Point3D firstTarget = tp.getMoves().getFirst().getTarget();
            double dx = firstTarget.x() - currentX;
            double dy = firstTarget.y() - currentY;
            // Squared distance keeps the same ordering as true distance; e.g. dx=3, dy=4 gives 25
            // instead of 5.
            double dist = dx * dx + dy * dy; // No need to sqrt for comparison

            // Strict less-than means ties go to the lower remaining index.
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = idx;
            }
        }

        return nearest;
    }

    @Override
    public String toString() {
        return "BaseToolpath[moves=" + moves.size() +
               ", cutting=" + getCuttingMoveCount() +
               ", rapid=" + getRapidMoveCount() + "]";
    }
}
