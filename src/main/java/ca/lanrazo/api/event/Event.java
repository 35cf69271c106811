package ca.lanrazo.api.event;

/**
 * A decoded inbound server frame. {@link EventDecoder} turns the raw
 * {@code {type, project_id, revision, ts, data}} JSON envelope into one of
 * these carriers so consumers switch on the type rather than poking at
 * {@link com.fasterxml.jackson.databind.JsonNode}.
 *
 * <p>Frames it does not model decode into the generic {@link ProjectEvent}
 * bucket.
 */
public sealed interface Event permits Ack, ErrorFrame, ProjectEvent, JobEvent, LibraryEvent, ProjectsEvent {
    /**
     * Discriminator string matching the envelope's type field, or the fixed tag for Ack and
     * ErrorFrame.
     */
    String type();
}
