package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.Layout;
import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.PlacedPart;
import ca.lanrazo.generative.ProgressListener;
import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.generative.render.Export;
import ca.lanrazo.generative.render.SvgSheet;
import ca.lanrazo.tenon.api.PartPlacement;
import ca.lanrazo.tenon.api.SizingReport;
import ca.lanrazo.tenon.api.TabPoint;
import ca.lanrazo.tenon.api.cam.CamSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Server-side state for a design under construction: a shared stock profile plus a batch of
 * line items (product choice + params + quantity). The session owns mutation; the engine is
 * pure. Thread-safe: all mutation is synchronized on the instance.
 */
public final class DesignSession {

  private final String id;
  /**
   * Notified on every mutation once it has been committed; {@link DesignListener#NONE} by default.
   */
  private final DesignListener listener;

  /**
   * Delegatee for {@code onProgress}; only surfaced for multi-step (>1) stages.
   */
  private final ProgressListener progress;
  /** Stock params are always present, pre-filled with schema defaults. */
  private final Map<String, Object> stock = new LinkedHashMap<>();
  private final List<SessionItem> items = new ArrayList<>();
  private CamSettings cam = CamSettings.empty();
  /** Top-level keys of a loaded design file that the session does not interpret, kept for its re-save. */
  private Map<String, Object> extras = Map.of();
  /**
   * Manual layout state — the machinery behind moving panels around a board.
   */
  final ManualLayoutState manual = new ManualLayoutState();
  /**
   * Bumps on every mutation.
   */
  private int revision;

  /**
   * Composed on every rebuild and cached for the live preview.
   */
  private Assembly assembly;

  /** The stock-board packing; null until first asked after a change. */
  private PackedJob packed;

  /**
   * New session seeded with every stock cabinet parameter at its default.
   */
  public DesignSession(String id) {
    this(id, DesignListener.NONE);
  }

  /**
   * A session that reports mutations to {@code listener}.
   */
  public DesignSession(String id, DesignListener listener) {
    this.id = id;
    this.listener = listener == null ? DesignListener.NONE : listener;
    // Single-step stages are not reported; only total > 1 reaches the listener.
    this.progress = (stage, done, total) -> {
      if (total > 1) {
        this.listener.onProgress(this.id, stage, done, total);
      }
    };
    for (ParamSpec spec : Stock.schema().specs()) {
      stock.put(spec.name(), spec.defaultValue());
    }
    // The constructor sets assembly directly without bumping revision or notifying, so a new
    // session starts at revision 0.
    recompute();
    // Packs now so the first sizing() or preview does not pay for the initial packing.
    packedJob(); // pack the seed stock eagerly
  }

  /**
   * Apply a stock patch, rejecting unknown/invalid values and constraint violations — the SAME
   * rules addItem/setItem enforce. The MERGED stock is tested against every existing
   * item, so a valid stock change can't leave an existing item invalid.
   */
  public synchronized void setStock(Map<String, Object> patch) {
    // Work on a merged copy; stock is only replaced after every check passes, so a rejected patch
    // leaves it untouched.
    Map<String, Object> next = new LinkedHashMap<>(stock);
    next.putAll(patch);
    Stock.schema().validate(Params.of(next)); // per-param rules
    Params candidate = Params.of(next);
    // Every existing item is rechecked against the candidate stock, since a stock change can break
    // an item's cross-constraints.
    for (SessionItem item : items) { // cross-constraints vs stock
      ItemValidation.check(item.item.product(), candidate, item.item.params().toMap());
    }
    stock.clear();
    stock.putAll(next);
    rebuild();
  }

  /**
   * Set the CAM settings (empty when null).
   */
  public synchronized void setCam(CamSettings settings) {
    // CAM settings do not feed the assembly or packing, so only the revision and notification
    // change, not a rebuild.
    this.cam = settings == null ? CamSettings.empty() : settings;
    revision++;
    notifyRevision();
  }

  /**
   * The current CAM settings (empty until set or loaded).
   */
  public synchronized CamSettings cam() {
    return cam;
  }

  /** The loaded file's uninterpreted top-level keys (empty for a fresh session). */
  public synchronized Map<String, Object> extras() {
    return new LinkedHashMap<>(extras);
  }

  /** Keep a loaded file's uninterpreted top-level keys for the next save. */
  public synchronized void setExtras(Map<String, Object> extras) {
    this.extras = extras == null ? Map.of() : new LinkedHashMap<>(extras);
  }

  /**
   * Add a line item with the product's default params and the given quantity>= 1;
   * returns the new item id.
   */
  public synchronized String addItem(Product product, int quantity) {
    return addItem(product, null, quantity);
  }

  /**
   * Add a line item with the given params, validated like {@link #setItem}; returns the item id.
   */
  public synchronized String addItem(Product product, Map<String, Object> params, int quantity) {
    return addItem(product, params, quantity, List.of());
  }

  /**
   * Add a line item with parameters and device-space decals, validated like {@link #setItem}.
   */
  public synchronized String addItem(Product product, Map<String, Object> params, int quantity,
      List<Decal> decals) {
    // Quantity is checked before any state change; a bad quantity adds nothing.
    ItemValidation.requireQuantity(quantity);
    Map<String, Object> next = ItemValidation.defaults(product);
    if (params != null) {
      next.putAll(params);
    }
    // Product defaults first, then caller params on top, so omitted params keep their defaults.
    ItemValidation.check(product, Params.of(stock), next);
    SessionItem item = new SessionItem(UUID.randomUUID().toString(),
        new LineItem(product, Params.of(next), quantity, decals));
    items.add(item);
    rebuild();
    return item.id;
  }

  /**
   * Patch a line item's params then (optionally) set its quantity, validated before any
   * mutation (a product's cross-constraints may couple several parameters).
   */
  public synchronized void setItem(String itemId, Map<String, Object> patch, Integer quantity) {
    setItem(itemId, patch, quantity, null);
  }

  /**
   * Patch a line item's params, decals, and quantity as one validated mutation.
   */
  public synchronized void setItem(String itemId, Map<String, Object> patch, Integer quantity,
      List<Decal> decals) {
    SessionItem item = require(itemId);
    Map<String, Object> next = new LinkedHashMap<>(item.item.params().toMap());
    if (patch != null) {
      next.putAll(patch);
    }
    ItemValidation.check(item.item.product(), Params.of(stock), next);
    // Params and quantity are both validated before the item is replaced, so a failure leaves it
    // unchanged.
    int nextQuantity = ItemValidation.requireQuantity(
        quantity == null ? item.item.quantity() : quantity);
    List<Decal> nextDecals = decals == null ? item.item.decals() : decals;
    // A new LineItem replaces the old one so any previously handed-out LineItem is never changed.
    item.item = new LineItem(item.item.product(), Params.of(next), nextQuantity, nextDecals);
    rebuild();
  }

  /**
   * Remove a line item; returns true if it existed.
   */
  public synchronized boolean removeItem(String itemId) {
    // Unknown ids return false with no rebuild and no revision bump.
    boolean removed = items.removeIf(item -> item.id.equals(itemId));
    if (removed) {
      rebuild();
    }
    return removed;
  }

  /**
   * One line item by its id.
   *
   * @throws NoSuchElementException unknown item
   */
  public synchronized LineItem lineItem(String itemId) {
    return require(itemId).item;
  }

  private SessionItem require(String itemId) {
    for (SessionItem item : items) {
      if (item.id.equals(itemId)) {
        return item;
      }
    }
    throw new NoSuchElementException("unknown item: " + itemId);
  }

  /**
   * Recompose, publish a new revision and notify the listener — EVERY recompose must bump the
   * revision, or the live preview serves a stale cache.
   */
  synchronized void rebuild() {
    recompute();
    // Bumped after recompute so listeners seeing the new revision also see the new assembly.
    revision++;
    notifyRevision();
  }

  private void notifyRevision() {
    // sizing() forces packing, so every notification pays for a fresh packing after a change.
    listener.onRevision(id, revision, sizing());
  }

  void recompute() {
    assembly = Layout.assemble(Params.of(stock), lineItems());
    // Cleared rather than rebuilt, so several quick mutations pack only once, on the next read.
    packed = null; // the packing is stale until first asked
  }

  /**
   * The stock-board packing, computed lazily and cached until the next recompose.
   */
  PackedJob packedJob() {
    if (packed == null) {
      packed = manual.buildJob(Params.of(stock), lineItems(), progress);
    }
    return packed;
  }

  /**
   * The design's line items, in order, as a defensive copy.
   */
  public synchronized List<LineItem> lineItems() {
    return new ArrayList<>(items.stream().map(item -> item.item).toList());
  }

  /**
   * The project export bundle; throws if manual overrides no longer pack (re-prompt, don't ship).
   */
  public synchronized List<Export.ExportFile> exportBundle() {
    // Fails before rendering when manual overrides no longer fit, so no partial bundle is
    // produced.
    manual.requireReady(packedJob());
    return Export.render(packedJob(), Params.of(stock));
  }

  /**
   * One named 3D file of the session's cabinets.
   */
  public record ThreeDFile(String name, String content) {

  }

  /**
   * The 3D bundle: the {@link AssemblyBundle} files followed by the {@code StepBundle} files
   * for the session's line items.
   */
  public synchronized List<ThreeDFile> threeDFiles() {
    List<LineItem> lines = lineItems();
    var stockParams = Params.of(stock);
    List<ThreeDFile> out = new ArrayList<>(AssemblyBundle.forItems(lines, stockParams));
    out.addAll(StepBundle.forItems(lines, stockParams));
    return out;
  }

  // Live-preview accessors; collections come out as defensive copies.

  public String id() {
    return id;
  }

  public synchronized Map<String, Object> stock() {
    return new LinkedHashMap<>(stock);
  }

  /**
   * A line item for listing: params plus the product's readouts.
   *
   * @param decals the item's decals
   */
  public record ItemSnapshot(String id, String product, int quantity,
      Map<String, Object> params, List<Readout> readouts, List<Decal> decals) {

  }

  /**
   * The design's items with readouts (computed on the stock overlaid with each item's params).
   */
  public synchronized List<ItemSnapshot> items() {
    List<ItemSnapshot> out = new ArrayList<>(items.size());
    var stockParams = Params.of(stock);
    for (SessionItem item : items) {
      var line = item.item;
      var readouts = line.product().readouts(stockParams.overlay(line.params()));
      out.add(new ItemSnapshot(item.id, line.product().id(), line.quantity(),
          new LinkedHashMap<>(line.params().toMap()), readouts, new ArrayList<>(line.decals())));
    }
    return out;
  }

  /**
   * The mutation count; bumps on every change (live-preview cache key).
   */
  public synchronized int revision() {
    return revision;
  }

  /**
   * The cached compose output for the live 3D preview.
   */
  public synchronized Assembly assembly() {
    return assembly;
  }

  /**
   * The stock board laid out as SVG. {@code boardWidth > 0} gives a PREVIEW board of that width
   * at the stock length; otherwise the design's real packing.
   */
  public synchronized String sheetSvg(double boardWidth) {
    if (boardWidth > 0) {
      // The preview board uses the cached assembly, not the manual packing, and so ignores manual
      // layout.
      var preview = PackedJob.ofAssembly(assembly, boardWidth, stockNumber("SHEET_L"),
          ca.lanrazo.generative.Stock.gap(Params.of(stock)), "");
      return SvgSheet.render(preview);
    }
    return SvgSheet.render(packedJob(), progress);
  }

  /**
   * The sizing report (packing result + unplaced parts).
   */
  public synchronized SizingReport sizing() {
    PackedJob job = packedJob();
    return new SizingReport(assembly.parts().size(), assembly.totalParts(), job.fits(),
        job.unplaced());
  }

  /**
   * Tab locations on the packed boards, found from the rendered export.
   */
  public synchronized List<TabPoint> tabLocations() {
    var stockParams = Params.of(stock);
    return SheetTabs.locate(stockNumber("SHEET_W"), stockNumber("SHEET_L"),
        ca.lanrazo.generative.Stock.gap(stockParams), packedJob().panelCount(),
        Export.render(packedJob(), stockParams));
  }

  /**
   * The placed parts with their local->global SVG transforms.
   */
  public synchronized List<PartPlacement> placements() {
    List<PartPlacement> out = new ArrayList<>();
    for (PlacedPart p : packedJob().placements()) {
      out.add(new PartPlacement(p.name(), p.scope(), p.index(), p.localWidth(), p.localHeight(),
          new PartPlacement.Affine(p.a(), p.b(), p.c(), p.d(), p.e(), p.f())));
    }
    return out;
  }

  private double stockNumber(String key) {
    // A missing or non-numeric value reads as 0.
    return stock.get(key) instanceof Number number ? number.doubleValue() : 0;
  }

  /**
   * A line item's stable id and its current line item.
   */
  private static final class SessionItem {

    private final String id;
    // Replaced (never mutated in place) on setItem.
    private LineItem item;

    private SessionItem(String id, LineItem item) {
      this.id = id;
      this.item = item;
    }
  }
}
