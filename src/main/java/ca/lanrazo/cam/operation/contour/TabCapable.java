package ca.lanrazo.cam.operation.contour;

import javax.annotation.Nullable;

/**
 * Interface for operations that support machining tabs.
 * Tabs are segments of a cutting path that remain at a specified height
 * to keep the part connected to the stock.
 */
public interface TabCapable {

    /**
     * Get the tab configuration for this operation.
     * Returns null if no tabs are configured.
     */
    @Nullable
    Tabs getTabs();

    /**
     * Set the tab configuration for this operation.
     */
    void setTabs(@Nullable Tabs tabs);
}
