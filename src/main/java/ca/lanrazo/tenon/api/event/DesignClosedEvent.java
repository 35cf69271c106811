/*
 * Carries a design-closed event; forDesign fills type with TYPE, so only the id varies.
 */
package ca.lanrazo.tenon.api.event;

/** {@code {"type":"design-closed","id":"…"}} — the design was closed. */
public record DesignClosedEvent(String type, String id) {
    public static final String TYPE = "design-closed";

    public static DesignClosedEvent forDesign(String id) {
        return new DesignClosedEvent(TYPE, id);
    }
}
