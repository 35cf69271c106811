package ca.lanrazo.generative;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.ShapeNester;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ManualLayout} checked against the job's parts: every pose that
 * names a known piece, whether it lies on its board and whether it collides
 * with another pose on the same board, and the pieces left unposed.
 *
 * @param placed   the poses of known pieces, in layout order (first pose per piece)
 * @param unplaced ids of the pieces with no pose, in part order
 */
public record ManualPlan(List<Placed> placed, List<String> unplaced) {

    /**
     * Copying keeps the record unchanged if the caller's lists change later; List.copyOf also
     * rejects null elements.
     */
    public ManualPlan {
        placed = List.copyOf(placed);
        unplaced = List.copyOf(unplaced);
    }

    /**
     * One checked pose.
     *
     * @param pose      the operator's pose
     * @param partName  the posed part's name
     * @param onBoard   whether the placed outline lies wholly on the board
     * @param colliding whether it overlaps another outline on the same board
     */
    public record Placed(PlacedPiece pose, String partName, boolean onBoard, boolean colliding) {

        /** True when the pose is on its board and collides with nothing. */
        public boolean valid() {
            return onBoard && !colliding;
        }
    }

    /** The poses that are off their board or colliding. */
    public List<Placed> invalid() {
        return placed.stream().filter(p -> !p.valid()).toList();
    }

    /**
     * Checks {@code layout} over {@code parts} on {@code boardWidth × boardLength}
     * boards. Poses of unknown pieces are dropped, as {@link ManualNest} drops them.
     */
    public static ManualPlan of(List<ScopedPart> parts, ManualLayout layout,
                                double boardWidth, double boardLength) {
        Map<String, ScopedPart> byId = new HashMap<>();
        for (ScopedPart p : parts) {
            // When two parts share a piece id, the first one listed wins, and every lookup below
            // sees only it.
            byId.putIfAbsent(p.pieceId(), p);
        }
        List<PlacedPiece> poses = new ArrayList<>();
        List<Polygon> outlines = new ArrayList<>();
        Set<String> posed = new HashSet<>();
        for (PlacedPiece pose : layout.pieces()) {
            ScopedPart part = byId.get(pose.pieceId());
            // The null test comes first so an unknown id never enters posed; after that, add()
            // returns false for a second pose of a piece, so only the first pose per piece counts.
            if (part == null || !posed.add(pose.pieceId())) {
                continue;
            }
            // poses and outlines grow together, so index i names the same pose in both lists.
            poses.add(pose);
            outlines.add(placedOutline(part.part(), pose));
        }
        List<Placed> placed = new ArrayList<>(poses.size());
        for (int i = 0; i < poses.size(); i++) {
            PlacedPiece pose = poses.get(i);
            boolean onBoard = Boards.within(outlines.get(i).bounds(), boardWidth, boardLength);
            boolean colliding = false;
            // Only poses on the same board are compared, and the scan stops at the first overlap
            // found.
            for (int j = 0; j < poses.size() && !colliding; j++) {
                colliding = j != i && poses.get(j).board() == pose.board()
                        && ShapeNester.overlaps(outlines.get(i), outlines.get(j));
            }
            // The lookup cannot miss here, because only poses with a known piece reached the poses
            // list.
            placed.add(new Placed(pose, byId.get(pose.pieceId()).part().name(), onBoard, colliding));
        }
        List<String> unplaced = new ArrayList<>();
        // This is in part order. A piece id listed twice in parts and never posed is listed twice.
        for (ScopedPart p : parts) {
            if (!posed.contains(p.pieceId())) {
                unplaced.add(p.pieceId());
            }
        }
        return new ManualPlan(placed, unplaced);
    }

    /** The part's outline turned and moved so its bounds' corner sits at the pose, as the sheet draws it. */
    private static Polygon placedOutline(Part part, PlacedPiece pose) {
        Part turned = Geometry.turn(part, pose.quarterTurns());
        BoundingBox b = turned.outline().bounds();
        // This shifts the turned bounds' lower corner onto the pose. For example, bounds min (-5,
        // 2) with a pose at (10, 0) moves by (15, -2).
        return Geometry.translate(turned.outline(), pose.x() - b.minX(), pose.y() - b.minY());
    }
}
