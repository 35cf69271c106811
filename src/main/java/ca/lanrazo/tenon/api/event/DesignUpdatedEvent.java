/*
 * Carries a design-updated event with its revision and sizing report; forDesign fixes type to
 * TYPE.
 */
package ca.lanrazo.tenon.api.event;

import ca.lanrazo.tenon.api.SizingReport;

/** {@code {"type":"design-updated","id":"…","revision":3,"sheet_summary":{…}}} — a design changed. */
public record DesignUpdatedEvent(
        String type, String id, int revision, SizingReport sheetSummary) {
    /**
     * Compared with each incoming frame's type field to choose this record for decoding.
     */
    public static final String TYPE = "design-updated";

    public static DesignUpdatedEvent forDesign(String id, int revision, SizingReport sheetSummary) {
        return new DesignUpdatedEvent(TYPE, id, revision, sheetSummary);
    }
}
