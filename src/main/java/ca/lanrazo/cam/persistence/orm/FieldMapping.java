package ca.lanrazo.cam.persistence.orm;

import java.lang.reflect.Field;

/**
 * A lightweight tuple pairing a Java reflection {@link Field} with its SQL column name
 * and Java type. Produced by {@link FieldMapper#discoverFields(Class)} and consumed by
 * {@link EntityMapper} and {@link EntityRowReader} for INSERT, SELECT, and field-set
 * operations.
 *
 * @param field  The reflective handle to the entity field.
 * @param column The SQL column name for the field.
 * @param type   The Java type of the field, used for SQL type conversion.
 */
record FieldMapping(Field field, String column, Class<?> type) {}
