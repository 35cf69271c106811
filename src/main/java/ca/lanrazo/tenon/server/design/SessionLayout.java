package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.ManualLayout;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.PlacedPiece;
import ca.lanrazo.generative.ProgressListener;
import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.PieceOutline;

import java.util.NoSuchElementException;

/**
 * The manual-layout face of one {@link DesignSession}. Every operation runs inside the
 * session's lock and mutates the session through its own methods — the read view,
 * outline payloads and the saved layout handed out here are plain values.
 */
public final class SessionLayout {

    private final DesignSession session;

    public SessionLayout(DesignSession session) {
        this.session = session;
    }

    /** The display layout view: auto summary or the authoritative manual plan. */
    public LayoutView view() {
        synchronized (session) {
            return LayoutBundle.view(session.manual.mode(), session.packedJob(),
                    boardWidth(), boardLength(), gap());
        }
    }

    /** The normalized SVG outline of {@code pieceId}.
     *  @throws NoSuchElementException unknown piece */
    public PieceOutline outline(String pieceId) {
        synchronized (session) {
            for (ScopedPart part : session.packedJob().parts()) {
                if (part.pieceId().equals(pieceId)) {
                    return PieceOutlines.render(part);
                }
            }
            throw new NoSuchElementException("unknown piece: " + pieceId);
        }
    }

    /** The active manual pose (empty in auto mode). */
    public ManualLayout saved() {
        synchronized (session) {
            return session.manual.layout();
        }
    }

    /**
     * Switch mode. Auto → manual seeds the manual layout FROM the auto-pack; manual →
     * auto discards the manual layout.
     *
     * @throws IllegalArgumentException unknown mode token
     */
    public void setMode(String rawMode) {
        // Parsing happens before taking the lock, so a bad token throws without touching the
        // session.
        LayoutMode target = LayoutMode.parse(rawMode);
        synchronized (session) {
            // Switching to the mode already active changes nothing and skips the rebuild, so an
            // existing manual pose is kept.
            if (target == session.manual.mode()) {
                return;
            }
            if (target == LayoutMode.MANUAL) {
                // The seed comes from the current packed job, which is the auto pack while the
                // session is still in auto mode.
                session.manual.toManual(LayoutBundle.seedFrom(session.packedJob()));
            } else {
                session.manual.toAuto();
            }
            session.rebuild();
        }
    }

    /**
     * Place or re-place one piece. The bounds check is the engine's job, not this
     * method's.
     */
    public void place(PlacedPiece placed) {
        synchronized (session) {
            requireManual();
            // Only the piece id is checked against the packed job; position and board are left to
            // the engine.
            requirePiece(placed.pieceId());
            session.manual.place(placed);
            session.rebuild();
        }
    }

    /** Return one piece to the unplaced set. */
    public void unplace(String pieceId) {
        synchronized (session) {
            requireManual();
            // No piece check here, so an unknown id has no effect apart from the rebuild.
            session.manual.unplace(pieceId);
            session.rebuild();
        }
    }

    /**
     * Complete the layout with the auto transforms of every still-unplaced piece,
     * keeping everything already placed untouched. An empty manual layout degenerates
     * to the auto seed.
     */
    public void autoFill() {
        synchronized (session) {
            requireManual();
            // A fresh auto pack is run even in manual mode, because the current packed job is
            // bound to the manual pose.
            PackedJob auto = PackedJob.of(Params.of(session.stock()), session.lineItems(),
                    "", ProgressListener.NONE);
            session.manual.replace(LayoutBundle.autoFill(auto, session.manual.layout()));
            session.rebuild();
        }
    }

    /** Adopt a loaded manual layout document. */
    public void adopt(ManualLayout doc) {
        synchronized (session) {
            session.manual.adopt(doc);
            // Adopt calls recompute, where the other edits call rebuild; adopt also works in
            // either mode.
            session.recompute();
        }
    }

    /* -- guards & board geometry -- */

    /** Spatial edits belong to manual mode: the caller must switch to manual first. */
    private void requireManual() {
        if (!session.manual.isManual()) {
            throw new IllegalStateException(
                    "the design is in auto mode; switch to manual layout first");
        }
    }

    /** A pose for a piece the packed job does not contain is rejected. */
    private void requirePiece(String pieceId) {
        for (ScopedPart part : session.packedJob().parts()) {
            if (part.pieceId().equals(pieceId)) {
                return;
            }
        }
        throw new IllegalArgumentException("unknown piece: " + pieceId);
    }

    private double boardWidth() { return number("SHEET_W"); }

    private double boardLength() { return number("SHEET_L"); }

    private double gap() { return Stock.gap(Params.of(session.stock())); }

    private double number(String key) {
        // A missing or non-numeric value gives 0.0.
        return session.stock().get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }
}
