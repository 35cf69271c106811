package ca.lanrazo.tenon.server.design;

import ca.lanrazo.tenon.api.SizingReport;

/**
 * Notified of session lifecycle events, so a deployment can react to changes
 * (push version signals to collaborators, refresh a cache, write an audit entry) without the
 * toolkit baking in any delivery mechanism. The listener is invoked synchronously AFTER each
 * mutation, so an observer learns of a change only once it is committed; the default
 * {@link #NONE} does nothing.
 */
public interface DesignListener {

  /** A listener that reacts to nothing — the default for bare registries and tests. */
  DesignListener NONE = new DesignListener() {
    // Both callbacks are no-ops; onProgress already has a default body.
    public void onRevision(String designId, int revision, SizingReport summary) {}
    public void onClosed(String designId) {}
  };

  /** A session's content changed and reached {@code revision}. */
  void onRevision(String designId, int revision, SizingReport summary);

  /**
   * Live progress for a long export of {@code designId}: {@code stage} is the phase name, {@code
   * done}/{@code total} an item count.
   */
  default void onProgress(String designId, String stage, int done, int total) {}

  /** The session {@code designId} was closed. */
  void onClosed(String designId);
}
