package ca.lanrazo.generative.product;

import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A product description: an {@link #id}, a {@link #schema} of parameters, and
 * a {@link #build} that realizes those parameters into an {@link Assembly}.
 */
public interface Product {

    /** The product's stable slug, the key of the {@link Catalog}. */
    String id();

    /**
     * Human-facing label derived from {@link #id} — first letter capitalized.
     * Override if the label and slug diverge.
     */
    default String title() {
        var id = id();
        // An empty id throws StringIndexOutOfBoundsException here; "panel" becomes "Panel".
        return id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }

    /** Realizes {@code params} into an {@link Assembly} (patterns + counts). */
    Assembly build(Params params);

    /**
     * Describes the parameters {@link #build} reads — the shape a form
     * renders, with defaults and bounds.
     */
    ParamSchema schema();

    /**
     * Rejects {@code params} combinations this product cannot honor by
     * throwing {@link IllegalArgumentException}. The default accepts everything.
     */
    default void validate(Params params) {}

    /**
     * Derived figures worth showing beside the form — area, cut length, hole
     * counts and the like. The default is no readouts.
     */
    default List<Readout> readouts(Params params) {
        return List.of();
    }

    /**
     * The named one-tap presets worth offering, as values for keys of
     * {@link #schema}. The default is none.
     */
    default List<SizePreset> sizePresets() {
        return List.of();
    }

    /**
     * Realizes {@code params} into a 3D {@link SpatialAssembly} — or
     * {@link Optional#empty} for a product with no solid form. Defaults to
     * {@link #assemble3D(Params, List)} with no decals.
     */
    default Optional<SpatialAssembly> assemble3D(Params params) { return assemble3D(params, List.of()); }

    /**
     * As {@link #assemble3D(Params)}, but with the project's {@link Decal}s (may be
     * empty). The default has no 3D model.
     */
    default Optional<SpatialAssembly> assemble3D(Params params, List<Decal> decals) { return Optional.empty(); }
}
