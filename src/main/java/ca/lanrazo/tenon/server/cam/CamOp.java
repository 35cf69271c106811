package ca.lanrazo.tenon.server.cam;

/**
 * One CAM operation planned for a panel: what it does, the LanraZo tool preset it cuts with, and
 * the {@code class} glob of the panel-SVG paths it works on (the export tags every path with its
 * layer and role, e.g. {@code cut contour_outside …}).
 */
public record CamOp(Kind kind, String name, String toolPreset, String pathClass) {

    /** What an operation does to its paths. */
    public enum Kind {
        /** Single-stroke engraving along open score lines, at the engrave depth. */
        SCORE,
        /** Hollowing the closed engrave regions, at the engrave depth. */
        ENGRAVE,
        /** Clearing the filled areas flat, at the fill depth. */
        FILL_POCKET,
        /** V-carving the filled areas, down to the fill depth. */
        FILL_VCARVE,
        /** Scoring the outlines of the filled areas, at the engrave depth. */
        FILL_OUTLINE,
        /** Cutting the inner contours (holes, windows) through the sheet. */
        CUT_INSIDE,
        /** Cutting the parts free along their outer contours. */
        CUT_OUTSIDE
    }
}
