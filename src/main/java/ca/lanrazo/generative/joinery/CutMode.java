package ca.lanrazo.generative.joinery;

/**
 * The machine a part is cut on.
 */
public enum CutMode {
    /**
     * Router cuts use cutterRadius; kerf is the laser setting.
     */
    ROUTER,
    LASER
}
