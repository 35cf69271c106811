package ca.lanrazo.cam.project;

import javax.annotation.Nullable;

/**
 * Immutable progress snapshot of a generation run: the current phase and,
 * optionally, the operation being processed with its position
 * ({@code current} of {@code total}).
 */
public record GenerationProgress(
        GenerationStatus status,
        @Nullable String operationName,
        int current,
        int total
) {

    /**
     * Phase-only snapshot: no operation name, and 0 of 0.
     */
    public GenerationProgress(GenerationStatus status) {
        this(status, null, 0, 0);
    }
}
