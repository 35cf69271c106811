package ca.lanrazo.generative.mark.code;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

/**
 * A data-matrix encoder: the {@link BitMatrix} the ZXing data-matrix writer produces, adapted to {@link
 * ModuleGrid}. The symbol is forced square with {@code SymbolShapeHint.FORCE_SQUARE}.
 */
public final class DataMatrixMatrix implements ModuleGrid {
    private final BitMatrix bits;

    private DataMatrixMatrix(final BitMatrix bits) {
        this.bits = bits;
    }

    /** Encode {@code text} to a data-matrix at the writer's natural size, forced square. */
    public static DataMatrixMatrix encode(final String text) {
        final Map<EncodeHintType, Object> hints =
                Map.of(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        // Width and height 0 ask the writer for its minimum size; the resulting matrix dimensions
        // are whatever the symbol needs.
        return new DataMatrixMatrix(new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints));
    }

    @Override
    public int rows() {
        return bits.getHeight();
    }

    @Override
    public int cols() {
        return bits.getWidth();
    }

    @Override
    public boolean dark(final int row, final int col) {
        // BitMatrix is indexed x first, so column precedes row here.
        return bits.get(col, row);
    }
}
