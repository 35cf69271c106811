package ca.lanrazo.generative.mark.code;

/**
 * A 2-D grid of dark and light modules, the seam through which {@link ModuleFill} reads a barcode or
 * QR symbol without naming any encoding library. {@link DataMatrixMatrix} and {@link QrMatrix} implement it.
 */
public interface ModuleGrid {

    int rows();

    int cols();

    /** Whether the module at {@code (row, col)} is dark (ink). */
    boolean dark(int row, int col);
}
