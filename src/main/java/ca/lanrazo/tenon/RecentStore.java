package ca.lanrazo.tenon;

import java.nio.file.Path;

/**
 * Where the Open Recent list is kept: {@code ~/.tenon/recent-files.txt}, one path per line (the
 * text form of {@link ca.lanrazo.tenon.ui.RecentFiles}).
 */
final class RecentStore {

    private RecentStore() { }

    /** The store file; it and its directory may not exist yet. */
    static Path path() {
        // This is resolved from user.home on every call. Nothing is created here.
        return Path.of(System.getProperty("user.home"), ".tenon", "recent-files.txt");
    }
}
