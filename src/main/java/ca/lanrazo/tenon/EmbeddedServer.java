package ca.lanrazo.tenon;

import ca.lanrazo.tenon.server.Server;

import io.javalin.Javalin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The daemon this app connects to. By default it runs {@code tenon-server} itself,
 * on a fixed well-known port, so launching the app is enough. An external instance
 * can be attached to instead, by URL.
 *
 * <p>Only a server this app started is ever stopped: a daemon adopted by URL or
 * found already answering on the port is left running. {@link #owned} records
 * which case we are in and {@link #stop()} checks it.
 */
final class EmbeddedServer {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedServer.class);

    /** Fixed port used unless {@code TENON_PORT} overrides it. */
    private static final int DEFAULT_PORT = 8788;

    /**
     * Kept short so that a dead port delays startup by about half a second at most.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofMillis(500);

    /**
     * Null when the daemon was adopted rather than started; stop() relies on that.
     */
    private final Javalin owned;
    private final String url;

    private EmbeddedServer(Javalin owned, String url) {
        this.owned = owned;
        this.url = url;
    }

    /**
     * {@code TENON_API_URL} adopts an instance that is already running (never
     * stopped); otherwise own one on the fixed port.
     */
    static EmbeddedServer connect(String externalUrl) {
        if (externalUrl == null || externalUrl.isBlank()) {
            return own();
        }
        LOG.info("TENON_API_URL={} set — attaching to it (never stopped by this app)", externalUrl);
        return attach(externalUrl);
    }

    /** Adopt a reachable instance on {@link #fixedPort()}, else own a fresh one there. */
    static EmbeddedServer own() {
        return own(fixedPort());
    }

    /**
     * Adopt whatever answers on {@code port}. Otherwise start our own; if the port
     * is held by something that does not answer {@code /health}, fall back to an
     * ephemeral port.
     */
    static EmbeddedServer own(int port) {
        String base = "http://localhost:" + port;
        // Something already answering /health is used as is, so two app instances share one daemon
        // instead of competing for the port.
        if (isReachable(base)) {
            LOG.info("tenon-server already answering at {} — attaching to it (not owned; will not be stopped by this app; kill it yourself for a fresh instance)", base);
            return attach(base);
        }
        try {
            Javalin app = Server.create().start(port);
            LOG.info("started tenon-server owned at {}", base);
            return ownedAt(app, base);
        } catch (RuntimeException portTaken) {
            // Port 0 asks the OS for a free port; the real number is read back from
            // fallback.port().
            Javalin fallback = Server.create().start(0);
            String fallbackBase = "http://localhost:" + fallback.port();
            LOG.warn("port {} is held by an unreachable process; falling back to an owned tenon-server at {}", port, fallbackBase);
            return ownedAt(fallback, fallbackBase);
        }
    }

    static EmbeddedServer attach(String url) {
        return new EmbeddedServer(null, url);
    }

    String url() {
        return url;
    }

    /** Stops the server only when this app started it. */
    void stop() {
        if (owned != null) {
            owned.stop();
            LOG.info("stopped owned tenon-server at {}", url);
        }
    }

    /**
     * Every owned server registers a shutdown hook. An explicit stop() followed by JVM exit
     * therefore stops the server twice.
     */
    private static EmbeddedServer ownedAt(Javalin app, String url) {
        // Also stop the owned server when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(app::stop, "tenon-server-stop"));
        return new EmbeddedServer(app, url);
    }

    /**
     * A blank or non-numeric TENON_PORT falls back to 8788. Numbers outside 0..65535 are not
     * rejected here.
     */
    private static int fixedPort() {
        String raw = System.getenv("TENON_PORT");
        if (raw == null || raw.isBlank()) {
            return DEFAULT_PORT;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    private static boolean isReachable(String url) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/health"))
                .timeout(PROBE_TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<Void> response = HttpClient.newBuilder()
                    .connectTimeout(PROBE_TIMEOUT)
                    .build()
                    .send(request, HttpResponse.BodyHandlers.discarding());
            // Only 200 counts; any other status, such as 404 from an unrelated service, means not
            // reachable.
            return response.statusCode() == 200;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
