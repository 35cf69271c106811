package ca.lanrazo.generative.product.cabinet;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.joinery.Carcass;
import ca.lanrazo.generative.joinery.CutSpec;
import ca.lanrazo.generative.joinery.RectangularSlot;
import ca.lanrazo.generative.joinery.TabLayout;
import ca.lanrazo.generative.joinery.Tabs;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.ChoiceParam;
import ca.lanrazo.generative.param.IntListParam;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.param.StringListParam;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.ProductSupport;
import ca.lanrazo.generative.product.Readout;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * A cabinet: <strong>external width × depth, its height the stack of openings</strong>
 * ({@code OPENING_HEIGHTS}, bottom up) between the sides, capped by the top/bottom and tabbed
 * <em>into</em> a back. Each opening carries a front and a fill (a drawer box, loose shelves or
 * nothing).
 *
 * <p>Drawer fills are built by the same {@link Drawer} product, fed from {@link #drawerParams}.
 */
public final class Cabinet implements Product {

  /** Opening width at or above which a door front is split into two leaves. */
  private static final double DOOR_TWO_LEAF_MIN = 450;

  /** Shelf-pin pitch up an opening (32 mm) and the pins' inset from the front and back (37). */
  private static final double PIN_PITCH = 32;

  /**
   * Same inset serves the front row and the back row, measured from the shelf's back edge.
   */
  private static final double PIN_EDGE_INSET = 37;

  /** Pin margin from an opening's bottom and top. */
  private static final double PIN_END_MARGIN = 32;

  @Override
  public String id() {
    return "cabinet";
  }

  @Override
  public ParamSchema schema() {
    String cab = "Cabinet";
    return ProductSupport.schema(
        List.of(
            new NumberParam(
                "W", cab, "External width (mm)", "outside width", 600, 100, 3000),
            new NumberParam(
                "D", cab, "External depth (mm)", "outside depth", 560, 100, 3000),
            new IntListParam(
                "OPENING_HEIGHTS",
                cab,
                "Opening heights (mm, bottom up)",
                "one clear height per drawer opening; the list length is the drawer count",
                List.of(140, 140, 140),
                20,
                1000),
            new StringListParam(
                "FRONTS",
                cab,
                "Opening fronts (bottom up)",
                "the face each opening carries; a short list repeats its last entry",
                List.of("open", "door", "drawer", "displayRail"),
                List.of("Open", "Door", "Drawer", "Display rail"),
                List.of("drawer", "drawer", "drawer")),
            new StringListParam(
                "FILLS",
                cab,
                "Opening interiors (bottom up)",
                "what fills each opening; a short list repeats its last entry",
                List.of("drawers", "shelves", "empty"),
                List.of("Drawer box", "Interior shelves", "Empty"),
                List.of("drawers", "drawers", "drawers")),
            new ChoiceParam(
                "PULL",
                cab,
                "Pull",
                "how every drawer/door face is grasped",
                List.of("knob", "cutout", "none"),
                List.of("Knob bore", "Cutout grip", "None"),
                "knob"),
            new ChoiceParam(
                "FRONT_FIT",
                cab,
                "Front fit",
                "faces sit inside the opening (inset) or lap onto the frame (overlay)",
                List.of("inset", "overlay"),
                List.of("Inset", "Overlay"),
                "inset"),
            new NumberParam(
                "SHELVES",
                cab,
                "Interior shelves per opening",
                "how many shelves a shelved opening carries (loose, on a drilled 6 mm pin ladder)",
                1,
                0,
                10),
            new NumberParam(
                "BACK_INSET",
                cab,
                "Cleat recess (mm)",
                "how far the back sits forward of the rear, leaving a recess for a wall cleat "
                    + "(~22 for a ¾″/1×2, ~45 for a 2×4)",
                22,
                0,
                100),
            new StringListParam(
                "OPEN_PANELS",
                cab,
                "Omit panels",
                "leave a panel off for an appliance/sink bay (e.g. open top for a drop-in sink)",
                List.of("top", "bottom", "back"),
                List.of("Open top", "Open bottom", "Open back"),
                List.of()),
            new NumberParam(
                "SLIDE_CLR",
                cab,
                "Slide clearance (mm/side)",
                "per-side gap the drawer slides need (euro/epoxy ≈ 13)",
                13,
                12,
                15),
            new NumberParam(
                "SLIDE_LEN",
                cab,
                "Slide length (mm)",
                "drawer box depth the slides set",
                500,
                200,
                900),
            new NumberParam(
                "SLIDE_H_CLR",
                cab,
                "Slide height clearance (mm)",
                "top+bottom drop the drawer needs to tilt in (euro ≈ 19)",
                19,
                0,
                40),
            new NumberParam(
                "TABW", cab, "Shelf tab width (mm)", "width of each shelf-to-side tab", 40, 10, 200),
            new NumberParam(
                "TAB_PITCH",
                cab,
                "Shelf tab pitch (mm)",
                "target shelf-tab spacing along the depth",
                120,
                30,
                400),
            new NumberParam(
                "FINGER_PITCH",
                cab,
                "Finger pitch (mm)",
                "target corner-finger spacing",
                25,
                8,
                120),
            new NumberParam("CLR", cab, "Fit clearance (mm)", "joint fit clearance", 0.5, 0, 2)));
  }

  /** Rejects parameter sets the cabinet cannot be built from, each with its own message. */
  @Override
  public void validate(Params params) {
    var d = new Dimensions(params);
    if (d.openings.isEmpty()) {
      // An empty list would give a zero-opening stack with no height to fill.
      throw new IllegalArgumentException("a cabinet needs at least one drawer opening");
    }
    // Without the back, top and bottom, nothing joins the two sides.
    if (d.omits("back") && d.omits("top") && d.omits("bottom")) {
      throw new IllegalArgumentException(
          "omitting the back, top and bottom leaves nothing tying the two sides together");
    }
    // Width minus the two sides; e.g. W 600 and 15 mm stock gives 570.
    if (d.openingWidth <= 0) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "cabinet is too narrow for its %.0f mm stock: the opening is %.0f mm wide",
              d.t,
              d.openingWidth));
    }
    // Shelf depth is D less the cleat recess and the back's thickness; e.g. 560 − 22 − 15 = 523,
    // so 500 mm slides fit.
    if (d.shelfDepth < d.slideLen) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "cabinet is too shallow (%.0f mm behind the back) for the %.0f mm slides; deepen it "
                  + "or use shorter slides",
              d.shelfDepth,
              d.slideLen));
    }
    for (int opening : d.openings) {
      // Drawer box height is the opening less this clearance, so it must stay positive.
      if (opening <= d.slideHClr) {
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT,
                "a %d mm opening leaves no drawer once the %.0f mm slide tilt-in clearance is taken",
                opening,
                d.slideHClr));
      }
    }
    // A back tab must fit the narrowest edge it tabs into.
    double narrowestTabbedEdge = Math.min(d.openingWidth, d.interiorHeight);
    // Checked against both edges because the vertical row tabs along the interior height and the
    // horizontal row along the opening width.
    if (d.tabW > narrowestTabbedEdge) {
      throw new IllegalArgumentException(
          String.format(
              Locale.ROOT,
              "the %.0f mm back tab (TABW) is too wide for the %.0f mm edge it tabs into; use a "
                  + "narrower tab",
              d.tabW,
              narrowestTabbedEdge));
    }
    // Runs last so cabinet-level messages take precedence over a drawer's own.
    validateDrawerFills(d, params);
  }

  /**
   * Every opening filled with a drawer box must pass {@link Drawer}'s own validation, reported
   * against the opening. Uses {@link #drawerParams} so the same params the build uses are checked.
   */
  private static void validateDrawerFills(Dimensions d, Params params) {
    for (int i = 0; i < d.openings.size(); i++) {
      if (!"drawers".equals(d.fillFor(i))) {
        continue; // no drawer box to check
      }
      try {
        new Drawer()
            .validate(drawerParams(params, d, d.openings.get(i)));
      } catch (IllegalArgumentException tooSmall) {
        // The 1-based opening number matches how openings are listed, bottom up.
        throw new IllegalArgumentException(
            String.format(
                Locale.ROOT, "opening %d cannot host a drawer box: %s", i + 1, tooSmall.getMessage()),
            tooSmall);
      }
    }
  }

  @Override
  public List<Readout> readouts(Params params) {
    var d = new Dimensions(params);
    String drawerHeights =
        d.openings.stream()
            .map(o -> String.valueOf((int) Math.round(o - d.slideHClr)))
            .collect(Collectors.joining("/"));
    return List.of(
        new Readout(
            "External (W×D×H)",
            String.format(Locale.ROOT, "%.0f × %.0f × %.0f mm", d.width, d.depth, d.externalHeight)),
        new Readout(
            "Openings",
            d.openings.size()
                + ": "
                + d.openings.stream().map(String::valueOf).collect(Collectors.joining(", "))
                + " mm"),
        new Readout(
            "Drawer",
            String.format(
                Locale.ROOT, "%.0f × %.0f mm, heights %s mm", d.drawerWidth, d.drawerDepth, drawerHeights)),
        new Readout(
            "Cleat recess",
            String.format(
                Locale.ROOT,
                "%.0f mm at the rear — hang on a shop-lumber French cleat (ripped ~45°)",
                d.backInset)));
  }

  /**
   * The cabinet assembly: the two sides, the top/bottom, the back, then each opening's front and
   * its fill, drawer-box parts named per opening.
   */
  @Override
  public Assembly build(Params params) {
    var d = new Dimensions(params);
    List<PartInstance> parts = new ArrayList<>();

    // The back's tab rows; the sides and top/bottom get matching mortises.
    List<double[]> backVTabs = TabLayout.centered(d.interiorHeight, d.backVCount, d.tabW);
    List<double[]> backHTabs = TabLayout.centered(d.openingWidth, d.backHCount, d.tabW);

    boolean hasBack = !d.omits("back");
    // Both sides are identical, so one part with quantity 2.
    parts.add(new PartInstance(side(d, backVTabs, hasBack), 2));

    // One top/bottom panel for each of the two not omitted.
    addTopBottom(parts, d, backHTabs, hasBack);
    // Omitted back means no tabs and no mortises; sides and top/bottom are then joined only by
    // fingers.
    if (hasBack) {
      parts.add(new PartInstance(back(backVTabs, backHTabs, d), 1));
    }

    addFronts(parts, d);
    addFills(parts, d, params);

    return new Assembly(parts);
  }

  /** The 3-D layout: the build with the decals applied, placed by {@link Cabinet3D}. */
  @Override
  public Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) {
    var d = new Dimensions(params);
    var a = Decals.apply(build(params), DecalMetrics.fill(decals, this, params));
    return Optional.of(Cabinet3D.assemble(a, d, params));
  }

  /**
   * A full-height side: a carcass wall fingered at the bottom and top unless those panels are
   * omitted, with a slide mark per drawer opening, mortises for the back's tabs when there is a
   * back, and shelf-pin holes for every shelved opening.
   */
  private Part side(Dimensions d, List<double[]> backVTabs, boolean hasBack) {
    List<Point> pinCentres = new ArrayList<>();
    for (int i = 0; i < d.openings.size(); i++) {
      // With zero shelves no pins are drilled, even in a shelved opening.
      if ("shelves".equals(d.fillFor(i)) && d.shelvesPerOpening > 0) {
        pinCentres.addAll(d.pinCentres(i));
      }
    }
    Part side =
        panel("side", d.externalHeight, false, !d.omits("bottom"), !d.omits("top"), d);
    side = markSlides(side, d);
    if (hasBack) {
      side = mortiseForBack(side, backVTabs, d);
    }
    // Pins are 6 mm, so holes are placed with a 3 mm radius.
    return HolePattern.applyAll(side, HolePattern.atPoints(pinCentres, 3.0));
  }

  /**
   * Engrave a thin line across the side at the middle height of each drawer opening, from the
   * front edge to the shelf depth, marking where the slide goes.
   */
  private Part markSlides(Part side, Dimensions d) {
    Part out = side;
    for (int i = 0; i < d.openings.size(); i++) {
      if ("drawers".equals(d.fillFor(i))) {
        // Opening centre; e.g. base 15 and height 140 gives 85 from the side's bottom edge.
        double xc = d.openingBases.get(i) + d.openings.get(i) / 2.0;
        double half = SLIDE_MARK_WIDTH / 2.0;
        Polygon mark =
            Sketch.startingAt(xc - half, 0)
                .lineTo(xc + half, 0)
                .lineTo(xc + half, d.shelfDepth)
                .lineTo(xc - half, d.shelfDepth)
                .close();
        out = out.withEngrave(mark);
      }
    }
    return out;
  }

  private static final double SLIDE_MARK_WIDTH = 1;

  /**
   * The top and bottom panels, corner-fingered onto the sides, with mortises for the back's
   * horizontal tabs when there is a back.
   */
  private void addTopBottom(
      List<PartInstance> parts, Dimensions d, List<double[]> backHTabs, boolean hasBack) {
    // 0, 1 or 2 panels, since top and bottom are identical parts.
    int quantity = 2 - (d.omits("top") ? 1 : 0) - (d.omits("bottom") ? 1 : 0);
    if (quantity <= 0) {
      return; // top and bottom both omitted
    }
    Part topBottom = panel("top_bottom", d.width, true, true, true, d);
    if (hasBack) {
      topBottom = mortiseForBack(topBottom, backHTabs, d);
    }
    parts.add(new PartInstance(topBottom, quantity));
  }

  /**
   * Cut a row of slots for the back's tabs: each centred at {@code t + (tab.start + tab.end)/2}
   * along the panel, at the back's depth, and wider and thicker than the tab by the mating
   * clearance ({@link CutSpec#matingClearance()}).
   */
  private Part mortiseForBack(Part panel, List<double[]> tabs, Dimensions d) {
    List<Double> centers =
        tabs.stream()
            .map(tab -> d.t + (tab[0] + tab[1]) / 2.0)
            .toList();
    double ec = d.spec.matingClearance();
    // Slot grows by the mating clearance in both width and thickness so the tab can drop in.
    return RectangularSlot.row(panel, centers, d.backDepthY, d.tabW + ec, d.t + ec);
  }

  /**
   * Each opening's fill: a drawer box with its parts prefixed {@code drawerN_}, loose shelves, or
   * nothing.
   */
  private void addFills(List<PartInstance> parts, Dimensions d, Params params) {
    for (int i = 0; i < d.openings.size(); i++) {
      switch (d.fillFor(i)) {
        case "drawers" -> {
          // Prefix keeps each drawer's part names distinct across openings.
          String prefix = "drawer" + (i + 1) + "_";
          Assembly box =
              new Drawer().build(drawerParams(params, d, d.openings.get(i)));
          for (PartInstance instance : box.parts()) {
            parts.add(
                new PartInstance(instance.part().withName(prefix + instance.part().name()), instance.quantity()));
          }
        }
        case "shelves" -> {
          // Loose shelves resting on the side's shelf pins.
          if (d.shelvesPerOpening > 0) {
            // Every shelved opening gets the same shelf, sized from the cabinet width, not the
            // opening height.
            parts.add(new PartInstance(openingShelf(d), d.shelvesPerOpening));
          }
        }
        default -> {
          // "empty" leaves the opening bare
        }
      }
    }
  }

  /** A loose interior shelf sized to its opening, pulled in {@code clr} a side so it never jams. */
  private Part openingShelf(Dimensions d) {
    // E.g. opening 570 with CLR 0.5 gives a 569 mm shelf.
    double w = d.openingWidth - 2 * d.clr;
    Polygon rect =
        Sketch.startingAt(0, 0).lineTo(w, 0).lineTo(w, d.shelfDepth).lineTo(0, d.shelfDepth).close();
    return Part.of("opening_shelf", rect, Grain.NONE, d.t);
  }

  /**
   * The params for an opening's drawer box: the drawer width and depth the slides leave, the
   * opening height less the slides' tilt-in clearance, and the cabinet's stock thickness. Shared by
   * {@link #validate} and {@link #build}.
   */
  static Params drawerParams(Params params, Dimensions d, double openingH) {
    // Overlaying keeps the cabinet's other params (tool, clearance, pull) while the drawer
    // dimensions replace W, D, H and T.
    return params.overlay(
        Params.builder()
            .set("W", d.drawerWidth)
            .set("D", d.drawerDepth)
            .set("H", openingH - d.slideHClr)
            .set("T", d.t)
            .build());
  }

  /**
   * The opening's front, per {@code FRONTS}: a drawer face ({@code drawer}), one door or two at
   * and above {@link #DOOR_TWO_LEAF_MIN} ({@code door}), a display rail ({@code displayRail}), or
   * nothing ({@code open}).
   */
  private void addFronts(List<PartInstance> parts, Dimensions d) {
    for (int i = 0; i < d.openings.size(); i++) {
      double openingH = d.openings.get(i);
      switch (d.frontFor(i)) {
        case "drawer" -> parts.add(
            new PartInstance(Front.drawerFace(d.openingWidth, openingH, d.frontFit, d.pull, d.t), 1));
        case "door" -> {
          // E.g. a 570 mm opening gets two leaves; a 420 mm opening gets one.
          int leaves = d.openingWidth >= DOOR_TWO_LEAF_MIN ? 2 : 1;
          for (Part leaf :
              Front.doors(d.openingWidth, openingH, d.frontFit, leaves, d.pull, d.t)) {
            parts.add(new PartInstance(leaf, 1));
          }
        }
        case "displayRail" -> parts.add(
            new PartInstance(Front.displayRail(d.openingWidth, openingH, d.frontFit, d.t), 1));
        default -> {} // "open"
      }
    }
  }

  /** A carcass wall of the cabinet's depth, joined by the shared {@link Carcass}. */
  private Part panel(
      String name, double span, boolean evenPhase, boolean fingerLow, boolean fingerHigh, Dimensions d) {
    // Finger count comes from the depth, so every wall of this cabinet fingers in step.
    return new Carcass(d.depth, d.spec, d.fingerCount, Grain.NONE)
        .wall(name, span, evenPhase, fingerLow, fingerHigh, UnaryOperator.identity());
  }

  /**
   * The back: an opening-width × interior-height panel with the vertical tab row added on edges 3
   * and 1 and the horizontal row on edge 2 (top) and edge 0 (bottom) unless that panel is omitted,
   * each protruding by
   * {@link CutSpec#protrusion()}.
   */
  private Part back(List<double[]> vTabs, List<double[]> hTabs, Dimensions d) {
    Polygon rect =
        Sketch.startingAt(0, 0)
            .lineTo(d.openingWidth, 0)
            .lineTo(d.openingWidth, d.interiorHeight)
            .lineTo(0, d.interiorHeight)
            .close();
    double prot = d.spec.protrusion();
    // Vertical tabs go on the two height edges and horizontal tabs on the two width edges, so each
    // row mates the mortises cut in the sides or top/bottom.
    Polygon tabbed = Tabs.addTabs(rect, 3, vTabs, prot);
    if (!d.omits("top")) {
      tabbed = Tabs.addTabs(tabbed, 2, hTabs, prot);
    }
    tabbed = Tabs.addTabs(tabbed, 1, vTabs, prot);
    if (!d.omits("bottom")) {
      tabbed = Tabs.addTabs(tabbed, 0, hTabs, prot);
    }
    return Part.of("back", tabbed, Grain.NONE, d.t);
  }

  /**
   * The cabinet's params and derived geometry, shared by validation, build, readouts and
   * {@link Cabinet3D}.
   */
  static final class Dimensions {
    final double width, depth, t, clr;
    private final double slideLen;
    final double slideHClr;

    final List<Integer> openings;

    final double openingWidth, externalHeight, interiorHeight, shelfDepth, backDepthY;
    final double drawerWidth;
    private final double drawerDepth;
    private final double tabW;
    private final int backVCount, backHCount, fingerCount;
    private final List<String> fronts;
    private final List<String> fills;
    final int shelvesPerOpening;
    private final double backInset;
    private final List<String> openPanels;
    final List<Double> openingBases; // each opening's bottom, bottom up
    final Front.Fit frontFit;
    final Front.Pull pull;
    private final CutSpec spec;

    Dimensions(Params params) {
      width = params.getDouble("W", 600);
      depth = params.getDouble("D", 560);
      // T and the cut-spec params below are read with defaults even though the schema does not
      // list them.
      t = params.getDouble("T", 15);
      clr = params.getDouble("CLR", 0.2);
      double slideClr = params.getDouble("SLIDE_CLR", 13);
      slideLen = params.getDouble("SLIDE_LEN", 500);
      slideHClr = params.getDouble("SLIDE_H_CLR", 19);
      openings = params.getIntList("OPENING_HEIGHTS", List.of(140, 140, 140));
      fronts = params.getStringList("FRONTS", List.of("drawer"));
      fills = params.getStringList("FILLS", List.of("drawers"));
      shelvesPerOpening = (int) Math.round(params.getDouble("SHELVES", 1));
      backInset = params.getDouble("BACK_INSET", 22);
      openPanels = params.getStringList("OPEN_PANELS", List.of());
      frontFit =
          "overlay".equals(params.getString("FRONT_FIT", "inset")) ? Front.Fit.OVERLAY : Front.Fit.INSET;
      pull =
          switch (params.getString("PULL", "knob")) {
            case "cutout" -> Front.Pull.CUTOUT;
            case "none" -> Front.Pull.NONE;
            default -> Front.Pull.KNOB;
          };
      tabW = params.getDouble("TABW", 40);

      openingWidth = width - 2 * t;
      // E.g. 570 − 2 × 13 = 544.
      drawerWidth = openingWidth - 2 * slideClr; // the slide clearance is per side
      drawerDepth = slideLen; // the slides set the depth
      double interior = openings.stream().mapToDouble(Integer::doubleValue).sum();
      // Each opening is separated by one stock-thickness divider; e.g. three 140 openings in 15 mm
      // stock give 30 + 420 + 30 = 480.
      externalHeight = 2 * t + interior + Math.max(0, openings.size() - 1) * t;
      interiorHeight = externalHeight - 2 * t;
      shelfDepth = depth - backInset - t; // shelves stop short of the back + its recess
      // Back slots are centred on the back's mid-thickness; e.g. 560 − 22 − 7.5 = 530.5.
      backDepthY = depth - backInset - t / 2.0; // mid-thickness of the back

      openingBases = new ArrayList<>(openings.size());
      // First opening begins above the bottom panel; each next one adds its height plus a divider.
      double base = t;
      for (int k = 0; k < openings.size(); k++) {
        openingBases.add(base);
        base += openings.get(k) + t;
      }

      double tabPitch = params.getDouble("TAB_PITCH", 120);
      // At least three fingers; e.g. 560 / 25 rounds to 22.
      fingerCount = (int) Math.max(3, Math.round(depth / params.getDouble("FINGER_PITCH", 25)));
      backVCount = tabCount(interiorHeight, tabPitch, tabW);
      backHCount = tabCount(openingWidth, tabPitch, tabW);

      // Cutter radius, tab recess (capped at half the stock) and the snug-joint switch feed the
      // cut spec.
      double cutter = params.getDouble("TOOL", 3.175) / 2.0;
      // Recess is clamped to 0 through t/2; e.g. 15 mm stock allows at most 7.5.
      double recess = Math.max(0, Math.min(params.getDouble("TAB_RECESS", 1), t / 2.0));
      boolean snug = "yes".equals(params.getString("SNUG", "no"));
      CutSpec baseSpec =
          "laser".equals(params.getString("MACHINING", "router"))
              ? CutSpec.laser(t, params.getDouble("TOOL", 0.2), clr)
              : CutSpec.router(t, cutter, clr);
      spec = baseSpec.withTabRecess(recess).withSnugJoints(snug);
    }

    String frontFor(int i) {
      if (fronts.isEmpty()) {
        return "drawer";
      }
      // Indexes past the list end reuse the last entry, so a short list repeats its last front.
      return fronts.get(Math.min(i, fronts.size() - 1));
    }

    /** Whether {@code OPEN_PANELS} leaves this panel off the cabinet. */
    boolean omits(String panel) {
      return openPanels.contains(panel);
    }

    String fillFor(int i) {
      if (fills.isEmpty()) {
        return "drawers";
      }
      // Same rule as frontFor: a short list repeats its last entry and an empty list means drawer
      // boxes.
      return fills.get(Math.min(i, fills.size() - 1));
    }

    /**
     * Shelf-pin centres for one opening: a pair every {@code PIN_PITCH} up the opening, clear of
     * its ends by {@code PIN_END_MARGIN}, set {@code PIN_EDGE_INSET} from the front and from the
     * shelf's back edge.
     */
    private List<Point> pinCentres(int i) {
      double base = openingBases.get(i);
      double xLow = base + PIN_END_MARGIN;
      double xHigh = base + openings.get(i) - PIN_END_MARGIN;
      double frontY = PIN_EDGE_INSET;
      double backY = shelfDepth - PIN_EDGE_INSET;
      List<Point> centres = new ArrayList<>();
      // The 1e-6 slack keeps the last row when the span is an exact multiple of the pitch; a span
      // under 64 mm gives no pins.
      for (double x = xLow; x <= xHigh + 1e-6; x += PIN_PITCH) {
        centres.add(new Point(x, frontY));
        centres.add(new Point(x, backY));
      }
      return centres;
    }

    /**
     * Tab count along an edge of {@code length}: as many as the target {@code pitch} wants (at
     * least two), capped by how many {@code tabW}-wide tabs fit, and never fewer than one.
     */
    private static int tabCount(double length, double pitch, double tabW) {
      int feasible = (int) Math.floor(length / tabW);
      int wanted = (int) Math.max(2, Math.round(length / pitch));
      // E.g. length 570, pitch 120, tab 40: wanted 5, feasible 14, giving 5; a 30 mm edge gives
      // feasible 0 but still 1.
      return Math.max(1, Math.min(wanted, feasible));
    }
  }
}
