package ca.lanrazo.tenon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Whole-file UTF-8 text reads and writes for the desktop app's own small files (the recent-files
 * store). Design files themselves are read and written by the server.
 */
final class DesignIo {

    private DesignIo() { }

    /** The file's text; a read failure is rethrown unchecked. */
    static String read(Path file) {
        try {
            // The text is decoded as UTF-8. Malformed bytes raise an IOException, which is
            // rethrown unchecked.
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }

    /** Replaces the file's content with {@code text}. */
    static void write(Path file, String text) throws IOException {
        // The file is created or truncated. Its parent directory must already exist.
        Files.writeString(file, text);
    }
}
