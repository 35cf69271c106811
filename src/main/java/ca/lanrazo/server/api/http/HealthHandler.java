package ca.lanrazo.server.api.http;

import io.javalin.http.Context;
import io.javalin.http.Handler;

import java.time.Duration;
import java.time.Instant;
import java.util.function.LongSupplier;

/**
 * Health endpoint reporting status and uptime. The uptime source is
 * injectable; {@link #since} measures it from a start {@link Instant}.
 */
public final class HealthHandler implements Handler {

    private final LongSupplier uptimeMs;

    public HealthHandler(LongSupplier uptimeMs) {
        this.uptimeMs = uptimeMs;
    }

    public static HealthHandler since(Instant startedAt) {
        // Measured from the injected start instant on every call, so uptime grows per request; a
        // start in the future gives a negative value.
        return new HealthHandler(() -> Duration.between(startedAt, Instant.now()).toMillis());
    }

    @Override
    public void handle(Context ctx) {
        // The uptime supplier is read on each request, not cached.
        ctx.json(new HealthResponse("ok", uptimeMs.getAsLong()));
    }

    public record HealthResponse(String status, long uptimeMs) {
    }
}
