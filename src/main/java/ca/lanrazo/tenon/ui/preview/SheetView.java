package ca.lanrazo.tenon.ui.preview;

import ca.lanrazo.tenon.api.PieceOutline;
import ca.lanrazo.tenon.api.TabPoint;
import ca.lanrazo.tenon.ui.cam.MachinePlan;
import ca.lanrazo.tenon.ui.layout.PieceHandle;
import ca.lanrazo.tenon.ui.layout.PiecePose;
import ca.lanrazo.tenon.ui.layout.SheetPlacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Scale;

/**
 * The pannable, zoomable 2D sheet canvas. Each board of the parsed {@link SheetGeometry} lives in
 * its own panel rectangle, and a scroll-wheel zoom / drag-pan {@link ScrollPane} lets it be grown
 * and navigated. All panels sit under one shared zoom transform, so zooming scales them together.
 */
public final class SheetView extends Pane {
    private static final double STROKE_MM = 0.5;
    private static final double GAP_MM = 5;
    private static final int ROW_STRIDE = 100_000;
    private static final Color PANEL_STROKE = Color.web("#9e9e9e");
    private static final Color PANEL_FILL = Color.web("#f7f5f0");
    // Opt-in tab markers drawn over the contours.
    private static final double TAB_MARKER_MM = 1.8;
    private static final Color TAB_MARKER_FILL = Color.web("#ff8f00");
    private static final Color TAB_MARKER_STROKE = Color.web("#5d3a00");
    // Interactive manual-layout overlay: each piece's silhouette is drawn at its pose and lifted with
    // a drag. Blue = valid; red = invalid; amber = selected.
    private static final Color PIECE_VALID = Color.web("#1e88e5");
    private static final Color PIECE_INVALID = Color.web("#d32f2f");
    private static final Color PIECE_SELECTED = Color.web("#ff8f00");
    private static final double PIECE_STROKE_MM = 0.6;
    private static final double PIECE_SELECTED_STROKE_MM = 1.6;
    /** Drag slop — below this the gesture is a click (select), at/above it a move. mm. */
    private static final double DRAG_SLOP_MM = 0.5;
    /** Corner-dot size, used when a handle carries no outline. mm. */
    private static final double HANDLE_MM = 2.5;
    private static final Color HANDLE_STROKE = Color.web("#212121");

    private final ScrollPane scroller = new ScrollPane();
    private final Group canvas = new Group();
    private final Scale zoom = new Scale(1, 1);
    private final SheetZoom sheetZoom = new SheetZoom(scroller, zoom);
    private final List<Group> panels = new ArrayList<>();    // strip-packed board panels
    private final List<double[]> panelOrigins = new ArrayList<>(); // each panel's real sheet origin (minX,minY)
    private final List<double[]> panelFrames = new ArrayList<>(); // strip frame: {stripX, stripY, sheetOriginX, sheetOriginY}
    private SheetPointListener onPoint;
    private final Group manualLayer = new Group();           // manual pieces above all contours
    private ManualHandler manualHandler;                     // non-null while in manual mode
    private boolean dragging;                                // a piece is mid-drag — hold the overlay
    private double panelWidth;
    private double panelLength;
    private double boardGap;          // mm between adjacent real sheets on the grid (bounded)
    private double layoutWidthMm;   // total packed width  — to fit-to-view
    private double layoutHeightMm;  // total packed height

    /** Called with the clicked point on the nominal sheet, in sheet-relative mm. */
    @FunctionalInterface
    public interface SheetPointListener {
        void onSheetPoint(double x, double y);
    }

    /** Receives manual-layout gestures: a click on a free board area or a drag-drop of a piece. */
    public interface ManualHandler {
        /** Place the armed part at board-local (x,y) on the target board. */
        void placeArmed(int targetBoard, double localX, double localY);
        /** A click on a piece: select it. */
        void select(String pieceId);
        /** A drag-drop of a piece to a new board position. */
        void moved(String pieceId, int targetBoard, double localX, double localY);
    }

    /**
     * Every panel is added under canvas, which carries the one shared Scale, so zooming scales all
     * boards together and canvas-local coordinates stay in sheet millimetres.
     */
    public SheetView() {
        canvas.getTransforms().add(zoom);
        // The canvas is wrapped in an extra Group so the ScrollPane measures the zoomed bounds and
        // the scroll range grows with the zoom.
        scroller.setContent(new Group(canvas));
        scroller.setPannable(true);
        scroller.setStyle("-fx-background: #fdfdfd; -fx-background-color: #fdfdfd;");

        // Wheel zooms around the cursor.
        scroller.addEventFilter(ScrollEvent.SCROLL, sheetZoom::onScroll);
        // Any canvas-drag pins the zoom so reloads can't snap it back.
        scroller.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, this::onDrag);
        canvas.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, this::onClick);

        getChildren().add(scroller);
        setStyle("-fx-background-color: #fdfdfd;");
    }

    /** Forget the user's zoom/pan so the next rendered plan fits the view again. */
    public void resetView() {
        sheetZoom.reset();
    }

    private void onDrag(javafx.scene.input.MouseEvent event) {
        // Manual-layout drags (manualLayer) reposition pieces — they must NOT pin the auto-fit, or the
        // canvas can't re-fit while arranging pieces.
        if (!manualLayer.getChildren().contains(event.getTarget())) {
            sheetZoom.markAdjusted();
        }
    }

    /** Register the sheet-coordinate point listener. */
    public void setOnSheetPoint(SheetPointListener listener) {
        this.onPoint = listener;
    }

    // A background click: in manual mode it places the armed part on the clicked board, otherwise it
    // reports the sheet point to the listener.
    private void onClick(javafx.scene.input.MouseEvent event) {
        // Scene coordinates are mapped through the zoom transform, so local is canvas millimetres
        // at any zoom level.
        var local = canvas.sceneToLocal(event.getSceneX(), event.getSceneY());
        // In manual mode a click never reaches the sheet-point listener, even when it lands in a
        // gutter.
        if (manualHandler != null) {                     // manual mode: click a free board spot
            int b = boardAt(local.getX(), local.getY());
            if (b >= 0) {
                double[] p = boardLocal(b, local.getX(), local.getY());
                manualHandler.placeArmed(b, p[0], p[1]);
            }
            return;
        }
        if (onPoint == null) return;
        sheetPointAt(local.getX(), local.getY()).ifPresent(pt -> onPoint.onSheetPoint(pt[0], pt[1]));
    }

    /** A piece's selectable shape: its real silhouette at its pose, lifted with a drag. Handles
        without an outline fall back to the corner dot. */
    private javafx.scene.Node handleNode(PieceHandle h) {
        PieceOutline o = h.outline();
        if (o == null) return grabbable(cornerDot(h), h);
        SVGPath shape = new SVGPath();
        shape.setContent(o.path());
        // The pose affine maps the outline's own coordinates into canvas space from the board's
        // strip offset, the panel length, the piece position, its size and its rotation.
        double[] m = PiecePose.canvasAffine(frame(h.board(), 0), frame(h.board(), 1), panelLength,
                h.x(), h.y(), o.width(), o.height(), h.rotationDeg());
        shape.getTransforms().setAll(new Affine(m[0], m[1], m[2], m[3], m[4], m[5]));
        Color base = h.selected() ? PIECE_SELECTED : (h.valid() ? PIECE_VALID : PIECE_INVALID);
        // Fill density is feedback: valid pieces read light, invalid ones heavier.
        shape.setFill(Color.color(base.getRed(), base.getGreen(), base.getBlue(), fillAlpha(h)));
        shape.setStroke(base);
        shape.setStrokeWidth(h.selected() ? PIECE_SELECTED_STROKE_MM : PIECE_STROKE_MM);
        return grabbable(shape, h);
    }

    /** Fill opacity by state: selected, otherwise valid (light) or invalid (heavy). */
    private static double fillAlpha(PieceHandle h) {
        if (h.selected()) return 0.22;
        return h.valid() ? 0.07 : 0.2;
    }

    private Circle cornerDot(PieceHandle h) {
        double[] c = SheetPlacement.toCanvas(frame(h.board(), 0), frame(h.board(), 1), panelLength, h.x(), h.y());
        Circle dot = new Circle(c[0], c[1], HANDLE_MM);
        dot.setFill(h.valid() ? PIECE_VALID : PIECE_INVALID);
        dot.setStroke(h.selected() ? PIECE_SELECTED : HANDLE_STROKE);
        dot.setStrokeWidth(0.5);
        return dot;
    }

    /** Make a piece node draggable (translate-based; commits a move to the owner on release). */
    private javafx.scene.Node grabbable(javafx.scene.Node node, PieceHandle h) {
        // The grab point lives in an array so the press, drag and release lambdas share one
        // mutable value per node.
        double[] grab = new double[2];           // canvas point where the drag began
        node.setOnMousePressed(e -> {
            var p = canvas.sceneToLocal(e.getSceneX(), e.getSceneY());
            grab[0] = p.getX();
            grab[1] = p.getY();
            // While dragging is set, showManualHandles skips rebuilding, so a reload mid-drag
            // cannot replace the node under the pointer.
            dragging = true;                     // hold the overlay across reloads
            e.consume();
        });
        node.setOnMouseDragged(e -> {
            var p = canvas.sceneToLocal(e.getSceneX(), e.getSceneY());
            node.setTranslateX(p.getX() - grab[0]);
            node.setTranslateY(p.getY() - grab[1]);
            e.consume();
        });
        node.setOnMouseReleased(e -> drop(node, h, grab, e));
        // Consuming the click keeps a piece click from also firing onClick, which would place the
        // armed part under the piece.
        node.setOnMouseClicked(javafx.event.Event::consume); // never reach the empty-canvas handler
        return node;
    }

    private void drop(javafx.scene.Node node, PieceHandle h, double[] grab, javafx.scene.input.MouseEvent e) {
        // Cleared before any early return so a drop in a gutter or a plain click still releases
        // the overlay for the next reload.
        dragging = false;
        e.consume();
        var p = canvas.sceneToLocal(e.getSceneX(), e.getSceneY());
        double dx = p.getX() - grab[0], dy = p.getY() - grab[1];
        // Below the drag slop the gesture is a click: select the piece.
        if (Math.abs(dx) < DRAG_SLOP_MM && Math.abs(dy) < DRAG_SLOP_MM) {
            manualHandler.select(h.pieceId());
            return;
        }
        int b = boardAt(p.getX(), p.getY());
        // The translate is undone only here; after a valid move the node keeps its offset until
        // the owner redraws the handles.
        if (b < 0) {                             // dropped in a gutter — snap back
            node.setTranslateX(0);
            node.setTranslateY(0);
            return;
        }
        // Shift the piece's canvas corner by the drag, then map it into the target board's local frame.
        double[] c = SheetPlacement.toCanvas(frame(h.board(), 0), frame(h.board(), 1), panelLength, h.x(), h.y());
        double[] loc = boardLocal(b, c[0] + dx, c[1] + dy);
        manualHandler.moved(h.pieceId(), b, loc[0], loc[1]);
    }

    /** Which board frame contains a given canvas point (−1 in a gutter). */
    private int boardAt(double px, double py) {
        return SheetPlacement.boardAt(panelFrames, panelWidth, panelLength, px, py);
    }

    /** Canvas → board-local point for `targetBoard` — the SheetPlacement inverse. */
    private double[] boardLocal(int targetBoard, double px, double py) {
        return SheetPlacement.toBoardLocal(frame(targetBoard, 0), frame(targetBoard, 1), panelLength, px, py);
    }

    private double frame(int board, int component) {
        // The board index must be within panelFrames, which is rebuilt by each show call.
        return panelFrames.get(board)[component];
    }

    /** Map a canvas point to sheet-relative mm, or empty for a gutter or off the sheet. */
    private Optional<double[]> sheetPointAt(double canvasX, double canvasY) {
        for (double[] f : panelFrames) {          // {stripTranslateX, stripTranslateY, sheetOriginX, sheetOriginY}
            // The first panel frame containing the point wins; edges are inclusive, so a point on
            // a shared edge goes to the earlier panel.
            double lx = canvasX - f[0], ly = canvasY - f[1];   // panel-local coords
            if (lx >= 0 && lx <= panelWidth && ly >= 0 && ly <= panelLength) {
                // Adding the sheet origin turns panel-local mm back into real sheet coordinates,
                // the inverse of the contour shift in buildPanels.
                return Optional.of(new double[]{lx + f[2], ly + f[3]});   // + origin = real sheet coords
            }
        }
        return Optional.empty();
    }

    /**
     * Render the sheet board by board. With the board size known, each board is its own panel,
     * laid out in a strip separated by {@link #GAP_MM}. With no board size it stays one panel
     * sized to the sheet.
     */
    public void show(SheetGeometry sheet, MachinePlan machines, double boardWidth, double boardLength,
            List<TabPoint> tabs) {
        // Clearing the canvas and every per-panel list together keeps panels, panelOrigins and
        // panelFrames index-aligned.
        canvas.getChildren().clear();
        panels.clear();
        panelOrigins.clear();
        panelFrames.clear();
        // A null sheet leaves an empty canvas, zero panels and no manual layer.
        if (sheet == null) return;
        // Both dimensions must be positive; a zero or negative width or length falls back to one
        // sheet-sized panel.
        boolean bounded = boardWidth > 0 && boardLength > 0;
        panelWidth = bounded ? boardWidth : sheet.width();   // single panel: sheet size so the fit has a non-zero extent
        panelLength = bounded ? boardLength : sheet.height();
        // The gap between real boards on the source sheet is used only for locating cells; the
        // on-screen strip uses the fixed GAP_MM instead.
        boardGap = bounded ? PanelLayout.gap(sheet.width(), sheet.height(), panelWidth, panelLength) : 0;
        // buildPanels must run before layoutStrip, which reads panels and panelOrigins by index.
        buildPanels(sheet, bounded, machines, tabs);
        layoutStrip();

        // The manual overlay sits above every contour; clearing the canvas dropped it, so add it back.
        manualLayer.getChildren().clear();
        canvas.getChildren().add(manualLayer);
        // This only arms a fit, and only if the user has not zoomed or panned; the scale changes
        // in layoutChildren.
        sheetZoom.requestFit();
        requestLayout();   // layoutChildren fits once the viewport has a real size
    }

    /** Enter the interactive manual-layout mode with the given handler. */
    public void setManual(ManualHandler handler) {
        this.manualHandler = handler;
    }

    /** Exit manual mode — handles off; the canvas is a pure read view again. */
    public void clearManual() {
        manualHandler = null;
        manualLayer.getChildren().clear();
    }

    /** Render each piece as its real silhouette at its pose. Skipped mid-drag (the dragged node
        keeps its place); cleared when not in manual mode. */
    public void showManualHandles(List<PieceHandle> handles) {
        // When not in manual mode, leftover handles are cleared; mid-drag the current nodes are
        // kept unchanged.
        if (manualHandler == null || dragging) {
            if (manualHandler == null) manualLayer.getChildren().clear();
            return;
        }
        manualLayer.getChildren().clear();
        for (PieceHandle h : handles) manualLayer.getChildren().add(handleNode(h));
    }

    /** Number of board panels currently rendered. */
    public int panelCount() {
        return panels.size();
    }

    /** Group every contour and tab by its board cell and put each board, its contours and its tab
        markers in its own panel. Without a board size everything lands in a single panel. */
    private void buildPanels(SheetGeometry sheet, boolean bounded, MachinePlan machines, List<TabPoint> tabs) {
        Map<Long, List<TabPoint>> tabsByBoard = groupTabsByBoard(tabs, sheet, bounded);
        for (Map.Entry<Long, List<SheetPath>> cell
                : groupByBoard(sheet, bounded).entrySet()) {
            long key = cell.getKey();
            // The key packs row times ROW_STRIDE plus column, so the column must stay below
            // 100000; for example key 200003 is row 2, column 3.
            int col = (int) (key % ROW_STRIDE);   // grid column
            int row = (int) (key / ROW_STRIDE);
            // The real sheet origin of this cell.
            double originX = sheet.minX() + col * (panelWidth + boardGap);
            double originY = sheet.minY() + row * (panelLength + boardGap);
            panelOrigins.add(new double[]{originX, originY});

            // Shift the cell's contours so the board's origin sits at the panel's top-left.
            Group contours = new Group();
            // Contours keep absolute sheet coordinates; this negative translate moves the cell
            // origin to the panel's top-left.
            contours.setTranslateX(-originX);
            contours.setTranslateY(-originY);
            for (SheetPath path : cell.getValue()) {
                contours.getChildren().add(node(path, machines));
            }
            // Tab markers: a small dot at each tab centre, in the same board-local frame.
            for (TabPoint tab : tabsByBoard.getOrDefault(key, List.of())) {
                contours.getChildren().add(tabMarker(tab));
            }
            // The outline comes first so it draws beneath the contours.
            panels.add(new Group(outline(), contours));
        }
    }

    /** Pack the boards into one strip (a row, or a column when {@link PanelLayout} says so) with
        {@link #GAP_MM} spacing, recording each panel's strip frame and sheet origin in
        {@link #panelFrames}, and the strip's total size for the fit. */
    private void layoutStrip() {
        boolean column = PanelLayout.stacksVertically(panelWidth, panelLength);
        for (int i = 0; i < panels.size(); i++) {
            Group panel = panels.get(i);
            // Panel i sits at i times (size plus 5 mm); with 1220 mm panels the third panel starts
            // at 2450 mm.
            double stripX = column ? 0 : i * (panelWidth + GAP_MM);
            double stripY = column ? i * (panelLength + GAP_MM) : 0;
            panel.setTranslateX(stripX);
            panel.setTranslateY(stripY);
            double[] o = panelOrigins.get(i);
            panelFrames.add(new double[]{stripX, stripY, o[0], o[1]});
            canvas.getChildren().add(panel);
        }
        int n = panels.size();
        // With zero panels these totals come out negative, so applyPendingFit keeps the fit
        // pending.
        layoutWidthMm = column ? panelWidth : n * panelWidth + (n - 1) * GAP_MM;
        layoutHeightMm = column ? n * panelLength + (n - 1) * GAP_MM : panelLength;
    }

    private Map<Long, List<SheetPath>> groupByBoard(SheetGeometry sheet, boolean bounded) {
        int cols = bounded ? PanelLayout.boards(sheet.width(), panelWidth) : 1;
        int rows = bounded ? PanelLayout.boards(sheet.height(), panelLength) : 1;
        Map<Long, List<SheetPath>> byCell = new LinkedHashMap<>();
        for (SheetPath path : sheet.paths()) {
            // A path is assigned to a board by its start point alone, so a contour crossing a
            // board edge stays whole on one panel.
            double[] s = PanelLayout.start(path.d());
            long key = boardKey(s[0], s[1], sheet, bounded, cols, rows);
            byCell.computeIfAbsent(key, k -> new ArrayList<>()).add(path);
        }
        // Sort by cell key for a deterministic panel order.
        List<Long> keys = new ArrayList<>(byCell.keySet());
        // Keys sort by row from the sheet's bottom, then column, so panel i is the layout's board i
        // (boards count row-major from the bottom left; key rows count down from the top).
        keys.sort(Comparator.comparingLong((Long k) -> -(k / ROW_STRIDE)).thenComparingLong(k -> k % ROW_STRIDE));
        Map<Long, List<SheetPath>> ordered = new LinkedHashMap<>();
        for (Long key : keys) {
            ordered.put(key, byCell.get(key));
        }
        return ordered;
    }

    /** Bucket each tab by its board, using the same point→board cell as {@link #groupByBoard}. */
    private Map<Long, List<TabPoint>> groupTabsByBoard(List<TabPoint> tabs, SheetGeometry sheet, boolean bounded) {
        int cols = bounded ? PanelLayout.boards(sheet.width(), panelWidth) : 1;
        int rows = bounded ? PanelLayout.boards(sheet.height(), panelLength) : 1;
        Map<Long, List<TabPoint>> byCell = new LinkedHashMap<>();
        for (TabPoint tab : tabs) {
            long key = boardKey(tab.x(), tab.y(), sheet, bounded, cols, rows);
            byCell.computeIfAbsent(key, k -> new ArrayList<>()).add(tab);
        }
        // Tabs are not sorted; buildPanels looks them up by key, so their order does not matter.
        return byCell;
    }

    private long boardKey(double x, double y, SheetGeometry sheet, boolean bounded, int cols, int rows) {
        if (!bounded) {
            // Unbounded mode uses the single key 0, matching the one panel built for it.
            return 0;
        }
        int[] cr = PanelLayout.cell(x, y, sheet.minX(), sheet.minY(), panelWidth, panelLength, boardGap, cols, rows);
        // The long cast comes before the multiply so a large row cannot overflow int.
        return cr[0] * (long) ROW_STRIDE + cr[1];
    }

    private Circle tabMarker(TabPoint tab) {
        // The marker is placed in sheet coordinates; the enclosing contour group's translate moves
        // it into the panel.
        Circle marker = new Circle(tab.x(), tab.y(), TAB_MARKER_MM);
        marker.setFill(TAB_MARKER_FILL);
        marker.setStroke(TAB_MARKER_STROKE);
        marker.setStrokeWidth(STROKE_MM);
        return marker;
    }

    // The filled board rectangle behind each panel's contours.
    private Rectangle outline() {
        Rectangle sheet = new Rectangle(0, 0, panelWidth, panelLength);
        sheet.setFill(PANEL_FILL);
        sheet.setStroke(PANEL_STROKE);
        sheet.setStrokeWidth(STROKE_MM);
        return sheet;
    }

    private SVGPath node(SheetPath path, MachinePlan machines) {
        ContourStyle style = ContourStyle.from(path, machines);
        SVGPath node = new SVGPath();
        node.setContent(path.d());
        node.setFillRule(style.fillRule());
        node.setFill(style.fill());
        node.setStroke(style.stroke());
        node.setStrokeWidth(style.strokeWidth(STROKE_MM));
        return node;
    }

    @Override
    protected void layoutChildren() {
        // The scroller is sized first so the fit sees the real viewport; until that is positive
        // the fit stays pending.
        scroller.resizeRelocate(0, 0, getWidth(), getHeight());
        sheetZoom.applyPendingFit(getWidth(), getHeight(), layoutWidthMm, layoutHeightMm);
    }
}
