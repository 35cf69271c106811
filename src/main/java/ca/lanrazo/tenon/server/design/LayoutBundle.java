package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.ManualLayout;
import ca.lanrazo.generative.ManualPlan;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.PlacedPiece;
import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.tenon.api.LayoutBoard;
import ca.lanrazo.tenon.api.LayoutPiece;
import ca.lanrazo.tenon.api.LayoutPlacement;
import ca.lanrazo.tenon.api.LayoutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application services over pieces, boards and poses, turning a {@link PackedJob} into
 * manual-layout vocabulary. Pure translation — no geometry invented here; the engine
 * computes every bound and validation.
 */
final class LayoutBundle {

    private LayoutBundle() {}

    /* -- seeding -------------------------------------------------------------------------- */

    /**
     * Seed a starting {@link ManualLayout} from an auto-packed job: one pose per placed
     * piece, carrying its board and the auto transform with its rotation in whole quarter turns.
     */
    static ManualLayout seedFrom(PackedJob job) {
        // pl.index() is a position into this list, so parts must be in the order the packer was
        // given them.
        List<ScopedPart> parts = job.parts();
        List<Nesting.Pack> boards = job.multi().panels();
        List<PlacedPiece> poses = new ArrayList<>();
        // The loop counter is the board number, so poses land on boards 0..n-1 in panel order.
        for (int b = 0; b < boards.size(); b++) {
            for (Nesting.Placement pl : boards.get(b).placements()) {
                ScopedPart part = parts.get(pl.index());
                poses.add(new PlacedPiece(
                        part.pieceId(), b, pl.x(), pl.y(), pl.quarterTurns() * 90));
            }
        }
        return new ManualLayout(poses);
    }

    /**
     * Complete a partial manual seed.
     *
     * <p>Every piece {@code current} already poses KEEPS its exact pose. Each piece it does
     * not pose is taken from the auto-pack and appended on fresh boards — numbered after
     * {@code current}'s own, so an auto board never collides with a manual one. An empty
     * {@code current} therefore degenerates to the plain auto seed.
     */
    static ManualLayout autoFill(PackedJob autoJob, ManualLayout current) {
        Set<String> posed = new HashSet<>();
        // One past the highest manual board. For example, manual poses on boards 0 and 2 give 3,
        // and auto board 0 becomes board 3.
        int nextBoard = 0;
        for (PlacedPiece q : current.pieces()) {
            posed.add(q.pieceId());
            nextBoard = Math.max(nextBoard, q.board() + 1);
        }
        List<PlacedPiece> merged = new ArrayList<>(current.pieces());
        // Shifting every auto board by nextBoard keeps auto boards in their own relative order and
        // away from manual ones. It can leave empty board numbers between the two groups.
        for (PlacedPiece q : seedFrom(autoJob).pieces()) {
            // Only the piece id decides whether a piece is already posed. Position and board do
            // not count, so a manual pose always wins.
            if (!posed.contains(q.pieceId())) {
                merged.add(new PlacedPiece(
                        q.pieceId(), nextBoard + q.board(), q.x(), q.y(), q.rotationDeg()));
            }
        }
        return new ManualLayout(merged);
    }

    /* -- view mapping --------------------------------------------------------------------- */

    /**
     * Map a packed job to the layout view. Placements and validation flags come from the ONE
     * authoritative {@link ManualPlan} — the manual plan when there is one, otherwise a
     * fresh plan over the auto poses.
     */
    static LayoutView view(LayoutMode mode, PackedJob packed,
            double boardWidth, double boardLength, double gap) {
        List<ScopedPart> parts = packed.parts();
        Map<String, ScopedPart> byId = index(parts);
        ManualPlan plan = planOf(mode, packed, parts, boardWidth, boardLength);

        List<LayoutPlacement> placements = new ArrayList<>();
        // Starts at 1 so that a plan with nothing placed still shows one empty board.
        int boardCount = 1;
        for (ManualPlan.Placed placed : plan.placed()) {
            // byId may have no entry for a posed id; the helpers below then map it to empty name
            // and scope.
            placements.add(placement(placed, byId.get(placed.pose().pieceId())));
            boardCount = Math.max(boardCount, placed.pose().board() + 1);
        }

        List<LayoutPiece> unplaced = new ArrayList<>();
        for (String pieceId : plan.unplaced()) {
            unplaced.add(piece(pieceId, byId.get(pieceId)));
        }

        return new LayoutView(mode.wire(), boards(boardCount, boardWidth, boardLength),
                placements, unplaced, gap);
    }

    /**
     * True when {@code packed} carries an exportable layout for {@code mode}: always for
     * auto, and for manual unless the planned layout has an unplaced piece or an invalid pose.
     */
    static boolean ready(LayoutMode mode, PackedJob packed) {
        if (mode != LayoutMode.MANUAL) {
            return true;
        }
        // Manual mode with no bound plan plans an empty layout, so it is ready only with no parts.
        return packed.manualPlan()
                .map(p -> p.unplaced().isEmpty() && p.invalid().isEmpty())
                .orElse(packed.parts().isEmpty());
    }

    private static ManualPlan planOf(LayoutMode mode, PackedJob packed,
            List<ScopedPart> parts, double boardWidth, double boardLength) {
        if (mode == LayoutMode.MANUAL) {
            // With no bound plan in manual mode, an empty layout is planned, which leaves every
            // part unplaced.
            return packed.manualPlan().orElseGet(
                    () -> ManualPlan.of(parts, ManualLayout.empty(), boardWidth, boardLength));
        }
        // Auto mode is validated through the same ManualPlan path as manual, so flags and reasons
        // are computed the same way for both modes.
        return ManualPlan.of(parts, seedFrom(packed), boardWidth, boardLength);
    }

    /* -- mapping helpers ------------------------------------------------------------------ */

    private static LayoutPlacement placement(ManualPlan.Placed placed, ScopedPart part) {
        PlacedPiece pose = placed.pose();
        return new LayoutPlacement(pose.pieceId(), placed.partName(), scope(part),
                pose.board(), pose.x(), pose.y(), pose.rotationDeg(),
                placed.valid(), reasonCode(placed));
    }

    private static LayoutPiece piece(String pieceId, ScopedPart part) {
        // An id with no matching part yields empty name and scope rather than failing.
        return new LayoutPiece(pieceId, part == null ? "" : part.part().name(), scope(part));
    }

    private static String scope(ScopedPart part) {
        return part == null ? "" : part.scope();
    }

    /** The stable machine code explaining an invalid pose (empty when valid). */
    private static String reasonCode(ManualPlan.Placed placed) {
        if (placed.valid()) {
            return "";
        }
        // Both faults are checked first, so a pose that is off board and also colliding reports
        // the combined code rather than only one of them.
        boolean off = !placed.onBoard();
        if (off && placed.colliding()) {
            return "off_board_and_collision";
        }
        return off ? "off_board" : "collision";
    }

    private static List<LayoutBoard> boards(int count, double boardWidth, double boardLength) {
        List<LayoutBoard> out = new ArrayList<>(count);
        for (int b = 0; b < count; b++) {
            out.add(new LayoutBoard(b, boardWidth, boardLength));
        }
        return out;
    }

    private static Map<String, ScopedPart> index(List<ScopedPart> parts) {
        Map<String, ScopedPart> byId = new HashMap<>();
        for (ScopedPart p : parts) {
            // If a pieceId repeats, the later part replaces the earlier one.
            byId.put(p.pieceId(), p);
        }
        return byId;
    }
}
