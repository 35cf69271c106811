package ca.lanrazo.cam.persistence.orm;

import javax.annotation.Nullable;

/**
 * Coerces raw SQL values to the declared parameter or field type for object construction,
 * converting numbers to int, double or boolean where needed.
 */
final class ValueCoercion {

    private ValueCoercion() {}

    static Object coerce(Object value, Class<?> targetType) {
        return value == null ? defaultForNull(targetType) : coerceNonNull(value, targetType);
    }

    /** Primitive types default to zero/false; objects default to null. */
    @Nullable
    private static Object defaultForNull(Class<?> targetType) {
        // Only primitive types get a value here. Boxed types return null.
        if (targetType == double.class) return 0.0;
        if (targetType == int.class) return 0;
        if (targetType == long.class) return 0L;
        if (targetType == boolean.class) return false;
        return null;
    }

    private static Object coerceNonNull(Object value, Class<?> targetType) {
        // Booleans are checked first, so any non-zero number maps to true. For example, 2 becomes
        // true.
        if ((targetType == Boolean.class || targetType == boolean.class) && value instanceof Number n) {
            return n.intValue() != 0;
        }
        if ((targetType == double.class || targetType == Double.class) && value instanceof Number n) {
            return n.doubleValue();
        }
        if ((targetType == int.class || targetType == Integer.class) && value instanceof Number n) {
            // This narrows through intValue, so a stored 2.9 becomes 2. Long targets get no
            // conversion.
            return n.intValue();
        }
        return value;
    }

    /** Checks if a field's current value equals the Java default for its type. Used to avoid overwriting constructor-set fields. */
    static boolean isDefault(Object value, Class<?> type) {
        if (type == double.class) return ((Double) value) == 0.0;
        if (type == int.class) return ((Integer) value) == 0;
        if (type == long.class) return ((Long) value) == 0L;
        if (type == boolean.class) return !((Boolean) value);
        // Boxed and object types are never treated as default here. Callers handle the null case
        // separately.
        return false;
    }
}
