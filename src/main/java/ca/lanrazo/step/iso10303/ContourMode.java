package ca.lanrazo.step.iso10303;

/** Selects which planar faces are extracted as contours. */
public enum ContourMode {
    HORIZONTAL_FLATS_BY_Z,
    ALL_PLANAR_FACES,
    OUTLINE_ONLY
}
