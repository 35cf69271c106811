package ca.lanrazo.cam.persistence.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Discovers the persistent fields of an entity class: every instance field, from the topmost
 * superclass down, that is neither static nor transient and whose type {@link TypeMapping}
 * can store. Each field's column is its name in snake case ({@code hFeedRate → h_feed_rate}).
 */
final class FieldMapper {

    /**
     * One scan result per entity class, shared by all threads; a class is scanned at most once for
     * the life of the process.
     */
    private static final Map<Class<?>, List<FieldMapping>> CACHE = new ConcurrentHashMap<>();

    private FieldMapper() {}

    /**
     * Superclass fields come first. A field whose column is already taken by a superclass field
     * is skipped, so each column appears once.
     */
    static List<FieldMapping> discoverFields(Class<?> clazz) {
        // scan never reads or writes CACHE, so it is safe to use as the computeIfAbsent mapping
        // function.
        return CACHE.computeIfAbsent(clazz, FieldMapper::scan);
    }

    private static List<FieldMapping> scan(Class<?> clazz) {
        Deque<Class<?>> hierarchy = new ArrayDeque<>();
        // push adds to the front of the deque, so iteration runs from the topmost superclass down.
        // For Sub extends Base, the order is [Base, Sub].
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.push(c);
        }
        List<FieldMapping> mappings = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance,
                // never become columns.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                if (!TypeMapping.isSupported(field.getType())) continue;
                String column = toColumn(field.getName());
                // The first field to claim a column keeps it. Within one class, "feedRate" and
                // "feed_rate" share a column, and getDeclaredFields order decides which field
                // wins.
                if (columns.add(column)) {
                    mappings.add(new FieldMapping(field, column, field.getType()));
                }
            }
        }
        // Immutable, because the same list is handed to every caller from the cache.
        return List.copyOf(mappings);
    }

    /** camelCase to snake_case: each upper-case letter starts a new lower-case word. */
    static String toColumn(String fieldName) {
        // The extra 4 is only a first guess for underscores; the builder grows if more are needed.
        StringBuilder sb = new StringBuilder(fieldName.length() + 4);
        for (char ch : fieldName.toCharArray()) {
            // Every capital starts a word, so "URL" gives "_u_r_l" and a leading capital gives a
            // leading underscore.
            if (Character.isUpperCase(ch)) {
                sb.append('_').append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Nullable
    static Object getFieldValue(Object entity, Field field) throws SQLException {
        try {
            // Needed to read private fields. Failures, including access refused by the module
            // system, surface as SQLException.
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SQLException("Cannot read field " + field.getName() + " of "
                    + entity.getClass().getName(), e);
        }
    }
}
