/*
 * Carries one design-progress event; forDesign sets type to TYPE and passes the stage and the done
 * and total counts through unchanged.
 */
package ca.lanrazo.tenon.api.event;

/** {@code {"type":"design-progress","id":"…","stage":"…","done":n,"total":m}} — progress of a design. */
public record DesignProgressEvent(String type, String id, String stage, int done, int total) {
    public static final String TYPE = "design-progress";

    public static DesignProgressEvent forDesign(String id, String stage, int done, int total) {
        return new DesignProgressEvent(TYPE, id, stage, done, total);
    }
}
