package ca.lanrazo.server.api.ws;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Periodic ping scheduler.
 *
 *  <p>Every {@link #interval}, sends a ping to every live subscriber. If a subscriber has not
 *  sent a pong within {@code missesAllowed * interval}, the socket is assumed dead and the
 *  subscriber is closed + removed from the subscriber maps. */
public final class Heartbeat {

  private static final Logger LOG = LoggerFactory.getLogger(Heartbeat.class);

  /** Default heartbeat interval (30 seconds). */
  private static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(30);

  /** Default misses tolerance (3 consecutive misses = 90 seconds). */
  private static final int DEFAULT_MISSES = 3;

  private final EventSocket socket;
  private final Duration interval;
  private final int missesAllowed;
  private final Clock clock;
  private final ScheduledExecutorService scheduler;

  public Heartbeat(EventSocket socket) {
    this(socket, DEFAULT_INTERVAL, DEFAULT_MISSES, Clock.systemUTC());
  }

  public Heartbeat(EventSocket socket, Duration interval, int missesAllowed, Clock clock) {
    // A zero or negative period would make scheduleAtFixedRate throw.
    if (interval.isZero() || interval.isNegative()) {
      throw new IllegalArgumentException("interval must be positive");
    }
    if (missesAllowed < 1) {
      throw new IllegalArgumentException("missesAllowed must be at least 1");
    }
    this.socket = socket;
    this.interval = interval;
    this.missesAllowed = missesAllowed;
    this.clock = clock;
    // Daemon thread, so a missing shutdown() call does not keep the JVM alive.
    this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "lanrazo-ws-heartbeat");
      t.setDaemon(true);
      return t;
    });
  }

  /** Starts the periodic ping loop. */
  public void start() {
    scheduler.scheduleAtFixedRate(
        () -> {
          try {
            tick();
          } catch (RuntimeException e) {
            LOG.warn("Heartbeat tick failed: {}", e.getMessage());
          }
        },
        interval.toMillis(),
        interval.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  /** Runs one heartbeat round: closes subscribers past the pong cutoff and pings the rest. */
  void tick() {
    Instant now = clock.instant();
    // With the defaults, 30 s times 3 misses: a subscriber whose last pong is older than now minus
    // 90 s is dropped.
    Instant cutoff = now.minus(interval.multipliedBy(missesAllowed));

    // Iterates a copy, so removing subscribers inside the loop is allowed.
    for (Subscriber sub : socket.allSubscribers()) {
      if (sub.isClosed()) continue;

      // A timestamp exactly at the cutoff is still kept.
      if (sub.lastPongAt().isBefore(cutoff)) {
        // Missed too many pongs — assume dead socket.
        sub.failClose();
        socket.removeSubscriber(sub);
        continue;
      }

      // Send a ping.
      sub.enqueue(FrameCodec.encode(new ServerFrame.Ping(now)));
    }
  }

  /** Stops the scheduler, waiting briefly before forcing it down. */
  public void shutdown() {
    scheduler.shutdown();
    try {
      // Waits up to 5 s for a running tick before interrupting it.
      if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
      }
    } catch (InterruptedException e) {
      scheduler.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
