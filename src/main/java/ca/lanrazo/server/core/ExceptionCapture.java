package ca.lanrazo.server.core;

import ca.lanrazo.api.dto.CapturedExceptionDto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central, server-side capture of caught exceptions (debug observability).
 *
 * <p>Exceptions are recorded <b>out of band</b>: {@link #capture} stores a {@link CapturedExceptionDto}
 * in a process-wide {@link ExceptionStore} and logs it, without touching any project event log.
 * Optionally it is also pushed to an emitter (see {@link #install}).
 *
 * <p>Until {@link #install} is called a default {@link ExceptionStore} and a no-op emitter are used, so
 * the code paths that report exceptions work even when nothing has been installed.
 */
public final class ExceptionCapture {
    private ExceptionCapture() {}

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionCapture.class);

    /** Process-wide store; a default store until {@link #install} swaps in another. */
    private static volatile ExceptionStore store = new ExceptionStore();

    /** Optional live emit target; a no-op until {@link #install}. */
    private static volatile Consumer<CapturedExceptionDto> emitter = dto -> {};

    /** Maximum cause-chain depth walked, so a self-referential cause cannot loop. */
    private static final int MAX_CAUSE_DEPTH = 32;

    /** Swap in the given store and emit target. */
    public static void install(ExceptionStore liveStore, Consumer<CapturedExceptionDto> liveEmitter) {
        store = liveStore;
        emitter = liveEmitter;
    }

    /** The current store. */
    public static ExceptionStore store() {
        return store;
    }

    /**
     * Swap in a fresh, EMPTY store and a no-op emitter, discarding any records accumulated so far -
     * for test isolation.
     */
    public static void reset() {
        store = new ExceptionStore();
        emitter = dto -> {};
    }

    /**
     * Record a caught exception: stamp a fresh id, store it, log it, and push it to the emitter, then
     * return the record. {@code context} is an optional structured snapshot supplied by the callsite; it
     * is copied into the DTO. A failure in the emitter is swallowed so it cannot mask the original
     * exception.
     */
    public static CapturedExceptionDto capture(
            String source, @Nullable String projectId, Throwable t, @Nullable Map<String, Object> context) {
        // Read once so the id and the add go to the same store even if install runs concurrently.
        ExceptionStore target = store;
        CapturedExceptionDto dto = new CapturedExceptionDto(
                target.nextId(),
                System.currentTimeMillis(),
                source,
                projectId,
                t.getClass().getName(),
                t.getMessage(),
                originatesInLibCam(t),
                stackTraceOf(t),
                causesOf(t),
                context == null ? Map.of() : new LinkedHashMap<>(context));
        target.add(dto);
        // Exceptions with a frame in ca.lanrazo.cam.* log at error; all others at warn.
        if (dto.libcamOrigin()) {
            LOG.error(
                    "Captured exception [{}] from {} (project={}): {}",
                    dto.id(), source, projectId, t.toString(), t);
        } else {
            LOG.warn(
                    "Captured exception [{}] from {} (project={}): {}",
                    dto.id(), source, projectId, t.toString(), t);
        }
        try {
            emitter.accept(dto);
        } catch (RuntimeException ignored) {
            // A diagnostic push failure must not throw out of the capture path.
        }
        return dto;
    }

    private static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The cause chain, excluding {@code t} itself, walked defensively (cycle guard + depth cap). */
    private static List<CapturedExceptionDto.Cause> causesOf(Throwable t) {
        List<CapturedExceptionDto.Cause> out = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Seeding with t stops a cause that points back to t from being listed as its own cause.
        seen.add(t);
        Throwable c = t.getCause();
        for (int depth = 0; c != null && depth < MAX_CAUSE_DEPTH && seen.add(c); depth++, c = c.getCause()) {
            out.add(new CapturedExceptionDto.Cause(c.getClass().getName(), c.getMessage()));
        }
        return out;
    }

    /**
     * Whether any frame in the throwable or its cause chain belongs to a {@code ca.lanrazo.cam.*}
     * package.
     */
    private static boolean originatesInLibCam(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // Starts at t itself, unlike causesOf, so t's own frames count too.
        for (Throwable c = t; c != null && depth < MAX_CAUSE_DEPTH && seen.add(c); depth++, c = c.getCause()) {
            for (StackTraceElement el : c.getStackTrace()) {
                if (el.getClassName().startsWith("ca.lanrazo.cam.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
