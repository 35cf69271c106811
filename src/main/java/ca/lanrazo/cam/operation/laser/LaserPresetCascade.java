package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Applies the cascade rule — per-operation override → tool-preset default →
 * {@code fallback} — as a pure function.
 */
final class LaserPresetCascade {

    private LaserPresetCascade() {}

    /**
     * Returns {@code override} if set, otherwise the value extracted from the
     * preset when it is a {@link BaseToolPreset}, otherwise {@code fallback}.
     */
    static <T> T resolve(@Nullable T override, Optional<ToolPreset> preset,
            Function<BaseToolPreset, T> extractor, @Nullable T fallback) {
        // A non-null override wins even when a preset exists.
        if (override != null) {
            return override;
        }
        // Presets that are not BaseToolPreset are ignored and the fallback is used.
        return preset.filter(BaseToolPreset.class::isInstance)
                .map(p -> extractor.apply((BaseToolPreset) p))
                .orElse(fallback);
    }
}
