package ca.lanrazo.client;

import ca.lanrazo.api.event.Event;

/** One actionable item off the event stream consumer's queue. */
sealed interface StreamItem permits StreamItem.Frame, StreamItem.Reconnected, StreamItem.Closed {
    record Frame(Event event) implements StreamItem {}

    /** The stream reconnected. */
    record Reconnected(long sinceRevision) implements StreamItem {}

    /**
     * code and reason as given when the socket closed.
     */
    record Closed(int code, String reason) implements StreamItem {}
}
