/*
 * Collects svg and font contents while a design is written, storing each distinct content once
 * under a hash-based key and handing back an "asset:" reference in its place. embedSvg and
 * embedFont first get the content: inline svg is used as is, a font data URI is stripped to its
 * base64 part, and anything else is read as a file path. put then stores the entry. A path that
 * cannot be read comes back unchanged and adds nothing. toYaml gives the entries in key order for
 * the assets block.
 */
package ca.lanrazo.generative.io;

import ca.lanrazo.generative.mark.Decal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class AssetCollector {
    // Deterministic by content key, so two inline svgs with different whitespace stay distinct.
    private final Map<String, Map<String, Object>> byKey = new TreeMap<>();

    String embedSvg(String payload) {
        String content;
        if (Decal.isInlineSvg(payload)) {
            content = payload;
        } else {
            try {
                content = Files.readString(Path.of(payload));
            } catch (IOException missing) {
                // An unreadable path stays in the row as written instead of becoming a reference.
                return payload;
            }
        }
        return put(content, "svg", "text");
    }

    String embedFont(String font) {
        String base64;
        if (font.startsWith(Assets.FONT_PREFIX)) {
            // Only the base64 part is stored, and Assets.materialize puts the prefix back.
            base64 = font.substring(Assets.FONT_PREFIX.length());
        } else {
            try {
                base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(font)));
            } catch (IOException missing) {
                return font;
            }
        }
        return put(base64, "font", "base64");
    }

    private String put(String content, String type, String encoding) {
        String key = "sha256-" + hash(content);
        // computeIfAbsent keeps the first entry for a key, so the same svg used by two decals is
        // stored once and both rows get the same reference.
        byKey.computeIfAbsent(key, k -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", type);
            entry.put("encoding", encoding);
            entry.put("data", content);
            return entry;
        });
        return Assets.REF_PREFIX + key;
    }

    private static String hash(String content) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(content.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes are kept, so the key is "sha256-" followed
            // by 16 hex digits.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 not available", impossible);
        }
    }

    boolean isEmpty() {
        return byKey.isEmpty();
    }

    Map<String, Object> toYaml() {
        // A new outer map is returned, with the entries in the TreeMap's sorted key order.
        return new LinkedHashMap<>(byKey);
    }
}
