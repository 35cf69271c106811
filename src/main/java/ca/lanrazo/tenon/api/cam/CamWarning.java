package ca.lanrazo.tenon.api.cam;

/**
 * A pre-flight warning about a CAM configuration.
 *
 * @param code {@link CamPreflight#FILL_CUTS_THROUGH} / {@link CamPreflight#SCORE_CUTS_THROUGH} /
 *             {@link CamPreflight#VCARVE_NEEDS_VBIT}
 */
public record CamWarning(String code, String message) {}
