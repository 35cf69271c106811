package ca.lanrazo.generative.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Designs are read either plain or gzip-compressed, and always written compressed.
 */
final class DesignCompression {

    // The two gzip magic bytes.
    private static final int MAGIC_0 = 0x1f;
    private static final int MAGIC_1 = 0x8b;

    private DesignCompression() {
    }

    /** Opens {@code file} as plain text or decompressed, whichever its content says. */
    static InputStream read(Path file) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(file));
        // Mark and reset let the first two bytes be checked without consuming them.
        in.mark(2);
        int b0 = in.read();
        int b1 = in.read();
        in.reset();
        // A file shorter than two bytes reads as plain text, since read returns -1.
        return b0 == MAGIC_0 && b1 == MAGIC_1 ? new GZIPInputStream(in) : in;
    }

    static OutputStream write(Path file) throws IOException {
        return new BestCompression(Files.newOutputStream(file));
    }

    /** A {@code GZIPOutputStream} at the maximum compression level. */
    private static final class BestCompression extends GZIPOutputStream {

        BestCompression(OutputStream out) throws IOException {
            super(out);
            // def is the deflater the superclass made; the level is set before any data is
            // written.
            def.setLevel(Deflater.BEST_COMPRESSION);
        }
    }
}
