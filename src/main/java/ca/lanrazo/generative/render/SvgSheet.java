/*
 * Renders a packed job as one SVG sheet. A SheetLayout frame gives the sheet size and each panel's
 * offset. Each placement's part is turned, shifted into position and written as a group holding
 * cut and engrave subgroups. Each panel's furniture group follows its parts. Progress is reported
 * once per placement, and the finished SVG is stamped through BuildInfo.
 */
package ca.lanrazo.generative.render;

import ca.lanrazo.generative.BuildInfo;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.ProgressListener;
import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.SheetLayout;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.svg.SvgWriter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout sheet rendering: every {@link Nesting nested} panel of a packed job arranged on one SVG sheet,
 * using the frame from {@link SheetLayout} and drawing through {@link PartSvg} and {@link FurnitureSvg}.
 */
public final class SvgSheet {

    private SvgSheet() {
    }

    public static String render(PackedJob job) {
        return render(job, ProgressListener.NONE);
    }

    public static String render(PackedJob job, ProgressListener progress) {
        job.assertWithinBoards();
        FillLabels fillLabels = FillLabels.of(job);
        List<ScopedPart> parts = job.parts();
        int panelCount = job.panelCount();
        // Counted before the loop, so every progress call shares the same denominator.
        int totalPlacements = totalPlacements(job);
        int drawn = 0;
        SheetLayout.Frame frame = SheetLayout.of(job.panelCount(), job.boardWidth(), job.boardLength(), job.gap());
        double sheetHeight = frame.height();
        SvgWriter writer = new SvgWriter(frame.width(), sheetHeight);
        for (int p = 0; p < panelCount; p++) {
            double xOffset = frame.xOffset(p);
            double yOffset = frame.yOffset(p);
            Nesting.Pack pack = job.multi().panels().get(p);
            for (int pi = 0; pi < pack.placements().size(); pi++) {
                Nesting.Placement place = pack.placements().get(pi);
                ScopedPart scoped = parts.get(place.index());
                // The part is turned before its bounds are read, so the offsets below use the
                // turned shape's box.
                Part part = Geometry.turn(scoped.part(), place.quarterTurns());
                BoundingBox b = part.outline().bounds();
                // Subtracting the bounds' minimum puts the part's lower-left box corner at the
                // panel offset plus the placement position: with xOffset 0, place.x 10 and b.minX
                // -5, the shift is 15, so minX lands at 10.
                emit(writer,
                        Geometry.translate(part,
                                xOffset + place.x() - b.minX(),
                                yOffset + place.y() - b.minY()),
                        scoped.scope(),
                        place.index(),
                        sheetHeight,
                        fillLabels.forPlacement(p, pi));
                drawn++;
                progress.onStage("render", drawn, totalPlacements);
            }
            // Emitted after all of the panel's parts, with the layer set limited to datum and
            // engrave.
            writer.beginGroup(null, "furniture");
            FurnitureSvg.emit(writer, job.furniture(p), xOffset, yOffset, sheetHeight,
                    Set.of("datum", "engrave"));
            writer.endGroup();
        }
        return BuildInfo.stampSvg(writer.toSvg());
    }

    private static int totalPlacements(PackedJob job) {
        int total = 0;
        for (Nesting.Pack pack : job.multi().panels()) {
            total += pack.placements().size();
        }
        return total;
    }

    private static void emit(SvgWriter writer, Part part, String scope,
                             int index, double height, Map<String, String> fillLabels) {
        // Group id built from the part name and its index in job.parts(), and passed on as the
        // base for the cut and engrave subgroups.
        String base = part.name() + "." + index;
        writer.beginGroup(base, PartSvg.partClass(scope, part.name()));
        PartSvg.emitCutGroup(writer, part, base, scope, height, 0.0, List.of(), List.of());
        PartSvg.emitEngraveGroup(writer, part, base, scope, height, fillLabels);
        writer.endGroup();
    }
}
