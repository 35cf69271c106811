package ca.lanrazo.generative;

/**
 * Receives coarse progress from the two slow steps of a pack — assembly (one per
 * line item) and nesting (one step).
 *
 * <p>Callers that do not care pass {@link #NONE}.
 */
@FunctionalInterface
public interface ProgressListener {

    /** A listener that ignores every update. */
    ProgressListener NONE = (stage, done, total) -> { };

    /** The stage of materialising pieces — one step per line item. */
    String ASSEMBLE = "assemble";

    /** The stage of imposing the pieces — reported as a single step. */
    String NEST = "nest";

    /** The stage of writing the output. */
    String RENDER = "render";

    /**
     * Report that {@code stage} is now on {@code done} of {@code total} steps.
     *
     * @param stage       the stage in progress
     * @param done        steps completed within {@code stage}
     * @param total       steps in {@code stage}
     */
    void onStage(String stage, int done, int total);
}
