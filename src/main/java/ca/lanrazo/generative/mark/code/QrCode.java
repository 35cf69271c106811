package ca.lanrazo.generative.mark.code;

import ca.lanrazo.polygon.Polygon;

import java.util.List;

/**
 * Renders a {@link QrMatrix} as plottable areas through {@link ModuleFill}.
 */
public final class QrCode {

    private QrCode() {
    }

    /**
     * Render the matrix as plottable areas, the QR footprint {@code size} units on a side, module
     * {@code (0, 0)}'s top-left at {@code (x, y)}.
     */
    public static List<Polygon> render(final double x, final double y, final double size, final QrMatrix matrix) {
        // Module size is the side divided by module count, e.g. a 25-module symbol at size 50
        // gives 2 units per module.
        return ModuleFill.render(x, y, size / matrix.size(), matrix);
    }
}
