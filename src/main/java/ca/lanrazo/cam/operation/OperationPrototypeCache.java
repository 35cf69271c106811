package ca.lanrazo.cam.operation;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reflection-built {@link Operation} default instance per Operation subclass,
 * cached so the metadata forwarders on {@code Operation} pay the
 * Constructor lookup + invoke cost at most once per class.
 *
 * <p>Each concrete Operation subclass is required to expose a constructor
 * taking a single {@link String} name. The metadata prototype creation
 * passes a placeholder name.</p>
 */
final class OperationPrototypeCache {

    private static final ConcurrentMap<Class<? extends Operation>, Operation> CACHE =
            new ConcurrentHashMap<>();

    private OperationPrototypeCache() {}

    static Operation get(Class<? extends Operation> cls) {
        // computeIfAbsent builds at most once per class; a failed build is not cached and is
        // retried next call.
        return CACHE.computeIfAbsent(cls, OperationPrototypeCache::build);
    }

    private static Operation build(Class<? extends Operation> cls) {
        try {
            Constructor<? extends Operation> ctor = cls.getConstructor(String.class);
            // The prototype carries a placeholder name and no project.
            return ctor.newInstance("__metadata_prototype__");
        } catch (NoSuchMethodException e) {
            // Both failures are rewrapped as IllegalArgumentException, the unchecked type
            // Operation's accessors document.
            throw new IllegalArgumentException(
                    cls.getName() + " has no (String) constructor; cannot build "
                    + "metadata prototype. Every Operation subclass is expected "
                    + "to expose a single-String-name constructor.", e);
        } catch (InstantiationException | IllegalAccessException
                 | InvocationTargetException e) {
            throw new IllegalArgumentException(
                    "Failed to build metadata prototype for " + cls.getName(), e);
        }
    }
}
