package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.geometry.Geometry;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.svg.SvgWriter;
import ca.lanrazo.tenon.api.PieceOutline;

/**
 * Renders one piece's outline for the layout view, as SVG path data produced through
 * the fitted-path + {@link SvgWriter} route.
 */
final class PieceOutlines {

    private PieceOutlines() {}

    /** The outline of {@code piece}, normalized to its bounding-box origin. */
    static PieceOutline render(ScopedPart piece) {
        Polygon outline = piece.part().outline();
        BoundingBox b = outline.bounds();
        // Width and height are the bounding-box extents in the outline's units.
        double widthMm = b.maxX() - b.minX();
        double heightMm = b.maxY() - b.minY();
        // Shifting by the negative minimum puts the box corner at the origin. For example, a
        // minimum of (5, -2) moves by (-5, 2).
        Polygon normalized = Geometry.translate(outline, -b.minX(), -b.minY());
        String svg = SvgWriter.pathData(Geometry.toFittedPath(normalized), true);
        return new PieceOutline(piece.pieceId(), widthMm, heightMm, svg);
    }
}
