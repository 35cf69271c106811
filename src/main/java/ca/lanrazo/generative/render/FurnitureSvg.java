package ca.lanrazo.generative.render;

import ca.lanrazo.generative.PanelBand;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.svg.SvgWriter;

import java.util.Set;

/**
 * Emits {@link PanelBand.BoardFurniture} into an export SVG.
 */
public final class FurnitureSvg {

    private FurnitureSvg() {}

    /**
     * Emit mark layers at the supplied X/Y placement offset.
     *
     * @param writer the output writer
     * @param furniture furniture in its own local coordinate space
     * @param xOffset X origin on the sheet
     * @param yOffset Y origin on the sheet
     * @param pageHeight sheet length in mm, used to flip Y
     * @param includedLayers layer names to emit, such as {@code datum} or
     *                {@code engrave}; marks on any other layer are omitted
     */
    public static void emit(final SvgWriter writer, final PanelBand.BoardFurniture furniture,
                            final double xOffset, final double yOffset,
                            final double pageHeight, final Set<String> includedLayers) {
        for (final PanelBand.Mark mark : furniture.marks()) {
            // Layer names must match exactly; a mark whose layer is not in the set is never
            // emitted.
            if (!includedLayers.contains(mark.layer())) {
                continue;
            }
            // Translate before flipping, so the offsets are in the furniture's own Y-up space
            // rather than SVG space.
            final PathFitter.FittedPath placed = Geometry.flipY(
                    Geometry.translate(mark.path(), xOffset, yOffset), pageHeight);
            writer.addPath(placed, mark.closed(), mark.id(), mark.cssClass());
        }
    }
}
