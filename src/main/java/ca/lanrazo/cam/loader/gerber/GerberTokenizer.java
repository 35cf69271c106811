package ca.lanrazo.cam.loader.gerber;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits raw Gerber file content into command blocks.
 * Extended commands {@code %…%} are delimited by {@code %}; standard commands
 * end with {@code *}. Newlines carry no meaning and are stripped.
 */
final class GerberTokenizer {

    private GerberTokenizer() {}

    static List<String> tokenize(String content) {
        List<String> blocks = new ArrayList<>();
        boolean extended = false;
        StringBuilder cur = new StringBuilder();

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Each % toggles extended mode, so blocks between a pair are prefixed with % for the
            // loader.
            if (c == '%') {
                extended = !extended;
            } else if (c == '\n' || c == '\r') {
                // ignore, line breaks between commands are insignificant
            } else if (c == '*') {
                flush(cur, extended, blocks);
            } else {
                cur.append(c);
            }
        }
        return blocks;
    }

    /**
     * Empty blocks such as "**" are discarded; text left after the final * is never emitted.
     */
    private static void flush(StringBuilder cur, boolean extended, List<String> blocks) {
        String block = cur.toString();
        if (!block.isEmpty()) {
            blocks.add(extended ? "%" + block : block);
        }
        cur.setLength(0);
    }
}
