package ca.lanrazo.tenon.api.cam;

/** Tab holding: whether tabs are enabled, and their {@code size}. */
public record CamTabs(boolean enabled, double size) {
    /** Tabs off; the size is moot until enabled. */
    public static CamTabs off() {
        // Size 0 is a placeholder only.
        return new CamTabs(false, 0);
    }
}
