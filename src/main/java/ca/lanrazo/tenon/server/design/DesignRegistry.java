package ca.lanrazo.tenon.server.design;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of live design sessions. In-memory — sessions die with the JVM. Safe for
 * concurrent requests.
 */
public final class DesignRegistry {

  private final ConcurrentMap<String, DesignSession> sessions = new ConcurrentHashMap<>();
  private final DesignListener listener;

  public DesignRegistry() {
    this(DesignListener.NONE);
  }

  /** A registry that reports session changes to {@code listener} (see {@link DesignListener}). */
  public DesignRegistry(DesignListener listener) {
    // Null becomes NONE so callers never null-check the listener.
    this.listener = listener == null ? DesignListener.NONE : listener;
  }

  public DesignSession create() {
    String id = UUID.randomUUID().toString();
    DesignSession session = new DesignSession(id, listener);
    sessions.put(id, session);
    return session;
  }

  public Optional<DesignSession> get(String id) {
    return Optional.ofNullable(sessions.get(id));
  }

  /**
   * Close a session. Returns true if it existed. Notifies {@link DesignListener#onClosed} when a
   * session was removed.
   */
  public boolean close(String id) {
    // Notify only on an actual removal, so a repeated close fires onClosed once.
    boolean removed = sessions.remove(id) != null;
    if (removed) {
      listener.onClosed(id);
    }
    return removed;
  }
}
