package ca.lanrazo.cam.persistence.library;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages versioned default inserts for the library database.
 *
 * <p>Reads version-tagged SQL files from {@code defaults/library/V1.sql}, {@code V2.sql}, etc.,
 * and executes any versions beyond the one recorded under {@link #VERSION_KEY} in
 * {@code library_version}.
 */
final class LibraryDefaults {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryDefaults.class);

    private static final String RESOURCE_PREFIX = "defaults/library/V";
    private static final String RESOURCE_SUFFIX = ".sql";
    private static final String VERSION_KEY = "defaults_version";

    private final Connection conn;

    LibraryDefaults(Connection conn) {
        this.conn = conn;
    }

    /**
     * Reads the current defaults version from the database, then attempts to load
     * and execute sequentially numbered resource files starting from the next version.
     * Stops when a resource file is not found on the classpath.
     */
    void applyDefaults() throws SQLException {
        // Starts one past the stored version, so scripts already applied are not run again.
        int applied = 0;
        int version = getCurrentVersion() + 1;
        // Version numbers must have no gaps. The first missing resource ends the loop, so a later
        // file after a gap is never reached.
        while (true) {
            String sql = LibrarySql.loadResource(RESOURCE_PREFIX + version + RESOURCE_SUFFIX);
            if (sql == null) break;
            LOG.info("Applying library defaults version {}", version);
            executeScript(sql);
            applied++;
            version++;
        }
        if (applied > 0) {
            LOG.info("Applied {} default version(s) to library", applied);
        }
    }

    /**
     * Queries {@code library_version} for the current defaults version. Returns 0 if absent or unparseable.
     */
    int getCurrentVersion() throws SQLException {
        try (var ps = conn.prepareStatement(
                "SELECT value FROM library_version WHERE key = ?")) {
            ps.setString(1, VERSION_KEY);
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    try {
                        return Integer.parseInt(rs.getString("value"));
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Re-executes all embedded default versions from V1 onward.
     */
    void reapplyEmbedded() throws SQLException {
        int version = 1;
        while (true) {
            String sql = LibrarySql.loadResource(RESOURCE_PREFIX + version + RESOURCE_SUFFIX);
            if (sql == null) break;
            executeScript(sql);
            version++;
        }
    }

    /**
     * Whole lines starting with "--" are dropped, but comments after code on the same line are
     * kept. Statements are split on every ";", including one inside a string literal.
     */
    void executeScript(String sql) throws SQLException {
        var cleaned = sql.lines()
                .filter(line -> !line.trim().startsWith("--"))
                .collect(Collectors.joining("\n"));
        try (var stmt = conn.createStatement()) {
            for (String statement : cleaned.split(";")) {
                String trimmed = statement.trim();
                if (!trimmed.isEmpty()) {
                    stmt.execute(trimmed);
                }
            }
        }
    }
}
