package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.ManualLayout;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.PlacedPiece;
import ca.lanrazo.generative.ProgressListener;
import ca.lanrazo.generative.param.Params;

import java.util.ArrayList;
import java.util.List;

/**
 * The manual-layout state inside {@link DesignSession}: which {@link LayoutMode} is
 * active, the poses edits operate on, and how packed jobs are built from them
 * (auto packs via the pipeline default; manual binds this exact pose).
 * Not thread-safe on its own — callers hold the owning session's monitor.
 */
final class ManualLayoutState {

    private LayoutMode mode = LayoutMode.AUTO;
    /**
     * Kept empty while in auto mode; toAuto restores that.
     */
    private ManualLayout layout = ManualLayout.empty();

    LayoutMode mode() { return mode; }

    boolean isManual() { return mode == LayoutMode.MANUAL; }

    /** The active pose — always empty unless {@link #isManual}. */
    ManualLayout layout() { return layout; }

    /* -- mode & pose -- */

    void toAuto() {
        this.mode = LayoutMode.AUTO;
        this.layout = ManualLayout.empty();
    }

    void toManual(ManualLayout seed) {
        this.mode = LayoutMode.MANUAL;
        // A null seed becomes the empty layout, so layout is never null.
        this.layout = seed == null ? ManualLayout.empty() : seed;
    }

    /** Adopt a loaded file: a non-empty layout selects manual, an empty one auto. */
    void adopt(ManualLayout loaded) {
        // A null or empty loaded layout selects auto and drops any current manual pose.
        if (loaded == null || loaded.isEmpty()) {
            toAuto();
        } else {
            toManual(loaded);
        }
    }

    /**
     * Changes only the pose, not the mode.
     */
    void replace(ManualLayout next) {
        this.layout = next == null ? ManualLayout.empty() : next;
    }

    void place(PlacedPiece p) {
        // Any existing pose of the same piece is removed first, so each piece has at most one pose
        // and re-placing moves it to the end.
        List<PlacedPiece> next = without(p.pieceId());
        next.add(p);
        this.layout = new ManualLayout(next);
    }

    void unplace(String pieceId) {
        // Unplacing an id that has no pose leaves the pieces as they were.
        this.layout = new ManualLayout(without(pieceId));
    }

    private List<PlacedPiece> without(String pieceId) {
        List<PlacedPiece> next = new ArrayList<>(this.layout.pieces().size());
        for (PlacedPiece q : this.layout.pieces()) {
            if (!q.pieceId().equals(pieceId)) {
                next.add(q);
            }
        }
        return next;
    }

    /* -- packing bundles -- */

    /**
     * Build the active layout's packed job (auto: pipeline default; manual: bind the
     * current pose).
     */
    PackedJob buildJob(Params stock, List<LineItem> items, ProgressListener listener) {
        // Manual ignores the progress listener; only the auto pack reports progress.
        return isManual()
                ? PackedJob.ofManual(stock, items, "", layout)
                : PackedJob.of(stock, items, "", listener);
    }

    /**
     * Exports-only gate: manual with unplaced or invalidly posed pieces refuses.
     *
     * @throws LayoutIncompleteException incomplete or invalid under manual
     */
    void requireReady(PackedJob packed) {
        // Auto mode always passes; only manual mode can throw.
        if (!LayoutBundle.ready(mode, packed)) {
            throw new LayoutIncompleteException("the manual layout is incomplete — "
                    + "place or fix every piece, or return to auto mode");
        }
    }
}
