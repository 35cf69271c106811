/*
 * Converts a PathSelector to and from semicolon-separated sections of the form tag:body. Encoding
 * writes inc and exc only when their maps are non-empty, then ni, ne, pi and pe only when set,
 * always in that order. Decoding splits on semicolons and dispatches each section by the text
 * before its first colon, skipping sections that have no colon or an unknown tag.
 */
package ca.lanrazo.cam.operation.selector;

import java.util.Map;

import javax.annotation.Nullable;

/** Compact string form: {@code inc:tag=val|tag=val;exc:tag=val;ni:GLOB;ne:GLOB[;pi:GLOB][;pe:GLOB]}. */
final class PathSelectorCodec {
    private PathSelectorCodec() {}

    static String encode(PathSelector selector) {
        StringBuilder sb = new StringBuilder();
        appendTags(sb, "inc", selector.getIncludeTags());
        appendTags(sb, "exc", selector.getExcludeTags());
        if (selector.getNameInclude() != null) {
            appendSection(sb, "ni", selector.getNameInclude());
        }
        if (selector.getNameExclude() != null) {
            appendSection(sb, "ne", selector.getNameExclude());
        }
        if (selector.getPartNameInclude() != null) {
            appendSection(sb, "pi", selector.getPartNameInclude());
        }
        if (selector.getPartNameExclude() != null) {
            appendSection(sb, "pe", selector.getPartNameExclude());
        }
        return sb.toString();
    }

    static PathSelector decode(@Nullable String encoded) {
        PathSelector s = new PathSelector();
        if (encoded == null || encoded.isBlank()) {
            return s;
        }
        // Example: "inc:layer=cut|depth=2;ni:Pocket*" yields two include tags and a name include.
        for (String section : encoded.split(";")) {
            int colon = section.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String tag = section.substring(0, colon);
            // Split at the first colon only, so a body such as a /regex/ can contain further
            // colons.
            String body = section.substring(colon + 1);
            switch (tag) {
                case "inc" -> parseTags(body, s.getIncludeTags());
                case "exc" -> parseTags(body, s.getExcludeTags());
                // If the same name or part-name tag appears twice, the later section wins, while
                // repeated inc or exc sections add to the same map.
                case "ni" -> s.nameInclude(body);
                case "ne" -> s.nameExclude(body);
                case "pi" -> s.partNameInclude(body);
                case "pe" -> s.partNameExclude(body);
                default -> { /* unknown section: ignored */ }
            }
        }
        return s;
    }

    private static void appendTags(StringBuilder sb, String tag, Map<String, String> tags) {
        if (tags.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            // Puts a bar between pairs, so none comes before the first pair.
            if (body.length() > 0) {
                body.append('|');
            }
            body.append(e.getKey()).append('=').append(e.getValue());
        }
        appendSection(sb, tag, body.toString());
    }

    private static void appendSection(StringBuilder sb, String tag, String body) {
        // No leading semicolon. A selector with nothing set encodes to a blank string, which
        // decode turns back into an empty selector.
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(tag).append(':').append(body);
    }

    private static void parseTags(String body, Map<String, String> into) {
        if (body.isBlank()) {
            return;
        }
        for (String pair : body.split("\\|")) {
            int eq = pair.indexOf('=');
            // eq > 0 requires a non-empty key, so pairs with no '=' or with '=' first are dropped.
            // The value runs to the end of the pair and keeps any further '=' signs.
            if (eq > 0) {
                into.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }
}
