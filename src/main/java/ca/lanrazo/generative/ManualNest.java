package ca.lanrazo.generative;

import ca.lanrazo.generative.nest.Nesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the operator's {@link ManualLayout} into the imposition a solved nest
 * would give: one {@link Nesting.Pack} per board number, the poses taken as
 * they are.
 *
 * <p>Board numbers are kept, so a layout using boards 0 and 2 yields three
 * panels, the middle one empty. Pieces without a pose are unplaced; poses of
 * pieces the job does not hold are ignored, and only a piece's first pose
 * counts. Nothing is checked here — {@link ManualPlan} flags off-board and
 * colliding poses.
 */
final class ManualNest {

    private ManualNest() { }

    /**
     * The imposition {@code layout} describes over {@code parts}.
     *
     * @param layout      the operator's poses
     * @param parts       the job's parts; placements index into this list
     * @param boardWidth  stock sheet width`(mm)`
     * @param boardLength stock sheet length`(mm)`
     * @return one panel per board number up to the highest used
     */
    static Nesting.MultiPack pack(ManualLayout layout, List<ScopedPart> parts,
                                  double boardWidth, double boardLength) {
        Map<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            // putIfAbsent means that when two parts share a piece id, poses resolve to the first
            // of them.
            indexById.putIfAbsent(parts.get(i).pieceId(), i);
        }
        List<List<Nesting.Placement>> boards = new ArrayList<>();
        boolean[] posed = new boolean[parts.size()];
        for (PlacedPiece pose : layout.pieces()) {
            Integer index = indexById.get(pose.pieceId());
            // Unknown pieces and repeat poses of an already posed piece are skipped, so each index
            // is placed at most once.
            if (index == null || posed[index]) {
                continue;
            }
            posed[index] = true;
            // Pads with empty boards so that board numbers stay list indices. For example, a pose
            // on board 2 alone yields boards 0, 1 and 2.
            while (boards.size() <= pose.board()) {
                boards.add(new ArrayList<>());
            }
            boards.get(pose.board()).add(
                    new Nesting.Placement(index, pose.x(), pose.y(), pose.quarterTurns()));
        }
        List<Nesting.Pack> panels = new ArrayList<>(boards.size());
        for (List<Nesting.Placement> placements : boards) {
            // Each panel gets the full sheet size and empty lists for its other fields; no fit
            // check happens here.
            panels.add(new Nesting.Pack(placements, List.of(), boardWidth, boardLength, List.of()));
        }
        List<Integer> unplaced = new ArrayList<>();
        // Unplaced indices come out in part order.
        for (int i = 0; i < parts.size(); i++) {
            if (!posed[i]) {
                unplaced.add(i);
            }
        }
        return new Nesting.MultiPack(panels, unplaced);
    }
}
