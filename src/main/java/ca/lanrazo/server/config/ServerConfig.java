package ca.lanrazo.server.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Server configuration resolved once at startup from environment variables.
 *
 * <p>Reads:
 * <ul>
 *   <li>{@code LANRAZO_PORT} - the HTTP port, default {@link #DEFAULT_PORT}. Must be an integer in
 *       {@code [1, 65535]}.</li>
 *   <li>{@code LANRAZO_LIBRARY_DB} - path to the library database file. Default
 *       {@code ~/.lanrazo/library.db}.</li>
 *   <li>{@code LANRAZO_DISCONNECT_GRACE} - the disconnect grace window in seconds, default
 *       {@link #DEFAULT_DISCONNECT_GRACE}.</li>
 *   <li>{@code LANRAZO_MAX_REQUEST_SIZE} - the HTTP body size cap in bytes, default
 *       {@link #DEFAULT_MAX_REQUEST_SIZE}.</li>
 * </ul>
 *
 * <p>Parsing goes through {@link #forTesting(Function, Path)} so it is unit-testable without touching
 * the real process environment.
 */
public record ServerConfig(
        int port, Path libraryDbPath, Duration autosaveDebounce,
        Duration idempotencyTtl, int idempotencyMaxEntries,
        Duration reaperIdleTtl, Duration reaperSweepInterval,
        Duration disconnectGrace, Duration graceSweepInterval,
        long maxRequestSize) {

    /** The default lanrazo HTTP port. */
    public static final int DEFAULT_PORT = 8787;

    /** Default autosave debounce window. */
    public static final Duration DEFAULT_AUTOSAVE_DEBOUNCE = Duration.ofSeconds(5);

    /** How long an idempotency entry is retained. */
    public static final Duration DEFAULT_IDEMPOTENCY_TTL = Duration.ofMinutes(10);

    /** Hard size cap for the idempotency table. */
    public static final int DEFAULT_IDEMPOTENCY_MAX_ENTRIES = 10_000;

    /** Default idle TTL for the zero-connection session reaper. */
    public static final Duration DEFAULT_REAPER_IDLE_TTL = Duration.ofMinutes(15);

    /** Default reaper sweep interval. */
    public static final Duration DEFAULT_REAPER_SWEEP_INTERVAL = Duration.ofMinutes(1);

    /** Default window a session whose last WebSocket just dropped is held open. */
    public static final Duration DEFAULT_DISCONNECT_GRACE = Duration.ofSeconds(30);

    /**
     * Default disconnect-grace sweep interval. Much shorter than
     * {@link #DEFAULT_REAPER_SWEEP_INTERVAL} so a session's grace deadline is not overshot by a long
     * interval.
     */
    public static final Duration DEFAULT_GRACE_SWEEP_INTERVAL = Duration.ofSeconds(5);

    /** Default HTTP body size cap: 32 MiB. Overridable via {@code LANRAZO_MAX_REQUEST_SIZE}. */
    public static final long DEFAULT_MAX_REQUEST_SIZE = 32L * 1024 * 1024;

    /**
     * Resolved against the home directory, giving for example /home/u/.lanrazo/library.db.
     */
    private static final String DEFAULT_LIBRARY_DB_SUBPATH = ".lanrazo/library.db";

    private static final String ENV_PORT = "LANRAZO_PORT";
    private static final String ENV_LIBRARY_DB = "LANRAZO_LIBRARY_DB";
    private static final String ENV_DISCONNECT_GRACE = "LANRAZO_DISCONNECT_GRACE";
    private static final String ENV_MAX_REQUEST_SIZE = "LANRAZO_MAX_REQUEST_SIZE";

    /** Convenience constructor with default values for all remaining fields. */
    public ServerConfig(int port, Path libraryDbPath) {
        this(port, libraryDbPath, DEFAULT_AUTOSAVE_DEBOUNCE);
    }

    public ServerConfig(int port, Path libraryDbPath, Duration autosaveDebounce) {
        this(port, libraryDbPath, autosaveDebounce, DEFAULT_IDEMPOTENCY_TTL, DEFAULT_IDEMPOTENCY_MAX_ENTRIES,
                DEFAULT_REAPER_IDLE_TTL, DEFAULT_REAPER_SWEEP_INTERVAL, DEFAULT_DISCONNECT_GRACE,
                DEFAULT_GRACE_SWEEP_INTERVAL, DEFAULT_MAX_REQUEST_SIZE);
    }

    /**
     * Return a copy of this config with {@code maxRequestSize} replaced; all other fields are preserved
     * unchanged.
     */
    public ServerConfig withMaxRequestSize(long bytes) {
        return new ServerConfig(port, libraryDbPath, autosaveDebounce, idempotencyTtl, idempotencyMaxEntries,
                reaperIdleTtl, reaperSweepInterval, disconnectGrace, graceSweepInterval, bytes);
    }

    /** Resolve configuration from the real process environment and home directory. */
    public static ServerConfig fromEnvironment() {
        // If user.home is unset, Paths.get throws on null before any variable is parsed.
        return forTesting(System::getenv, Paths.get(System.getProperty("user.home")));
    }

    /** Parse configuration from a supplied environment getter and home directory - the test seam. */
    static ServerConfig forTesting(Function<String, String> env, Path home) {
        // The order only changes which invalid variable is reported first; each failure throws and
        // aborts startup.
        int port = parsePort(env.apply(ENV_PORT));
        Path libraryDbPath = parseLibraryDb(env.apply(ENV_LIBRARY_DB), home);
        Duration disconnectGrace = parseDisconnectGrace(env.apply(ENV_DISCONNECT_GRACE));
        long maxRequestSize = parseMaxRequestSize(env.apply(ENV_MAX_REQUEST_SIZE));
        // Only port, database path, grace and body cap come from the environment; every other
        // field stays at its default.
        return new ServerConfig(port, libraryDbPath, DEFAULT_AUTOSAVE_DEBOUNCE, DEFAULT_IDEMPOTENCY_TTL,
                DEFAULT_IDEMPOTENCY_MAX_ENTRIES, DEFAULT_REAPER_IDLE_TTL, DEFAULT_REAPER_SWEEP_INTERVAL,
                disconnectGrace, DEFAULT_GRACE_SWEEP_INTERVAL, maxRequestSize);
    }

    /** Parse the port: absent/blank falls back to the default; otherwise it must be an integer in [1, 65535]. */
    private static int parsePort(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_PORT;
        }
        String trimmed = raw.trim();
        long parsed;
        try {
            // Parsed as long so a value like 99999999999 is reported as out of range rather than
            // as a non-integer.
            parsed = Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("LANRAZO_PORT must be an integer, got: " + raw, e);
        }
        if (parsed < 1 || parsed > 65_535) {
            throw new IllegalArgumentException("LANRAZO_PORT must be in [1, 65535], got: " + parsed);
        }
        // Safe to narrow: the range check has just bounded the value to at most 65535.
        return (int) parsed;
    }

    /** Parse the library database path: a supplied non-blank value is used as-is, otherwise the default under {@code home}. */
    private static Path parseLibraryDb(@Nullable String raw, Path home) {
        if (raw == null || raw.isBlank()) {
            return home.resolve(DEFAULT_LIBRARY_DB_SUBPATH);
        }
        // Used as given, without trimming; a relative path resolves against the working directory.
        return Paths.get(raw);
    }

    /**
     * Parse the HTTP body size cap: absent/blank falls back to {@link #DEFAULT_MAX_REQUEST_SIZE};
     * otherwise it must be a positive integer number of bytes.
     */
    private static long parseMaxRequestSize(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_MAX_REQUEST_SIZE;
        }
        long bytes;
        try {
            bytes = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "LANRAZO_MAX_REQUEST_SIZE must be an integer number of bytes, got: " + raw, e);
        }
        // Zero is refused as well as negatives, so the cap always admits at least a 1-byte body.
        if (bytes < 1) {
            throw new IllegalArgumentException("LANRAZO_MAX_REQUEST_SIZE must be at least 1 byte, got: " + bytes);
        }
        return bytes;
    }

    /**
     * Parse the disconnect-grace window's length: absent/blank falls back to
     * {@link #DEFAULT_DISCONNECT_GRACE}; otherwise it must be a positive integer number of seconds. A
     * non-numeric or zero/negative value fails at startup rather than being silently coerced.
     */
    private static Duration parseDisconnectGrace(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_DISCONNECT_GRACE;
        }
        long seconds;
        try {
            seconds = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "LANRAZO_DISCONNECT_GRACE must be an integer number of seconds, got: " + raw, e);
        }
        if (seconds < 1) {
            throw new IllegalArgumentException(
                    "LANRAZO_DISCONNECT_GRACE must be at least 1 second, got: " + seconds);
        }
        // For example, "45" gives a 45-second grace window.
        return Duration.ofSeconds(seconds);
    }
}
