/*
 * Turns a packed job into SVG files plus a setup text. render computes holding tabs and fill
 * labels once for the whole job. For each panel it collects warnings for unheld parts and calls
 * renderPanel three times, once for each operation set. renderPanel turns and positions every
 * placed part, emits its groups through PartSvg, adds board furniture through FurnitureSvg and
 * stamps the result. Tab results and fill labels are both indexed by panel and then by placement,
 * in the order of the panel's placements. The warnings gathered over all panels feed the setup
 * file, which is added last.
 */
package ca.lanrazo.generative.render;

import ca.lanrazo.generative.BuildInfo;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.PanelBand;
import ca.lanrazo.generative.ProgressListener;
import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.tab.HoldingTabs;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.svg.SvgWriter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Renders a {@link PackedJob} to SVG — per panel three files (cut, engrave,
 * and a combined file with both layers plus a class on every part group) and a
 * setup text file listing the files and any weakly held parts.
 */
public final class Export {

    private Export() {}

    /** A machine operation; its layer name goes into the per-operation file name. */
    public enum Operation {
        CUT("cut"),
        ENGRAVE("engrave");

        /**
         * Used only in file names through svgName, so CUT on the first panel gives
         * "panel-1-cut.svg".
         */
        private final String layer;

        Operation(final String layer) {
            this.layer = layer;
        }
    }

    /** One generated file: its name and its content. */
    public record ExportFile(String name, String content) {}

    /**
     * Same output as the three-argument overload, with ProgressListener.NONE as the listener.
     */
    public static List<ExportFile> render(final PackedJob job, final Params stock) {
        return render(job, stock, ProgressListener.NONE);
    }

    /**
     * Render every panel to SVG, reporting {@code render} progress (one step per
     * panel). The result is the same as the silent overload — progress is
     * observation only.
     */
    public static List<ExportFile> render(final PackedJob job, final Params stock,
                                          final ProgressListener progress) {
        // The job's board check runs before any file is built.
        job.assertWithinBoards();

        final List<ScopedPart> parts = job.parts();
        final double boardWidth = job.boardWidth();
        final double boardLength = job.boardLength();
        // TOOL is the cutter diameter and defaults to 3.175 mm. The tabs are computed from the
        // full diameter, but PartSvg receives the radius, for example 3.175 / 2 = 1.5875.
        final double cutter = stock.getDouble("TOOL", 3.175);
        final double cutterRadius = cutter / 2.0;

        final int panelCount = job.panelCount();
        // Computed once per job and indexed [panel][placement], so the warnings and the cut layers
        // read the same tab results.
        final List<List<HoldingTabs.Result>> tabs = job.holdingTabs(cutter);
        // Labels are numbered across the whole job before the loop, so counts continue from panel
        // to panel and the engrave and combined files of a panel show identical labels.
        final FillLabels fillLabels = FillLabels.of(job);
        // Warnings accumulate over every panel and are written only into the setup file.
        final List<String> tabWarnings = new ArrayList<>();

        final List<ExportFile> files = new ArrayList<>();
        for (int p = 0; p < panelCount; p++) {
            final Nesting.Pack panel = job.multi().panels().get(p);
            final List<HoldingTabs.Result> panelTabs = tabs.get(p);
            // The panel number in warnings is one-based, matching the file names.
            collectTabWarnings(tabWarnings, parts, panel, panelTabs, p + 1);
            final PanelBand.BoardFurniture furniture = job.furniture(p);
            // Three files per panel: each machine operation on its own, plus a
            // combined file carrying both layers.
            files.add(new ExportFile(svgName(p, Operation.CUT),
                    renderPanel(parts, panel, panelTabs, furniture, boardWidth, boardLength,
                            cutterRadius, EnumSet.of(Operation.CUT), fillLabels, p)));
            files.add(new ExportFile(svgName(p, Operation.ENGRAVE),
                    renderPanel(parts, panel, panelTabs, furniture, boardWidth, boardLength,
                            cutterRadius, EnumSet.of(Operation.ENGRAVE), fillLabels, p)));
            files.add(new ExportFile(combinedName(p),
                    renderPanel(parts, panel, panelTabs, furniture, boardWidth, boardLength,
                            cutterRadius, EnumSet.allOf(Operation.class), fillLabels, p)));
            // Reported after all three files of the panel exist, giving step p + 1 of panelCount.
            progress.onStage("render", p + 1, panelCount);
        }
        // The result order is cut, engrave and combined for each panel, with the setup file at the
        // end.
        files.add(new ExportFile("lanrazo-setup.txt",
                instructions(stock, panelCount, tabWarnings)));
        return files;
    }

    /** Collect a warning naming every unheld part on a panel. */
    private static void collectTabWarnings(final List<String> warnings,
                                           final List<ScopedPart> parts, final Nesting.Pack panel,
                                           final List<HoldingTabs.Result> panelTabs,
                                           final int panelNumber) {
        // panelTabs must have an entry for each placement, and entry i belongs to placement i.
        for (int i = 0; i < panel.placements().size(); i++) {
            final HoldingTabs.Result result = panelTabs.get(i);
            if (!result.held()) {
                // The placement's index selects the scoped part in the job's part list.
                final String name = parts.get(panel.placements().get(i).index()).part().name();
                // Produces lines such as "panel 2, <part name>: <tab note>".
                warnings.add(String.format(Locale.ROOT, "panel %d, %s: %s", panelNumber, name, result.note()));
            }
        }
    }

    private static String svgName(final int panelIndex, final Operation op) {
        // panelIndex is zero-based, so index 0 becomes "panel-1-…".
        return "panel-" + (panelIndex + 1) + "-" + op.layer + ".svg";
    }

    private static String combinedName(final int panelIndex) {
        return "panel-" + (panelIndex + 1) + "-combined.svg";
    }

    private static String renderPanel(final List<ScopedPart> parts, final Nesting.Pack panel,
                                      final List<HoldingTabs.Result> panelTabs,
                                      final PanelBand.BoardFurniture furniture, final double boardWidth,
                                      final double boardLength, final double cutterRadius,
                                      final Set<Operation> ops, final FillLabels fillLabels,
                                      final int panelIndex) {
        final boolean cut = ops.contains(Operation.CUT);
        final boolean engrave = ops.contains(Operation.ENGRAVE);
        // A fresh writer is created for each file, with the board width and length as the page
        // size.
        final SvgWriter writer = new SvgWriter(boardWidth, boardLength);
        for (int i = 0; i < panel.placements().size(); i++) {
            final Nesting.Placement place = panel.placements().get(i);
            final ScopedPart scoped = parts.get(place.index());
            // Turning moves the bounds, so the translation is measured from the turned bounds. For
            // example, with minX 10 and place.x 100 the part shifts by 90, which puts its bounds'
            // corner on the placement point.
            final Part part = Geometry.turn(scoped.part(), place.quarterTurns());
            final BoundingBox b = part.outline().bounds();
            final Part placed = Geometry.translate(part, place.x() - b.minX(), place.y() - b.minY());

            // Group id from the part name and its part index.
            final String idBase = placed.name() + "." + place.index();
            // Each flag needs both the operation to be requested and the part to have geometry for
            // it. A part with nothing to do in this file gets no group at all.
            final boolean willEngrave = engrave && PartSvg.hasEngrave(placed);
            final boolean willCut = cut && PartSvg.hasCut(placed);
            // A part contributes to a layer only where it has work to cut/engrave.
            if (willCut || willEngrave) {
                writer.beginGroup(idBase, PartSvg.partClass(scoped.scope(), placed.name()));
                // Cut and engrave each go into their own subgroup.
                if (willCut) {
                    // Looked up by placement index i, the same index collectTabWarnings used.
                    final HoldingTabs.Result result = panelTabs.get(i);
                    PartSvg.emitCutGroup(writer, placed, idBase, scoped.scope(),
                            boardLength, cutterRadius, result.tabs(), result.featureTabs());
                }
                if (willEngrave) {
                    // Labels come from the job-wide numbering, keyed by panel and placement index.
                    PartSvg.emitEngraveGroup(writer, placed, idBase, scoped.scope(),
                            boardLength, fillLabels.forPlacement(panelIndex, i));
                }
                writer.endGroup();
            }
        }
        // Board-level furniture in sheet coordinates: datum marks go with the
        // cut layer, engrave marks with the engrave layer.
        final Set<String> layers = new LinkedHashSet<>();
        if (cut) {
            layers.add("datum");
        }
        if (engrave) {
            layers.add("engrave");
        }
        // Offsets are zero because the furniture is already in sheet coordinates, and boardLength
        // serves as the page height for the Y flip.
        writer.beginGroup(null, "furniture");
        FurnitureSvg.emit(writer, furniture, 0.0, 0.0, boardLength, layers);
        writer.endGroup();
        // The stamp is applied to the finished SVG text of each file.
        return BuildInfo.stampSvg(writer.toSvg());
    }

    /**
     * The stock values are read from the params with their own defaults, not from the job. The
     * TOOL default matches the one in render.
     */
    private static String instructions(final Params stock, final int panelCount, final List<String> tabWarnings) {
        final String material = stock.getString("MATERIAL", "birch_ply");
        final double thickness = stock.getDouble("T", 5.0);
        final double boardWidth = stock.getDouble("SHEET_W", 800.0);
        final double boardLength = stock.getDouble("SHEET_L", 1200.0);
        final double cutter = stock.getDouble("TOOL", 3.175);
        // Locale.ROOT keeps a decimal point in every number. With the defaults the line reads
        // "birch_ply, 5.0 mm, board 800 x 1200 mm", and the cutter prints as "3.175 mm".
        final StringBuilder sb = new StringBuilder(512)
                .append("LanraZo setup\n==============\n\n")
                .append(String.format(Locale.ROOT, "Stock: %s, %.1f mm, board %.0f x %.0f mm%n",
                        material, thickness, boardWidth, boardLength))
                .append(String.format(Locale.ROOT, "Cutter: %.3f mm%n", cutter))
                .append(String.format(Locale.ROOT, "Panels: %d%n%n", panelCount));
        // Lists each panel's three files in the same order they appear in the returned list.
        for (int p = 0; p < panelCount; p++) {
            sb.append(String.format(Locale.ROOT, "%s%n", svgName(p, Operation.CUT)))
                    .append("  cut: profile-cut the outlines (contour_outside) + interior features")
                    .append(String.format(Locale.ROOT, " (contour_inside).%n"))
                    .append(String.format(Locale.ROOT, "%s%n", svgName(p, Operation.ENGRAVE)))
                    .append("  engrave: score/fill the branding + panel marks; do not cut through.")
                    .append(String.format(Locale.ROOT, "%n"))
                    .append(String.format(Locale.ROOT, "%s%n", combinedName(p)))
                    .append("  combined: all layers in one file; separate cut from engrave by the class.")
                    .append(String.format(Locale.ROOT, "%n%n"));
        }
        // The tab section is always written, even when there are no warnings.
        appendTabWarnings(sb, tabWarnings);
        return sb.toString();
    }

    private static void appendTabWarnings(final StringBuilder sb, final List<String> tabWarnings) {
        sb.append(String.format(Locale.ROOT, "Holding tabs%n------------%n"));
        // An empty list gives a single all-held line, and the method returns before the warning
        // header.
        if (tabWarnings.isEmpty()) {
            sb.append(String.format(Locale.ROOT, "Every part is held on at least two opposed sides.%n"));
            return;
        }
        sb.append(String.format(Locale.ROOT, "Weakly held — add a manual tab or re-nest before cutting:%n"));
        for (final String warning : tabWarnings) {
            // Each warning is indented two spaces under the header.
            sb.append(String.format(Locale.ROOT, "  %s%n", warning));
        }
    }
}
