package ca.lanrazo.tenon.ui.preview;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.transform.Scale;

/**
 * The sheet canvas's zoom policy: a scroll wheel zooms instantly under the cursor, keeping the
 * point under the cursor fixed across the resize; and until the user first touches the view
 * ({@code adjusted}), a fresh drawing re-fits to the viewport, so a replan never snaps a chosen
 * zoom back.
 */
final class SheetZoom {
    private static final double FIT_MARGIN = 0.95;   // fit leaves a small breathing margin
    private static final double ZOOM_STEP = 1.1;     // multiplicative wheel step
    private static final double MIN_ZOOM = 0.02;     // smallest scale
    private static final double MAX_ZOOM = 40;

    private final ScrollPane scroller;
    private final Scale scale;
    private boolean fitPending;
    private boolean adjusted;       // true once the user zooms/pans — the view is then left alone

    SheetZoom(ScrollPane scroller, Scale scale) {
        this.scroller = scroller;
        this.scale = scale;
    }

    /** Wheel zooms instantly around the cursor point (no animation), clamped. Pins the zoom so a
        replan never snaps it back. */
    void onScroll(ScrollEvent event) {
        // A zero delta, as from a purely horizontal scroll, is left unconsumed so the ScrollPane
        // still handles it.
        if (event.getDeltaY() == 0) {
            return;
        }
        double before = scale.getX();
        double factor = event.getDeltaY() > 0 ? ZOOM_STEP : 1 / ZOOM_STEP;
        // At a limit the target equals before, so the view is neither pinned nor moved, but the
        // event is still consumed.
        double target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, before * factor));
        if (target != before) {
            adjusted = true;
            zoomToCursor(event, before, target);
        }
        event.consume();
    }

    /** The user moved the view (a canvas drag) — pin it; later replans must not re-fit. */
    void markAdjusted() {
        adjusted = true;
    }

    /** A fresh drawing landed: re-fit to the viewport, unless the user already adjusted the view. */
    void requestFit() {
        // Once the user has adjusted the view, a new drawing keeps the current zoom until reset is
        // called.
        if (!adjusted) {
            fitPending = true;
        }
    }

    /** Forget the user's adjustment so the next drawing fits to the view again. */
    void reset() {
        // This only clears the pin; the fit happens when the next requestFit is followed by a
        // layout pass.
        adjusted = false;
    }

    /** Apply a pending fit once the viewport and content have real sizes (runs inside
        layoutChildren). Scale fits the whole strip. While any size is not positive the fit stays
        pending. No-op unless one is pending. */
    void applyPendingFit(double viewportW, double viewportH, double contentW, double contentH) {
        if (!fitPending) {
            return;
        }
        if (viewportW <= 0 || viewportH <= 0 || contentW <= 0 || contentH <= 0) {
            return;   // bounds not ready — keep fitPending armed for the next pass
        }
        // For a 1000 by 800 viewport and 2440 by 1220 mm content: min(0.41, 0.656) times 0.95 is
        // about 0.389.
        double fit = Math.min(viewportW / contentW, viewportH / contentH) * FIT_MARGIN;
        scale.setX(fit);
        scale.setY(fit);
        fitPending = false;
    }

    private void zoomToCursor(ScrollEvent event, double before, double target) {
        Node content = scroller.getContent();
        Point2D cursor = content.sceneToLocal(event.getSceneX(), event.getSceneY());
        Bounds contentBounds = content.getBoundsInLocal();
        Bounds viewport = scroller.getViewportBounds();
        // The scroll values are computed from the pre-zoom bounds and viewport, so they must be
        // taken before the scale changes.
        double ratio = target / before;
        double newH = ZoomAnchor.anchoredScrollValue(
                scroller.getHvalue(), scroller.getHmin(), scroller.getHmax(),
                contentBounds.getMinX(), contentBounds.getWidth(), viewport.getWidth(), cursor.getX(), ratio);
        double newV = ZoomAnchor.anchoredScrollValue(
                scroller.getVvalue(), scroller.getVmin(), scroller.getVmax(),
                contentBounds.getMinY(), contentBounds.getHeight(), viewport.getHeight(), cursor.getY(), ratio);
        scale.setX(target);
        scale.setY(target);
        scroller.layout();   // re-measure the resized content BEFORE setting the scroll values, or the
        scroller.setHvalue(newH);   // Hvalue setters CLAMP to the stale (pre-zoom) range and the anchor drifts.
        scroller.setVvalue(newV);
    }
}
