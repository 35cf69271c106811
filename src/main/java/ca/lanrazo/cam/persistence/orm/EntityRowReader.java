package ca.lanrazo.cam.persistence.orm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Reads a row from a ResultSet into a new instance of the concrete class, using its real constructor
 * and setting all fields. Constructors are matched by parameter names against the available column values;
 * only constructors whose every parameter has a backing column are considered.
 *
 * If no such constructor exists, the no-arg constructor is used. Afterwards, any fields that are
 * still at their default value are set explicitly via reflection.
 */
final class EntityRowReader {

    private EntityRowReader() {}

    /**
     * The constructor path is tried first and the no-arg constructor second. Fields still at a
     * default after construction are then filled from the row.
     */
    static Object readRow(ResultSet rs, Class<?> concreteType, Set<String> availableColumns) throws SQLException {
        List<FieldMapping> mappings = FieldMapper.discoverFields(concreteType);

        Map<String, Object> columnValues = readColumnValues(rs, mappings, availableColumns);
        Object instance = tryConstructorInstantiation(concreteType, columnValues);

        if (instance == null) {
            instance = tryNoArgConstructor(concreteType);
        }

        // This is reached only when no constructor has every parameter backed by a column and no
        // usable no-arg constructor exists.
        if (instance == null) {
            throw new SQLException("Cannot instantiate " + concreteType.getName()
                    + ": no matching constructor found. Available columns: " + columnValues.keySet());
        }

        // This fill runs even after a full constructor match, so fields left out of the
        // constructor are still populated.
        setRemainingFields(instance, mappings, columnValues);
        return instance;
    }

    /**
     * Reads all column values from the ResultSet into a name→value map.
     *
     * <p>For inline types (e.g. {@code Point3D} → {@code clearance_x, _y, _z}), checks whether
     * the first expanded column exists in {@code availableColumns}. If not, skips the field.
     */
    private static Map<String, Object> readColumnValues(ResultSet rs,
                                                        List<FieldMapping> mappings,
                                                        Set<String> availableColumns) throws SQLException {
        // Keys are Java field names, not column names, because constructor parameters are matched
        // by field name.
        Map<String, Object> values = new LinkedHashMap<>();
        for (var fm : mappings) {
            if (TypeMapping.isInline(fm.type())) {
                String prefix = fm.column();
                // Check if the first inline column exists — if not, skip this inline field.
                String firstSuffix = TypeMapping.inlineSuffixes(fm.type())[0];
                // Only the first suffix is checked. If that column is present, the remaining
                // suffix columns are assumed to be present too.
                if (availableColumns.contains(prefix + firstSuffix)) {
                    values.put(fm.field().getName(), TypeMapping.readInline(rs, prefix, fm.type()));
                }
            } else if (availableColumns.contains(fm.column())) {
                values.put(fm.field().getName(), TypeMapping.readColumn(rs, fm.column(), fm.type()));
            }
        }
        return values;
    }

    // ── Constructor instantiation ─────────────────────────────────────────

    @Nullable
    private static <T> T tryConstructorInstantiation(Class<T> type, Map<String, Object> columnValues) {
        // getDeclaredConstructors includes private constructors, which is why instantiate calls
        // setAccessible.
        Constructor<?> best = selectBestConstructor(type.getDeclaredConstructors(), columnValues);
        if (best == null) return null;
        return (T) instantiate(best, columnValues);
    }

    private record Score(int matched, boolean hasId) {}

    /**
     * Picks the constructor whose parameters best match the available column values.
     * Prefers constructors that include {@code id}; among equals, the one with more matched parameters wins.
     */
    @Nullable
    private static Constructor<?> selectBestConstructor(Constructor<?>[] constructors,
                                                        Map<String, Object> columnValues) {
        Constructor<?> best = null;
        int bestScore = -1;
        boolean bestHasId = false;

        for (Constructor<?> ctor : constructors) {
            Score score = scoreConstructor(ctor, columnValues);
            if (score == null) continue;

            // Having id outranks parameter count. A 2-parameter constructor with id beats a
            // 5-parameter one without it. Among equal candidates, the first one found keeps the
            // lead.
            boolean isBetter =
                    (score.hasId() && !bestHasId) ||
                    (score.hasId() == bestHasId && score.matched() > bestScore);
            if (isBetter) {
                best = ctor;
                bestScore = score.matched();
                bestHasId = score.hasId();
            }
        }
        return best;
    }

    /**
     * Scores a single constructor against available column values.
     * Returns {@code null} when there are no params, params are unnamed, or any param lacks a backing column.
     */
    @Nullable
    private static Score scoreConstructor(Constructor<?> ctor, Map<String, Object> columnValues) {
        Parameter[] params = ctor.getParameters();

        // Without names (classes compiled without -parameters), matching is impossible. Checking
        // the first parameter is taken to cover all of them.
        if (params.length == 0 || !params[0].isNamePresent()) {
            return null;
        }

        int matched = 0;
        boolean hasId = false;
        for (Parameter param : params) {
            // A column that was selected but held SQL NULL still counts as a match, since its key
            // is in the map.
            if (!columnValues.containsKey(param.getName())) {
                return null;
            }
            matched++;
            if ("id".equals(param.getName())) {
                hasId = true;
            }
        }
        return new Score(matched, hasId);
    }

    /**
     * Instantiates an object from the given constructor using bound column values,
     * coercing each argument to the parameter's declared type.
     */
    @Nullable
    private static Object instantiate(Constructor<?> best, Map<String, Object> columnValues) {
        try {
            best.setAccessible(true);
            Parameter[] params = best.getParameters();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // A null column value becomes 0 or false for a primitive parameter, so newInstance
                // does not fail on unboxing.
                args[i] = ValueCoercion.coerce(columnValues.get(params[i].getName()), params[i].getType());
            }
            return best.newInstance(args);
        } catch (ReflectiveOperationException e) {
            // A constructor that throws makes this return null, so the no-arg constructor is tried
            // next.
            return null;
        }
    }

    @Nullable
    private static <T> T tryNoArgConstructor(Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ── Post-construction field fill ──────────────────────────────────────

    /**
     * After the object is constructed, sets any fields that the constructor didn't fill.
     * Only sets fields that are still at their default (null / 0 / false) value after construction,
     * and only with non-null column values.
     */
    private static void setRemainingFields(Object instance,
                                           List<FieldMapping> mappings,
                                           Map<String, Object> columnValues) {
        for (var fm : mappings) {
            String fieldName = fm.field().getName();
            if (!columnValues.containsKey(fieldName)) continue;

            Object value = columnValues.get(fieldName);
            // A NULL column never clears a field that the constructor or an initializer set.
            if (value == null) continue;

            try {
                Field field = fm.field();
                field.setAccessible(true);
                // Only set if the constructor left this field in its default state
                Object current = field.get(instance);
                // For object-typed fields, isDefault is always false, so only null object fields
                // are overwritten. Primitives are overwritten when they are 0 or false.
                if (current != null && !ValueCoercion.isDefault(current, field.getType())) {
                    continue; // already set by constructor
                }
                // Long and String values pass through coercion unchanged and must already match
                // the field type.
                field.set(instance, ValueCoercion.coerce(value, field.getType()));
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }
}
