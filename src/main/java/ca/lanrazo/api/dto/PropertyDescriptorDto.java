package ca.lanrazo.api.dto;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.PropertyDescriptor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * JSON form of {@link PropertyDescriptor}, carrying the status-quo schema fields plus a derived
 * {@link #nullable} flag.
 *
 * <p>{@link #values} is the wire form of the typed enum enumeration: when {@link #type()} is
 * {@code "enum:<Name>"} and {@code <Name>} is actually an enum type whose owning operation class has
 * a {@code get<Name>()} getter, it carries the enum's constant names (declared order) so the editor
 * can render a dropdown. It is null for non-enum properties and for enum-typed keys that don't back a
 * declared enum property.
 *
 * <p>Over the wire, {@link #nullable} is a {@code boolean} that is {@code true} exactly when the
 * editor may clear the field to null. A field is nullable only when both hold: it is a scalar
 * ({@code double}/{@code int}/{@code bool}) AND the owning operation class has a public setter whose
 * parameter is the boxed wrapper, not the primitive: clearing to {@code null} then calls that setter
 * with {@code null}. Non-scalar fields (strings, {@code List<Integer>}, enums) are never nullable.
 *
 * @param type {@code "double"}, {@code "int"}, {@code "bool"}, or {@code "enum:<SimpleName>"}.
 * @param units optional unit hint (e.g., {@code "mm"}).
 * @param defaultValue status-quo default (wire {@code "default"}).
 * @param nullable true iff the editor may clear this field to null (wire {@code "nullable"}).
 * @param doc human-readable description (wire {@code "doc"}), or {@code null} for an undocumented
 *     field.
 * @param values for typed enums, the constant names in declared order; otherwise null (wire
 *     {@code "values"}).
 */
public record PropertyDescriptorDto(
        String name,
        String type,
        @Nullable String units,
        @Nullable @JsonProperty("default") Object defaultValue,
        boolean nullable,
        @Nullable String doc,
        @Nullable List<String> values) {

    /**
     * Map a {@link PropertyDescriptor} to its wire form, deriving {@link #nullable} from the operation
     * class's boxed-scalar setter.
     *
     * @param descriptor the static schema from the operation class.
     * @param ownerClass the operation implementation class that declared {@code descriptor}, used to
     *     look up the clearable setter.
     */
    public static PropertyDescriptorDto from(final PropertyDescriptor descriptor, final Class<? extends Operation> ownerClass) {
        // The nullable flag and the enum values are computed by reflection on ownerClass, so they
        // reflect that class's public members and not the descriptor alone.
        return new PropertyDescriptorDto(
                descriptor.name(),
                descriptor.type(),
                descriptor.units(),
                descriptor.defaultValue(),
                acceptsNull(ownerClass, descriptor.name(), descriptor.type()),
                descriptor.doc(),
                enumValues(descriptor, ownerClass));
    }

    /**
     * Whether the property named {@code name} on {@code ownerClass} may be cleared to null — i.e. its
     * schema type is a scalar AND the declared setter's parameter is that scalar's boxed wrapper (so it
     * accepts {@code null}).
     *
     * @param ownerClass the operation implementation class that declared the property.
     * @param name the property name.
     * @param type the schema type tag ({@code "double"}/{@code "int"}/{@code "bool"}/{@code "enum:..."}).
     */
    public static boolean acceptsNull(final Class<?> ownerClass, final String name, final String type) {
        final Class<?> boxed = boxedScalar(type);
        if (boxed == null) {
            return false; // non-scalar fields (string, List<Integer>, enum) are never clearable
        } else {
            // The setter name is derived bean-style: for example, "stepDown" gives "setStepDown".
            // An empty name throws StringIndexOutOfBoundsException.
            final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                // getMethod finds only public methods and requires an exact parameter type. A
                // setter taking the primitive double does not match Double.class, so that field
                // reports false.
                ownerClass.getMethod(setter, boxed);
                return true;
            } catch (final NoSuchMethodException e) {
                return false;
            }
        }
    }

    /** The boxed wrapper for a scalar type tag, or {@code null} when the type is not a clearable scalar. */
    @Nullable
    private static Class<?> boxedScalar(final String type) {
        // The tags must match exactly and are case-sensitive; any other tag, including enum tags,
        // yields null.
        return switch (type) {
            case "double" -> Double.class;
            case "int" -> Integer.class;
            case "bool" -> Boolean.class;
            default -> null; // string, List<Integer>, enum: never nullable
        };
    }

    /**
     * The constants of the typed enum named by {@code descriptor}'s {@code enum:<Name>}, or {@code null}
     * when the property is not an enum. The enum type's identity comes from the owning operation class's
     * {@code get<Name>()} getter (there is no instance to call, so we read the declared return type). A
     * key that doesn't back a declared enum property simply yields no constants.
     *
     * @param descriptor the property to expand.
     * @param ownerClass the operation implementation class that declared {@code descriptor}.
     * @return the enum's constant names in declared order, or {@code null} for a non-enum property.
     */
    @Nullable
    private static List<String> enumValues(final PropertyDescriptor descriptor, final Class<? extends Operation> ownerClass) {
        if (!descriptor.type().startsWith("enum:")) {
            return null;
        }
        final String n = descriptor.name();
        // The enum type is read from the getter's declared return type, because no operation
        // instance is available here.
        final String getter = "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
        final Class<?> enumClass;
        try {
            final Method m = ownerClass.getMethod(getter);
            enumClass = m.getReturnType();
        } catch (final NoSuchMethodException e) {
            return null; // enum key without a declared getter/property — no constants to offer
        }
        // The getter exists but does not return an enum, so there are no constants to list.
        if (!enumClass.isEnum()) {
            return null;
        }
        final List<String> names = new ArrayList<>();
        // getEnumConstants returns the constants in declaration order, which becomes the dropdown
        // order.
        for (final Object c : enumClass.getEnumConstants()) {
            names.add(((Enum<?>) c).name());
        }
        // The list is immutable, so callers cannot alter the shared schema.
        return List.copyOf(names);
    }
}
