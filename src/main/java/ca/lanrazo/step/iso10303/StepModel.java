package ca.lanrazo.step.iso10303;

import ca.lanrazo.step.geometry.ExtrudedSolid;

import java.util.List;
import java.util.Objects;

/**
 * An AP214 file's worth of geometry: one or more {@link ExtrudedSolid}s emitted as independent
 * {@code MANIFOLD_SOLID_BREP}s sharing one context block.
 *
 * @param name   short name for the {@code PRODUCT} entity and the file header
 * @param solids one or more independent solids; non-empty
 */
public record StepModel(String name, List<ExtrudedSolid> solids) {

    /**
     * The component list is copied, so later edits to the caller's list do not reach the model.
     */
    public StepModel {
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(solids, "solids must not be null");
        if (solids.isEmpty()) {
            throw new IllegalArgumentException("a StepModel must contain at least one solid");
        }
        solids = List.copyOf(solids);
    }

    /** Convenience: wrap one-or-more solids ({@code of("ctx", solid)} or {@code of("ctx", a, b)}). */
    public static StepModel of(String name, ExtrudedSolid... solids) {
        // List.of rejects null elements, so a null solid fails here.
        return new StepModel(name, List.of(solids));
    }
}
