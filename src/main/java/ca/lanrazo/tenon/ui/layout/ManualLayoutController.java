package ca.lanrazo.tenon.ui.layout;

import ca.lanrazo.tenon.api.LayoutBoard;
import ca.lanrazo.tenon.api.LayoutPiece;
import ca.lanrazo.tenon.api.LayoutPlacement;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PieceOutline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Frontend model behind the manual-layout view. Holds the last layout-diff view, the piece-outline
 *  cache the pack pane both paints and snaps with, the per-piece rotation state, and the
 *  place/move/rotate decisions — all delegated to the pure {@link PlacementMath}/{@link SnapContext}
 *  so the JavaFX layer stays a thin renderer and this logic is headless-testable. */
public final class ManualLayoutController {

    /** One placement the view should send: which part, the finished (snapped) board-local pose,
     *  and its board-local rotation. */
    public record PlaceCall(String pieceId, int board, double x, double y, int rotation) {}

    /**
     * Fallback board size, used only when the layout reports no boards.
     */
    private final double boardWidth, boardLength, snapTolerance;

    private final Map<String, PieceOutline> outlines = new HashMap<>();
    private LayoutView layout;
    /**
     * Armed and selected are mutually exclusive: arm clears selected and select clears armed.
     */
    private String armed;
    /**
     * Rotation of the armed row before it is dropped; reset to 0 whenever a row is armed.
     */
    private int armedRotation;
    private String selected;
    /**
     * Snap defaults to on; when off, poses are only clamped to the board.
     */
    private boolean snap = true;

    public ManualLayoutController(double boardWidth, double boardLength, double snapTolerance) {
        this.boardWidth = boardWidth; this.boardLength = boardLength; this.snapTolerance = snapTolerance;
    }

    /** Ingest a layout-diff view. */
    public void applyLayout(LayoutView view) {
        layout = view;
        // pose state lives on each LayoutPlacement already; nothing to mirror locally.
    }

    /**
     * False until a layout has been applied.
     */
    public boolean isManual() { return layout != null && "manual".equals(layout.mode()); }

    public void setSnap(boolean snap) { this.snap = snap; }

    /**
     * A later outline for the same id replaces the earlier one.
     */
    public void cacheOutline(PieceOutline o) { outlines.put(o.pieceId(), o); }

    public Optional<PieceOutline> outline(String pieceId) { return Optional.ofNullable(outlines.get(pieceId)); }

    /** The piece that key-tweak and armed-drop act on: the armed tray row, else the selected piece. */
    public Optional<String> stagingPiece() { return Optional.ofNullable(armed != null ? armed : selected); }

    /** The unplaced palette, grouped into identical-piece stacks. */
    public List<PaletteModel.Group> palette() {
        // No layout yet means an empty tray rather than null.
        return layout == null ? List.of() : PaletteModel.group(layout.unplaced());
    }

    /** Live readout for the tray footer, e.g. {@code "8 to place · 1 invalid"}. */
    public String status() {
        if (layout == null) return "";
        long invalid = layout.placements().stream().filter(p -> !p.valid()).count();
        // E.g. 8 unplaced and one invalid placement gives "8 to place · 1 invalid".
        return layout.unplaced().size() + " to place · " + invalid + " invalid";
    }

    /** Handles for every placed piece (outline null until cached), flagged selected. */
    public List<PieceHandle> handles() {
        List<PieceHandle> out = new ArrayList<>();
        if (layout == null) return out;
        for (LayoutPlacement p : layout.placements()) {
            out.add(new PieceHandle(p.pieceId(), p.board(), p.x(), p.y(), p.rotationDeg(), p.valid(),
                    p.pieceId().equals(selected), outlines.get(p.pieceId())));
        }
        return out;
    }

    /** Piece ids with no cached outline, ready to batch-prefetch so the pane can draw + snap. */
    public List<String> missingOutlines() {
        List<String> missing = new ArrayList<>();
        if (layout == null) return missing;
        for (LayoutPlacement p : layout.placements()) addMissing(missing, p.pieceId());
        for (LayoutPiece u : layout.unplaced()) addMissing(missing, u.pieceId());
        return missing;
    }

    /** Discard cached outlines so they re-fetch against the new artwork. */
    public void clearOutlines() { outlines.clear(); }

    private void addMissing(List<String> missing, String pieceId) {
        // Skips duplicates so a piece both placed and unplaced is requested once, in
        // placed-then-unplaced order.
        if (!outlines.containsKey(pieceId) && !missing.contains(pieceId)) missing.add(pieceId);
    }

    /** Arm a palette row for tray placement — its first instance, rotation reset to 0. */
    public void arm(PaletteModel.Group row) {
        // Arming a null or empty row disarms but leaves the current selection as is.
        if (row == null || row.pieceIds().isEmpty()) { armed = null; return; }
        // Always takes the row's first instance; each placement then leaves the next instance
        // first in the regrouped palette.
        armed = row.pieceIds().get(0); armedRotation = 0; selected = null;
    }

    /** Select a placed part (and drop any tray arming) so it can be moved, rotated, or key-tweaked. */
    public void select(String pieceId) { selected = pieceId; armed = null; }

    /** Place the armed row at a board coordinate; empty if nothing is armed (then nothing is sent). */
    public Optional<PlaceCall> placeArmed(int board, double x, double y) {
        // Snapping uses armedRotation, so a rotation set while armed carries into the drop.
        return armed == null ? Optional.empty() : Optional.of(call(armed, board, x, y, armedRotation));
    }

    /** Drop/move a placed part, keeping its current rotation so a drag never rotates it. */
    public Optional<PlaceCall> move(String pieceId, int board, double x, double y) {
        // An unplaced id gets rotation 0; a call is always produced even if the id is unknown.
        return Optional.of(call(pieceId, board, x, y, rotationOf(pieceId)));
    }

    /** Rotate the armed row, else the selected part, by a multiple of 90. Empty when there is
     *  no armed row and no placed selection to rotate. */
    public Optional<PlaceCall> rotate(int stepDeg) {
        // Rotating an armed row only changes local state; nothing is sent until it is dropped.
        if (armed != null) { armedRotation = PlacementMath.turn(armedRotation, stepDeg); return Optional.empty(); }
        if (selected != null) {
            // Rotate the placed selection about its own anchor. Empty also when it is a part that
            // has not been placed yet: there is nothing on the board to rotate.
            var p = placement(selected);
            if (p.isPresent()) {
                var existing = p.get();
                // Keeps the placed board and pose and changes only the rotation, so the pose is
                // re-snapped and re-clamped for the turned size.
                return Optional.of(call(selected, existing.board(), existing.x(), existing.y(),
                        PlacementMath.turn(existing.rotationDeg(), stepDeg)));
            }
        }
        return Optional.empty();
    }

    /** Snap the requested pose against the piece's placed siblings, on its target board's extents. */
    private PlaceCall call(String pieceId, int board, double x, double y, int rotation) {
        // Uses the target board's own extents so clamping and wall snap fit boards of differing
        // size.
        double[] board2 = boardSize(board);
        double[] pose = SnapContext.pose(layout, outlines, pieceId, board, x, y, rotation,
                board2[0], board2[1], snap, snapTolerance, layout == null ? 0 : layout.gap());
        return new PlaceCall(pieceId, board, pose[0], pose[1], rotation);
    }

    /** The target board's own extents, falling back to the first known board then the configured size. */
    private double[] boardSize(int board) {
        List<LayoutBoard> boards = layout == null ? List.of() : layout.boards();
        // An unknown board index borrows the first board's size before falling back to the
        // configured size.
        return boards.stream().filter(b -> b.index() == board).findFirst()
                .or(() -> boards.stream().findFirst())
                .map(b -> new double[] { b.width(), b.length() })
                .orElseGet(() -> new double[] { boardWidth, boardLength });
    }

    private int rotationOf(String pieceId) {
        return placement(pieceId).map(LayoutPlacement::rotationDeg).orElse(0);
    }

    private Optional<LayoutPlacement> placement(String pieceId) {
        if (layout == null) return Optional.empty();
        return layout.placements().stream().filter(p -> p.pieceId().equals(pieceId)).findFirst();
    }
}
