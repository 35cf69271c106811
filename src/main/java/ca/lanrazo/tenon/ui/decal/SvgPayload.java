package ca.lanrazo.tenon.ui.decal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the markup out of an uploaded SVG, and only out of one that is one — pure file check, testable
 * without a browser.
 *
 * <p>The whole file is the decal's payload. The check is for {@code <svg} in the content rather than a
 * filename suffix.
 */
public final class SvgPayload {

    private SvgPayload() {
    }

    /**
     * The SVG at {@code file}, read whole.
     *
     * @throws IllegalArgumentException when the file cannot be read or does not contain {@code <svg}
     */
    public static String read(Path file) {
        String markup;
        try {
            // readString decodes as UTF-8; malformed bytes raise an IOException and are reported
            // as unreadable.
            markup = Files.readString(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read SVG file: " + file, e);
        }
        // The check is case-sensitive and anywhere in the text, so "<SVG" fails and "<svg" inside
        // a comment passes.
        if (!markup.contains("<svg")) {
            throw new IllegalArgumentException("Not an SVG file: " + file);
        }
        return markup;
    }
}
