package ca.lanrazo.server;

import ca.lanrazo.server.config.ServerConfig;

import io.javalin.Javalin;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server entry point: starts the app on the configured port. Clients can poll
 * {@code GET /health} for readiness.
 */
public final class ServerMain {

    private static final Logger LOG = LoggerFactory.getLogger(ServerMain.class);

    private ServerMain() {}

    public static void main(String[] args) {
        ServerConfig config = ServerConfig.fromEnvironment();
        // start() binds the port here; a failure to bind throws out of main before the shutdown
        // hook is added.
        Javalin app = Server.create(config, Instant.now()).start(config.port());
        // Stop the app on JVM shutdown so its serverStopped cleanup runs.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("Shutting down");
            app.stop();
        }, "lanrazo-server-shutdown"));
        LOG.info("Listening on http://localhost:{}", config.port());
    }
}
