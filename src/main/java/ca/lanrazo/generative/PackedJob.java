package ca.lanrazo.generative;

import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.generative.nest.Offcut;
import ca.lanrazo.generative.nest.ShapeNester;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.tab.HoldingTabs;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A design <em>packed</em> onto real sheets of stock: the scoped parts, their
 * multi-board imposition and each board's datum band.
 *
 * <p>Line items are materialised with {@link Layout#buildParams} against the
 * stock parameters ({@link #of(Params, List, String)}), laid out by hand
 * ({@link #ofManual}), or taken from an assembly the caller already holds
 * ({@link #ofAssembly}).
 */
public final class PackedJob {

    private final List<ScopedPart> parts;
    private final Nesting.MultiPack multi;
    private final double boardWidth;
    private final double boardLength;
    private final double gap;
    private final String orderNumber;
    private final List<PanelBand.BoardFurniture> furniture;
    private final boolean edgeStock;
    private final ManualLayout layout;

    private PackedJob(List<ScopedPart> parts, Nesting.MultiPack multi,
            double boardWidth, double boardLength, double gap, String orderNumber,
            List<PanelBand.BoardFurniture> furniture, boolean edgeStock,
            ManualLayout layout) {
        // The parts list is copied so later changes to the caller's list cannot shift the indices
        // placements refer to.
        this.parts = List.copyOf(parts);
        this.multi = multi;
        this.boardWidth = boardWidth;
        this.boardLength = boardLength;
        this.gap = gap;
        this.orderNumber = orderNumber;
        // One furniture entry per panel; furniture(p) indexes this list by panel, so its size must
        // match multi.panels().
        this.furniture = List.copyOf(furniture);
        this.edgeStock = edgeStock;
        // Null for a solved layout; layout() and manualPlan() turn that into an empty Optional.
        this.layout = layout;
    }

    /**
     * Build a scoped part list and impose it onto stock sheets, resolving every
     * line item's parameters from {@code stock}.
     *
     * <p>Sheet geometry, gap and order reference are read from the stock, with
     * a non-empty {@code orderNumber} overriding {@code ORDER_NO}.
     *
     * <p>Each line item's parameter set is resolved through
     * {@link Layout#buildParams}, materialised with its placed decals, expanded
     * to its quantity, and the resulting parts are imposed.
     *
     * @param stock the stock params
     * @param items  the job's line items
     * @param orderNumber     the order reference, empty for none
     * @return the packed job
     */
    public static PackedJob of(Params stock, List<LineItem> items, String orderNumber) {
        return of(stock, items, orderNumber, ProgressListener.NONE);
    }

    /**
     * As {@link #of(Params, List, String)}, reporting progress to {@code progress}.
     *
     * @param progress receives {@link ProgressListener#ASSEMBLE} {@code i}-of-
     *     {@code n} as each line item materialises, and
     *     {@link ProgressListener#NEST} once when the pieces are imposed;
     *     {@link ProgressListener#NONE} to omit
     * @return the packed job
     */
    public static PackedJob of(Params stock, List<LineItem> items, String orderNumber,
            ProgressListener progress) {
        // Reading the sheet first means an empty orderNumber falls back to the stock's ORDER_NO
        // before anything is typeset.
        Sheet sheet = Sheet.of(stock, orderNumber);
        // The tool diameter is the margin the nest keeps from the board edge.
        double boardMargin = stock.getDouble("TOOL", 3.175);

        // Progress reports ASSEMBLE once per line item here, then NEST once after imposition.
        List<ScopedPart> parts = Pieces.fromItems(stock, items, progress);
        return nest(parts, sheet.width(), sheet.length(), sheet.gap(),
            sheet.order(), boardMargin, sheet.furniture(), sheet.edgeStock(), sheet.nestWindows(), progress);
    }

    /**
     * The sheet description the pack reads from the stock params.
     *
     * @param width        stock sheet width`(mm)`
     * @param length        stock sheet length`(mm)`
     * @param gap      kerf separation`(mm)`
     * @param order        the order reference typeset on each board
     * @param furniture    whether per-board datum furniture is rendered
     *     ({@code SHEET_FURNITURE})
     * @param edgeStock    whether strips may be cut along the board's edge
     *     ({@code SHEET_EDGE_STOCK})
     * @param nestWindows  whether part openings are handed to the nester
     *     ({@code SHEET_NEST})
     */
    private record Sheet(double width, double length, double gap, String order,
            boolean furniture, boolean edgeStock, boolean nestWindows) {

        static Sheet of(Params stock, String orderNumber) {
            double width  = stock.getDouble("SHEET_W", 800.0);
            double length  = stock.getDouble("SHEET_L", 1200.0);
            double gap    = Stock.gap(stock);
            // A non-empty order number given by the caller wins over the stock value.
            String order  = orderNumber.isEmpty()
                    ? stock.getText("ORDER_NO", "") : orderNumber;
            // Anything but an explicit "no" typesets.
            boolean furniture = !"no".equals(stock.getString("SHEET_FURNITURE", "yes"));
            // Strip cutting is opt-in.
            boolean edgeStock = "yes".equals(stock.getString("SHEET_EDGE_STOCK", "no"));
            // Nesting into windows is opt-in.
            boolean nestWindows = "yes".equals(stock.getString("SHEET_NEST", "no"));
            return new Sheet(width, length, gap, order, furniture, edgeStock, nestWindows);
        }
    }

    /**
     * Build and impose the given line items against {@code stock}, with no
     * order number passed in.
     *
     * @param stock the stock params
     * @param items  the job's line items
     * @return the packed job
     */
    public static PackedJob of(Params stock, List<LineItem> items) {
        return of(stock, items, "");
    }

    /**
     * Pack a job that has been laid out by hand rather than by the solver.
     *
     * <p>The items are materialised exactly as {@link #of(Params, List, String,
     * ProgressListener)} does (same parameter resolution, same decals); the
     * operator's arrangement then takes the place of the nest.
     *
     * @param stock       the stock params
     * @param items       the job's line items
     * @param orderNumber the order reference, empty for none
     * @param layout      the operator's arrangement, in mm
     * @return the packed job
     */
    public static PackedJob ofManual(Params stock, List<LineItem> items, String orderNumber,
            ManualLayout layout) {
        Sheet sheet = Sheet.of(stock, orderNumber);
        List<ScopedPart> parts = Pieces.fromItems(stock, items, ProgressListener.NONE);
        // The operator's arrangement replaces the nester, so no band reservations are passed and
        // parts are placed where the layout puts them.
        Nesting.MultiPack multi = ManualNest.pack(layout, parts,
                sheet.width(), sheet.length());
        // Furniture is still built per panel from the manual pack's panel count, so the band is
        // drawn even though nothing kept it clear.
        java.util.List<PanelBand.BoardFurniture> furniture = buildFurniture(
            multi.panels().size(), sheet.furniture(), parts.size(), sheet.order());
        return new PackedJob(parts, multi, sheet.width(), sheet.length(), sheet.gap(),
            sheet.order(), furniture, sheet.edgeStock(), layout);
    }

    /**
     * Build a scoped part list and impose it onto stock sheets, taking the parts
     * from an {@link Assembly} that has already been materialised.
     *
     * <p>The lower-level sibling of {@link #of(Params,List,String)}, for callers
     * that hold an assembly rather than line items.
     *
     * @param assembly   the joint assembly
     * @param boardWidth  stock sheet width`(mm)`
     * @param boardLength  stock sheet length`(mm)`
     * @param gap  kerf separation`(mm)`
     * @param orderNumber order reference typeset on each board ({@code ""} when there
     *            is none)
     * @return the packed job
     */
    public static PackedJob ofAssembly(Assembly assembly, double boardWidth,
            double boardLength, double gap, String orderNumber) {
        // The gap doubles as the board margin on this path, with furniture on and strip cutting
        // and window nesting off.
        return nest(Pieces.fromAssembly(assembly), boardWidth, boardLength, gap, orderNumber);
    }

    /**
     * Impose an already-built scoped part list onto stock sheets, using the gap
     * as the boundary margin. The layer below
     * {@link #ofAssembly(Assembly, double, double, double, String)}, for callers
     * that build {@link ScopedPart}s directly.
     *
     * @param parts       the scoped parts to pack
     * @param boardWidth   stock sheet width`(mm)`
     * @param boardLength   stock sheet length`(mm)`
     * @param gap   kerf separation`(mm)`
     * @param orderNumber order reference typeset on each board ({@code ""} when there
     *            is none)
     * @return the packed job
     */
    public static PackedJob nest(List<ScopedPart> parts, double boardWidth,
            double boardLength, double gap, String orderNumber) {
        // Boundary margin is the gap here, unlike of(), which uses the TOOL diameter; furniture is
        // always on and progress is discarded.
        return nest(parts, boardWidth, boardLength, gap, orderNumber, gap, true, false, false,
            ProgressListener.NONE);
    }

    /**
     * Impose and build, then report the {@link ProgressListener#NEST} stage to
     * {@code progress}.
     */
    private static PackedJob nest(List<ScopedPart> parts, double boardWidth,
            double boardLength, double gap, String orderNumber, double boardMargin,
            boolean withFurniture, boolean edgeStock, boolean nestWindows,
            ProgressListener progress) {
        PackedJob job = build(parts, boardWidth, boardLength, gap, orderNumber,
            boardMargin, withFurniture, edgeStock, nestWindows);
        // NEST is reported as a single step of one, only after the whole imposition has finished.
        progress.onStage(ProgressListener.NEST, 1, 1);
        return job;
    }

    private static PackedJob build(List<ScopedPart> parts, double boardWidth,
            double boardLength, double gap, String orderNumber, double boardMargin,
            boolean withFurniture, boolean edgeStock, boolean nestWindows) {
        // With furniture, the datum band is reserved on every panel; the marking
        // block is reserved only when anything will be typeset there: several
        // pieces, or an order reference.
        boolean mayMark = withFurniture && (parts.size() > 1 || !orderNumber.isEmpty());
        // Without furniture nothing is reserved, so parts may be nested into the corner the band
        // would occupy.
        var reserved = withFurniture
            ? PanelBand.reservations(mayMark, parts.size(), orderNumber)
            : java.util.List.<double[]>of();
        // Shape indices follow the parts list, so each placement's index maps back into parts.
        Nesting.MultiPack multi = ShapeNester.packPanels(Pieces.shapes(parts, nestWindows),
            boardWidth, boardLength, gap, boardMargin, reserved);
        java.util.List<PanelBand.BoardFurniture> furniture = buildFurniture(
            multi.panels().size(), withFurniture, parts.size(), orderNumber);
        // A solved layout carries no manual arrangement, hence null.
        return new PackedJob(parts, multi, boardWidth, boardLength, gap, orderNumber,
            furniture, edgeStock, null);
    }

    private static java.util.List<PanelBand.BoardFurniture> buildFurniture(
            int panelCount, boolean withFurniture, int partsSize, String orderNumber) {
        // Panel numbers are 1-based on the board: panel 0 is typeset as "1/n".
        java.util.List<PanelBand.BoardFurniture> furniture = new java.util.ArrayList<>(panelCount);
        for (int p = 0; p < panelCount; p++) {
            furniture.add(withFurniture
                ? PanelBand.furniture(p + 1, panelCount, partsSize, orderNumber)
                : new PanelBand.BoardFurniture(java.util.List.of()));
        }
        return furniture;
    }

    /**
     * Assert that every part and every piece of furniture lies wholly on its
     * board.
     *
     * @throws IllegalStateException naming the board and the item that overhangs
     */
    public void assertWithinBoards() {
        // Checks parts and furniture of each panel against one board size, reporting panels
        // 1-based.
        for (int p = 0; p < panelCount(); p++) {
            Nesting.Pack pack = multi.panels().get(p);
            for (Nesting.Placement place : pack.placements()) {
                // Turn the part, then move the turned bounds' corner onto the
                // placement; turning can swap the box's dimensions, so the
                // rotated bounds are read afresh.
                Part turned = Geometry.turn(parts.get(place.index()).part(), place.quarterTurns());
                BoundingBox b = turned.outline().bounds();
                Part placed = Geometry.translate(turned, place.x() - b.minX(), place.y() - b.minY());
                requireOnBoard(placed.outline().bounds(), "part '" + placed.name() + "'", p + 1);
            }
            for (PanelBand.Mark mark : furniture.get(p).marks()) {
                // Furniture bounds come from vertices only, so an arc bulging past its end points
                // is not caught here.
                requireOnBoard(vertexBounds(mark.path()), "furniture '" + mark.id() + "'", p + 1);
            }
        }
    }

    private void requireOnBoard(BoundingBox bounds, String what, int panel) {
        // Throws on the first overhang found; later items on the same or later panels are not
        // checked.
        if (!Boards.within(bounds, boardWidth, boardLength)) {
            throw new IllegalStateException(String.format(Locale.ROOT,
                "%s on panel %d extends outside the %.0f × %.0f mm board "
                + "(bounds x[%.2f, %.2f] y[%.2f, %.2f])",
                what, panel, boardWidth, boardLength,
                bounds.minX(), bounds.maxX(), bounds.minY(), bounds.maxY()));
        }
    }

    /**
     * Extent of a fitted path read from its vertices only; arc bulges between
     * vertices are not counted.
     */
    private static BoundingBox vertexBounds(PathFitter.FittedPath path) {
        // Infinite starting values let the first vertex set every bound; a path with no vertices
        // yields an inverted box.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Point v : path.vertices()) {
            minX = Math.min(minX, v.x());  minY = Math.min(minY, v.y());
            maxX = Math.max(maxX, v.x());  maxY = Math.max(maxY, v.y());
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }

    /**
     * The holding-tab decision for every board, computed per board from its
     * placed parts and its offcut.
     *
     * @param cutter the cutter diameter in mm
     * @return one entry per board, indexed by panel
     */
    public List<List<HoldingTabs.Result>> holdingTabs(double cutter) {
        // The result list follows multi.panels() order, so entry p belongs to panel p.
        List<List<HoldingTabs.Result>> perBoard = new ArrayList<>(panelCount());
        for (Nesting.Pack pack : multi.panels()) {
            List<Part> placed = new ArrayList<>(pack.placements().size());
            List<Polygon> outlines = new ArrayList<>(pack.placements().size());
            for (Nesting.Placement place : pack.placements()) {
                Part p = placedPart(place);
                placed.add(p);
                outlines.add(p.outline());
            }
            // The offcut is built from the placed outlines on this board only, with a probe of
            // twice the cutter, e.g. 12.7 mm for a 6.35 mm bit.
            Offcut offcut = Offcut.of(
                boardWidth, boardLength, outlines, cutter, cutter * TAB_PROBE_FACTOR, edgeStock);
            perBoard.add(HoldingTabs.forBoard(placed, offcut, cutter));
        }
        return perBoard;
    }

    // Multiple of the cutter passed to Offcut alongside the cutter itself.
    private static final double TAB_PROBE_FACTOR = 2.0;

    /** A part turned and moved to its placement on the board. */
    private ca.lanrazo.generative.model.Part placedPart(Nesting.Placement place) {
        // The turned part's bounds may start anywhere, so its lower-left corner is moved onto the
        // placement point rather than translating by the placement alone.
        ca.lanrazo.generative.model.Part turned =
            ca.lanrazo.generative.geometry.Geometry.turn(parts.get(place.index()).part(), place.quarterTurns());
        ca.lanrazo.polygon.BoundingBox b = turned.outline().bounds();
        return ca.lanrazo.generative.geometry.Geometry.translate(
            turned, place.x() - b.minX(), place.y() - b.minY());
    }

    /** The materialised parts, in index order. */
    public List<ScopedPart> parts() {
        return parts;
    }

    /** The multi-board imposition result. */
    public Nesting.MultiPack multi() {
        return multi;
    }

    /** Stock sheet width`(mm)`. */
    public double boardWidth() {
        return boardWidth;
    }

    /** Stock sheet length`(mm)`. */
    public double boardLength() {
        return boardLength;
    }

    /** Kerf separation`(mm)`. */
    public double gap() {
        return gap;
    }

    /** The order reference carried onto every board (empty when none). */
    public String orderNumber() {
        return orderNumber;
    }

    /**
     * The arrangement the operator drew, when there is one.
     *
     * @return the manual arrangement, or empty for a solved layout
     */
    public Optional<ManualLayout> layout() {
        return Optional.ofNullable(layout);
    }

    /**
     * The operator's arrangement as a concrete plan, when there is one.
     * See {@link ManualPlan}.
     *
     * @return the plan, or empty for a solved layout
     */
    public Optional<ManualPlan> manualPlan() {
        // The plan is rebuilt on each call from the stored parts and layout.
        return layout().map(l -> ManualPlan.of(parts, l, boardWidth, boardLength));
    }

    /** Number of boards used. */
    public int panelCount() {
        return multi.panels().size();
    }

    /** Number of parts that could not be placed on any board. */
    public int unplaced() {
        return multi.unplaced().size();
    }

    /** True when every part landed on a board. */
    public boolean fits() {
        return multi.unplaced().isEmpty();
    }

    /**
     * Every placed part on every board, laid out on the shared sheet frame of
     * {@link SheetLayout}, each with its affine.
     */
    public List<PlacedPart> placements() {
        // Recomputed on each call from the imposition; the gap also spaces the boards on the
        // shared sheet.
        return SheetLayout.placements(parts, multi, boardWidth, boardLength, gap);
    }

    /** The datum band for board {@code panelIndex}, in the board's own frame. */
    public PanelBand.BoardFurniture furniture(int panelIndex) {
        // panelIndex is zero-based, while the typeset panel number is panelIndex + 1.
        return furniture.get(panelIndex);
    }
}
