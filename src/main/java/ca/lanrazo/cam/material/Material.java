package ca.lanrazo.cam.material;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A named stock material, e.g. "6061-T6 Aluminum" or "Maple Plywood",
 * with an optional category.
 */
public record Material(UUID id, String name,
                       @Nullable MaterialCategory category) {

    /**
     * Rejects a null id and a blank or null name; category alone may be null.
     */
    public Material {
        if (id == null) throw new IllegalArgumentException("id must not be null");
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
    }

    /**
     * Each call draws a fresh random id, so two materials built with equal names and categories
     * still compare unequal.
     */
    public Material(String name, MaterialCategory category) {
        this(UUID.randomUUID(), name, category);
    }
}
