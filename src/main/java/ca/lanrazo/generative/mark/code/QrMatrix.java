package ca.lanrazo.generative.mark.code;

/**
 * A QR encoder: the {@link io.nayuki.qrcodegen.QrCode} symbol adapted to {@link ModuleGrid}, so it is
 * drawn by {@link ModuleFill} like any other code. The symbol size is chosen by the encoder from the data
 * and the {@link Ecc} level; the symbol is always square.
 */
public final class QrMatrix implements ModuleGrid {

    /** QR error-correction strength: a higher level survives more damage to the printed code. */
    public enum Ecc {

        LOW(io.nayuki.qrcodegen.QrCode.Ecc.LOW),
        MEDIUM(io.nayuki.qrcodegen.QrCode.Ecc.MEDIUM),
        QUARTILE(io.nayuki.qrcodegen.QrCode.Ecc.QUARTILE),
        HIGH(io.nayuki.qrcodegen.QrCode.Ecc.HIGH);

        private final io.nayuki.qrcodegen.QrCode.Ecc level;

        Ecc(io.nayuki.qrcodegen.QrCode.Ecc level) {
            this.level = level;
        }
    }

    private final io.nayuki.qrcodegen.QrCode qr;

    private QrMatrix(io.nayuki.qrcodegen.QrCode qr) {
        this.qr = qr;
    }

    /** Encode {@code text} at the smallest QR version the data fits in, at {@code ecl} correction. */
    public static QrMatrix encode(final String text, final Ecc ecl) {
        return new QrMatrix(io.nayuki.qrcodegen.QrCode.encodeText(text, ecl.level));
    }

    /** The side length of the square symbol, in modules. */
    public int size() {
        return qr.size;
    }

    @Override
    public int rows() {
        return qr.size;
    }

    @Override
    public int cols() {
        return qr.size;
    }

    @Override
    public boolean dark(final int row, final int col) {
        // The QR library takes x then y, so column goes first.
        return qr.getModule(col, row);
    }
}
