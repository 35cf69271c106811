package ca.lanrazo.tenon.client;

import ca.lanrazo.tenon.api.event.DesignClosedEvent;
import ca.lanrazo.tenon.api.event.DesignProgressEvent;
import ca.lanrazo.tenon.api.event.DesignUpdatedEvent;

/**
 * Receives push events from a {@link DesignSubscription}. Every method has a no-op default, so
 * override only the events you care about.
 *
 * <p>Listener callbacks run serially on the subscription's single dispatcher thread. A listener that
 * throws is caught and logged; it does not kill the subscription. Keep callbacks non-blocking (hand
 * long work off to your own executor) so later events are not held up.</p>
 */
public interface DesignListener {

    /** A design changed. */
    default void onDesignUpdated(DesignUpdatedEvent event) {}

    /** Progress from a running design operation. */
    default void onDesignProgress(DesignProgressEvent event) {}

    /**
     * The design was closed. After delivering this, the subscription closes itself and stops
     * reconnecting (see {@link DesignSubscription#close()}).
     */
    default void onDesignClosed(DesignClosedEvent event) {}
}
