package ca.lanrazo.server.api.http;

import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request timing + slow-request logging.
 *
 * <p>A before/after pair stamps a start time as a request attribute and, on
 * completion, emits a single log line (method, path, status, duration-ms).
 * Requests at or above the slow threshold are logged at {@code WARN};
 * everything else lands at {@code DEBUG}.
 *
 * <p>The slow threshold is configurable via {@code LANRAZO_SLOW_REQUEST_MS}
 * (milliseconds), defaulting to 200ms. A non-positive or unparseable value
 * falls back to the default so a typo can't silently disable slow-request
 * logging.
 *
 * <p>The pure decision — {@link #isSlow} — is package-private and unit-testable
 * without spinning up HTTP; {@link #before}/{@link #after} are the thin Javalin
 * adapters that time the request and emit the log line.
 */
public final class RequestTiming {

    private static final Logger LOG = LoggerFactory.getLogger(RequestTiming.class);

    /** ctx attribute holding the nanoTime the request started. */
    private static final String START_ATTR = "mc.requestStartNanos";

    /**
     * Also the fallback whenever the configured value is blank, zero, negative or unparseable.
     */
    public static final long DEFAULT_SLOW_MS = 200L;

    private final long slowThresholdMs;

    public RequestTiming(long slowThresholdMs) {
        this.slowThresholdMs = slowThresholdMs;
    }

    /**
     * A timing helper configured from {@code LANRAZO_SLOW_REQUEST_MS} (default
     * {@value #DEFAULT_SLOW_MS}ms). A non-positive / unparseable value keeps the
     * default.
     */
    public static RequestTiming fromEnv() {
        return new RequestTiming(resolveThresholdMs());
    }

    /**
     * Resolve the slow-request threshold — the {@code lanrazo.slowRequestMs}
     * system property first, then the {@code LANRAZO_SLOW_REQUEST_MS}
     * environment variable — defaulting to {@value #DEFAULT_SLOW_MS}ms. A
     * non-positive / unparseable value keeps the default.
     */
    static long resolveThresholdMs() {
        String raw = System.getProperty("lanrazo.slowRequestMs");
        // The system property wins over the environment variable; a blank property defers to the
        // env.
        if (raw == null || raw.isBlank()) raw = System.getenv("LANRAZO_SLOW_REQUEST_MS");
        if (raw == null || raw.isBlank()) return DEFAULT_SLOW_MS;
        try {
            long parsed = Long.parseLong(raw.trim());
            // "0" or "-5" give 200, so a bad setting can never turn off slow logging.
            return parsed > 0 ? parsed : DEFAULT_SLOW_MS;
        } catch (NumberFormatException e) {
            return DEFAULT_SLOW_MS;
        }
    }

    /** The configured slow-request threshold (ms). */
    public long thresholdMs() {
        return slowThresholdMs;
    }

    /**
     * Pure decision: is a request that took {@code ms} milliseconds "slow"?
     * Inclusive at the threshold (a request exactly at the threshold is slow).
     */
    boolean isSlow(long ms) {
        return ms >= slowThresholdMs;
    }

    /** Before-handler: stamp the monotonic start time so {@link #after} can measure. */
    public void before(Context ctx) {
        // nanoTime is monotonic, so the measurement is unaffected by wall-clock changes.
        ctx.attribute(START_ATTR, System.nanoTime());
    }

    /**
     * After-handler: measure the elapsed time and emit a log line —
     * {@code WARN} when slow, {@code DEBUG} otherwise. A no-op if no start
     * time was recorded.
     */
    public void after(Context ctx) {
        Long start = ctx.attribute(START_ATTR);
        // Happens when before() didn't run for this request, for example when another
        // before-handler short-circuited first.
        if (start == null) return;
        // Integer division truncates: 1,999,999 ns counts as 1 ms.
        long ms = (System.nanoTime() - start) / 1_000_000L;
        if (isSlow(ms)) {
            LOG.warn("slow request: {} {} -> {} in {}ms (threshold {}ms)",
                    ctx.method(), ctx.path(), ctx.statusCode(), ms, slowThresholdMs);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("request: {} {} -> {} in {}ms",
                    ctx.method(), ctx.path(), ctx.statusCode(), ms);
        }
    }
}
