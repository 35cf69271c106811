/*
 * Keeps a two-way mapping between discriminator strings and concrete classes, grouped by base
 * type. A writer uses it to tag an object with its discriminator, and a reader uses it to turn
 * that tag back into a class. register fills both maps, resolve and discriminatorsFor read the
 * forward map, and discriminatorFor reads the reverse one.
 */
package ca.lanrazo.cam.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PolymorphicRegistry {

    // base type → (discriminator → concrete class)
    private final Map<Class<?>, Map<String, Class<?>>> typeToDiscriminators = new LinkedHashMap<>();
    // concrete class → discriminator (for reverse lookup on write)
    private final Map<Class<?>, String> classToDiscriminator = new LinkedHashMap<>();

    public <T> void register(Class<T> baseType, String discriminator, Class<? extends T> concreteType) {
        typeToDiscriminators.computeIfAbsent(baseType, k -> new LinkedHashMap<>())
                            .put(discriminator, concreteType);
        // The reverse map is keyed only by concrete class, so registering the same class again
        // under another base type or discriminator replaces its earlier entry here.
        classToDiscriminator.put(concreteType, discriminator);
    }

    public Class<?> resolve(Class<?> baseType, String discriminator) {
        var map = typeToDiscriminators.get(baseType);
        if (map == null) throw new IllegalArgumentException("No registrations for base type: " + baseType.getName());
        var resolved = map.get(discriminator);
        if (resolved == null) throw new IllegalArgumentException("Unknown discriminator '" + discriminator + "' for base type: " + baseType.getName());
        return resolved;
    }

    public String discriminatorFor(Object instance) {
        // Lookup uses the exact runtime class, so an instance of a subclass of a registered type
        // throws unless that subclass is registered itself.
        var clazz = instance.getClass();
        var discriminator = classToDiscriminator.get(clazz);
        if (discriminator == null) throw new IllegalArgumentException("No discriminator registered for class: " + clazz.getName());
        return discriminator;
    }

    public boolean isPolymorphic(Class<?> baseType) {
        return typeToDiscriminators.containsKey(baseType);
    }

    public Set<String> discriminatorsFor(Class<?> baseType) {
        var map = typeToDiscriminators.get(baseType);
        // The returned set is a read-only view of the live key set, so it reflects registrations
        // made later.
        return map == null ? Set.of() : Collections.unmodifiableSet(map.keySet());
    }
}
