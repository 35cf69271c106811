package ca.lanrazo.api.dto;

import ca.lanrazo.cam.operation.PropertyDescriptor;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Auto-derives the editable-property schema for operation classes from their JavaBeans accessors,
 * so an operation that declares no {@code PROPERTIES} table still surfaces its mutable knobs to the
 * typed properties editor.
 *
 * <ol>
 *   <li>{@link #forClass} walks the implementation class's PUBLIC getters ({@code Class.getMethods()}),
 *       deriving each property name from its {@code get}/{@code is} prefix and accepting only the four
 *       scalar shapes the editor supports: {@code double}, {@code int}, {@code bool} (boolean/Boolean),
 *       and a typed enum. List/string getters are skipped.</li>
 *   <li>For every derived name it requires a matching single public setter {@code set<Name>(<paramType>)}
 *       accepting that field's boxed/primitive type, so the property is genuinely user-tunable —
 *       except the structural {@code enabled} member, which is never listed.</li>
 *   <li>Declared descriptors take precedence: any name already covered by the caller's declared
 *       {@code PROPERTIES} is NOT duplicated, so the public schema never lists a knob twice. A private
 *       getter is invisible here because only PUBLIC members reflect.</li>
 * </ol>
 */
public final class ReflectedOperationProperties {
    private ReflectedOperationProperties() {}

    /** Structural members that are never exposed as editable properties. */
    private static final Set<String> STRUCTURAL = Set.of("enabled");

    /**
     * Derive the auto-exposed descriptors for {@code cls}, excluding any name already declared by the
     * class's own {@code PROPERTIES} ({@code declaredNames}) and the structural {@code enabled} member.
     *
     * @param cls the operation implementation class to reflect.
     * @param declaredNames names already covered by the class's declared {@code PROPERTIES} table.
     * @return the auto-derived descriptors with a display label from {@link #humanise}.
     */
    public static List<PropertyDescriptor> forClass(final Class<?> cls, final Set<String> declaredNames) {
        final Map<String, PropertyDescriptor> found = new LinkedHashMap<>();
        // getMethods returns public members, including inherited ones, in no guaranteed order. The
        // LinkedHashMap keeps the first getter found for each name, in the order it was found.
        for (final Method getter : cls.getMethods()) {
            final String name = propertyName(getter);
            // A name is skipped if a getter for it was already seen (for example, both getX and
            // isX), if it is already declared, or if it is structural.
            if (name == null || found.containsKey(name) || declaredNames.contains(name) || STRUCTURAL.contains(name)) {
                continue;
            }
            final String typeTag = typeTag(getter.getReturnType());
            if (typeTag == null || !hasSetter(cls, name, getter.getReturnType())) {
                continue; // unsupported scalar shape, or no setter so it is not user-tunable
            }
            // Units and default are left null because reflection cannot infer them. The label
            // comes from humanise.
            found.put(name, new PropertyDescriptor(name, typeTag, null, null, humanise(name)));
        }
        return List.copyOf(found.values());
    }

    /** Property name for a PUBLIC no-arg non-void {@code getX} (or boolean {@code isX}), decapitalised; else null. */
    @Nullable
    private static String propertyName(final Method m) {
        // Only no-arg, non-void methods can be getters. This excludes setters and other methods
        // that take arguments.
        if (m.getParameterCount() != 0 || m.getReturnType() == void.class) {
            return null;
        }
        final String n = m.getName();
        // getClass is public on every object and would otherwise produce a bogus "class" property.
        if ("getClass".equals(n)) {
            return null;
        }
        if (n.startsWith("get") && n.length() > 3) {
            return decapitalise(n.substring(3));
        }
        // An "is" prefix counts only for boolean or Boolean return types, so isEmpty returning an
        // int is ignored.
        if (n.startsWith("is") && n.length() > 2 && isBoolean(m.getReturnType())) {
            return decapitalise(n.substring(2));
        }
        return null;
    }

    /**
     * Map a getter's return type to the schema type tag the editor renders, or {@code null} for a shape
     * it does not support (lists, strings, arbitrary objects). Enums map to {@code "enum:<SimpleName>"}
     * for the typed-enum enumeration step.
     */
    @Nullable
    private static String typeTag(final Class<?> rt) {
        if (rt == double.class || rt == Double.class) {
            return "double";
        } else if (rt == int.class || rt == Integer.class) {
            return "int";
        } else if (isBoolean(rt)) {
            return "bool";
        } else if (rt.isEnum()) {
            // This uses the simple name, so two enums with the same simple name in different
            // packages get the same tag.
            return "enum:" + rt.getSimpleName();
        }
        return null;
    }

    /** Whether {@code cls} exposes a PUBLIC single-arg {@code set<Name>} taking the field's box or prim. */
    private static boolean hasSetter(final Class<?> cls, final String name, final Class<?> valueType) {
        final String setter = "set" + capitalise(name);
        for (final Method m : cls.getMethods()) {
            if (m.getName().equals(setter)
                    && m.getParameterCount() == 1
                    && accepts(m.getParameterTypes()[0], valueType)) {
                return true;
            }
        }
        return false;
    }

    /** A setter parameter accepts the getter's value when it matches directly or unboxes to it. */
    private static boolean accepts(final Class<?> paramType, final Class<?> valueType) {
        // Unboxing both sides lets a getter returning a primitive pair with a boxed setter, and
        // the reverse; for example, double getX pairs with setX(Double).
        return paramType.equals(valueType) || unbox(paramType).equals(unbox(valueType));
    }

    private static Class<?> unbox(final Class<?> c) {
        if (c == Double.class) {
            return double.class;
        } else if (c == Integer.class) {
            return int.class;
        } else if (c == Boolean.class) {
            return boolean.class;
        }
        return c;
    }

    private static boolean isBoolean(final Class<?> c) {
        return c == boolean.class || c == Boolean.class;
    }

    private static String decapitalise(final String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String capitalise(final String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * A human-readable label for the editor's property row, derived from the bean name:
     * {@code jogDepth} → {@code "Jog Depth"}, {@code frequencyMultiplier} → {@code "Frequency
     * Multiplier"}.
     */
    private static String humanise(final String name) {
        final StringBuilder out = new StringBuilder(name.length() + 4);
        out.append(Character.toUpperCase(name.charAt(0)));
        for (int i = 1; i < name.length(); i++) {
            final char c = name.charAt(i);
            // A space is inserted only where lowercase changes to uppercase, so a run of capitals
            // stays together: "maxRPM" gives "Max RPM".
            if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) {
                out.append(' ');
            }
            out.append(c);
        }
        return out.toString();
    }
}
