package ca.lanrazo.cam.operation.selector;

import javax.annotation.Nullable;

/** Operations whose paths can be chosen by a {@link PathSelector}. */
public interface SelectorCapable {
    /**
     * Null means the operation uses its own edge rather than selecting paths.
     */
    @Nullable PathSelector getSelector();

    void setSelector(@Nullable PathSelector selector);
}
