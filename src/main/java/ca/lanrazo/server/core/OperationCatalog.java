package ca.lanrazo.server.core;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.persistence.PolymorphicRegistry;
import ca.lanrazo.cam.persistence.project.ProjectStore;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Server-side view over the polymorphic-class registry for the
 * {@link Operation} subtree. Resolves a {@code type} discriminator to a
 * {@link Class} and instantiates the operation through the concrete class's
 * {@code (String)} constructor.
 *
 * <p>Reflective {@code newInstance} is used because the registry is itself a
 * reflection mechanism: it lets the server instantiate a type without
 * depending on any particular subclass.</p>
 */
public final class OperationCatalog {

    private final PolymorphicRegistry registry;

    /** Default — uses the {@link ProjectStore} registry. */
    public OperationCatalog() {
        this(new ProjectStore().getRegistry());
    }

    /** Test seam — point the catalog at a hand-built registry. */
    OperationCatalog(PolymorphicRegistry registry) {
        this.registry = registry;
    }

    /** All discriminator strings the registry currently accepts for Operation subtypes. */
    public Set<String> discriminators() {
        // Copied into a LinkedHashSet, so the returned set keeps the registry's order and later
        // registry changes do not show through.
        return Collections.unmodifiableSet(new LinkedHashSet<>(registry.discriminatorsFor(Operation.class)));
    }

    /** Resolve {@code discriminator} to its concrete class, or {@code null} if not registered. */
    @SuppressWarnings("unchecked")
    public @Nullable Class<? extends Operation> resolve(String discriminator) {
        try {
            return (Class<? extends Operation>) registry.resolve(Operation.class, discriminator);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Reverse lookup — the discriminator the given instance would persist as. */
    public String discriminatorFor(Operation op) {
        return registry.discriminatorFor(op);
    }

    /**
     * Instantiate an operation of the given class with the given user-visible
     * name, via the class's public {@code (String)} constructor.
     *
     * @throws IllegalStateException if the class has no usable {@code (String)}
     *                               constructor
     */
    public Operation instantiate(Class<? extends Operation> cls, String name) {
        try {
            // getConstructor finds only public constructors, so a non-public (String) constructor
            // also fails.
            final Constructor<? extends Operation> ctor = cls.getConstructor(String.class);
            return ctor.newInstance(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "Operation subclass " + cls.getName() + " lacks the standard (String) constructor", e);
        }
    }
}
