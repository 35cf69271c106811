package ca.lanrazo.api.dto;

/** Which faces a contour slices into a toolpath. */
public enum StepContourMode {
    /** Only horizontal flat faces, grouped by Z. */
    HORIZONTAL_FLATS_BY_Z,

    /** Every planar face. */
    ALL_PLANAR_FACES,

    /** The model's outline only. */
    OUTLINE_ONLY
}
