package ca.lanrazo.tenon.server.design;

import java.util.Locale;
import java.util.Set;

/**
 * File-name stems for the per-part STEP files: a part role reduced to a lowercase slug, and a
 * stem made unique against the names already taken in the bundle.
 */
final class StepNames {

    private StepNames() {}

    /**
     * The role as a file-name slug: lowercase, every run of other characters turned into one
     * {@code -}, no leading or trailing dash. A role with nothing left reads as {@code part}.
     */
    static String slug(String role) {
        // A null role gets the same treatment as one with no usable characters, so it comes back
        // as part.
        String s = role == null ? "" : role.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "part" : s;
    }

    /**
     * {@code stem} itself when it is free, else {@code stem-2}, {@code stem-3}, … — the first free
     * one. The returned stem is added to {@code taken}.
     */
    static String unique(Set<String> taken, String stem) {
        // Set.add both tests and reserves the name in one call, so two parts with the same role
        // never share a stem.
        if (taken.add(stem)) {
            return stem;
        }
        // Counting starts at 2, so the bare stem is the first copy. With part and part-2 taken,
        // this returns part-3.
        for (int n = 2; ; n++) {
            String candidate = stem + "-" + n;
            if (taken.add(candidate)) {
                return candidate;
            }
        }
    }
}
