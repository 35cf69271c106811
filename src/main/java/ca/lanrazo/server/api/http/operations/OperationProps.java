package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.PropertyDescriptorDto;
import ca.lanrazo.api.dto.ReflectedOperationProperties;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.PropertyDescriptor;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Property-bag application logic for operation create / patch.
 *
 * <p>Each typed {@code properties} key is looked up against {@link Operation#requiredProperties()}
 * + {@link Operation#optionalProperties()}; the matching setter is invoked via JDK reflection. A
 * supplied JSON {@code null} on a nullable property clears it: the same setter is invoked with a
 * typed null.
 */
final class OperationProps {

  private OperationProps() {}

  /**
   * Applies every entry of {@code properties} as a typed setter call. Returns the first error
   * message (e.g. "unknown property: foo" or "depth must be a number") or {@code null} on success.
   */
  @Nullable
  static String applyProperties(Operation op, JsonNode properties) {
    // Properties are applied in body order and stop at the first error. Setters that ran before
    // the error are not rolled back.
    Map<String, PropertyDescriptor> known = descriptorsOf(op);
    Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> entry = fields.next();
      PropertyDescriptor descriptor = known.get(entry.getKey());
      if (descriptor == null) {
        return "unknown property: " + entry.getKey();
      }
      String err = applyOne(op, descriptor, entry.getValue());
      if (err != null) {
        return err;
      }
    }
    return null;
  }

  /**
   * Returns the merged required + optional descriptor map for {@code op}, plus any
   * reflection-backed descriptors. The reflected ones are merged AFTER the static descriptors so the
   * static entry wins on a clash.
   */
  static Map<String, PropertyDescriptor> descriptorsOf(Operation op) {
    Map<String, PropertyDescriptor> known = new LinkedHashMap<>();
    for (PropertyDescriptor d : op.requiredProperties()) {
      known.put(d.name(), d);
    }
    for (PropertyDescriptor d : op.optionalProperties()) {
      known.put(d.name(), d);
    }
    for (PropertyDescriptor d :
        ReflectedOperationProperties.forClass(op.getClass(), known.keySet())) {
      // putIfAbsent means a reflected descriptor can never override a static one with the same
      // name.
      known.putIfAbsent(d.name(), d);
    }
    return known;
  }

  @Nullable
  private static String applyOne(Operation op, PropertyDescriptor descriptor, JsonNode value) {
    String setterName = setterName(descriptor.name());
    String type = descriptor.type();
    // JSON null on a nullable property = "clear this field": the setter is invoked with a typed null.
    if (value.isNull()) {
      return clearProperty(op, descriptor.name(), setterName, type);
    }
    try {
      if ("double".equals(type)) {
        if (!value.isNumber()) {
          return descriptor.name() + " must be a number";
        }
        callSetter(op, setterName, Double.class, value.asDouble());
        return null;
      }
      if ("int".equals(type)) {
        // canConvertToInt accepts any number that fits in int; a fractional value such as 2.7
        // passes here and asInt truncates it to 2.
        if (!value.canConvertToInt()) {
          return descriptor.name() + " must be an integer";
        }
        callSetter(op, setterName, Integer.class, value.asInt());
        return null;
      }
      if ("bool".equals(type)) {
        if (!value.isBoolean()) {
          return descriptor.name() + " must be a boolean";
        }
        callSetter(op, setterName, Boolean.class, value.asBoolean());
        return null;
      }
      // The enum class comes from the setter's parameter type, not from the text after "enum:" in
      // the tag.
      if (type.startsWith("enum:")) {
        if (!value.isTextual()) {
          return descriptor.name() + " must be an enum name string";
        }
        return invokeEnumSetter(op, setterName, value.asText());
      }
      return descriptor.name() + " has unsupported type tag: " + type;
    } catch (ReflectiveOperationException e) {
      return "failed to apply " + descriptor.name() + ": " + e.getMessage();
    }
  }

  /**
   * Clears a nullable property when a JSON {@code null} is supplied. Refuses the clear (and returns
   * an error) if the property does not accept null on the live op.
   */
  @Nullable
  private static String clearProperty(
      Operation op, String name, String setterName, String type) {
    if (!PropertyDescriptorDto.acceptsNull(op.getClass(), name, type)) {
      return name + " cannot be cleared";
    }
    try {
      // The value is wrapped in Object[]{null} so invoke receives one null argument instead of a
      // null varargs array. For enum tags boxedFor returns null, so the method lookup fails and
      // the failure is reported as an error message.
      op.getClass().getMethod(setterName, boxedFor(type)).invoke(op, new Object[] {null});
      return null;
    } catch (ReflectiveOperationException e) {
      return "failed to clear " + name + ": " + e.getMessage();
    }
  }

  private static void callSetter(
      Operation op, String setterName, Class<?> boxedType, Object value)
      throws ReflectiveOperationException {
    // Try the boxed signature first; fall back to the primitive (auto-unboxing).
    Method m;
    try {
      // The boxed signature is tried first because a boxed setter can take a null, while a
      // primitive setter cannot.
      m = op.getClass().getMethod(setterName, boxedType);
    } catch (NoSuchMethodException e) {
      // Map each box to its primitive so reflection finds a declared
      // `setX(int|double|boolean)` signature.
      Class<?> primitive = unboxed(boxedType);
      if (primitive == null) {
        throw e;
      }
      m = op.getClass().getMethod(setterName, primitive);
    }
    m.invoke(op, value);
  }

  @Nullable
  static Class<?> unboxed(Class<?> boxedType) {
    if (boxedType == Integer.class) {
      return int.class;
    }
    if (boxedType == Double.class) {
      return double.class;
    }
    if (boxedType == Boolean.class) {
      return boolean.class;
    }
    return null;
  }

  @Nullable
  private static String invokeEnumSetter(Operation op, String setterName, String enumName)
      throws ReflectiveOperationException {
    Method setter = null;
    for (Method m : op.getClass().getMethods()) {
      // The first public single-argument enum setter with this name is used. When several
      // overloads match, the pick depends on the order getMethods returns them in.
      if (m.getName().equals(setterName) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isEnum()) {
        setter = m;
        break;
      }
    }
    if (setter == null) {
      return "no enum setter " + setterName + " on " + op.getClass().getSimpleName();
    }
    Object enumValue;
    try {
      @SuppressWarnings({"unchecked", "rawtypes"})
      Object resolved =
          Enum.valueOf((Class<Enum>) setter.getParameterTypes()[0].asSubclass(Enum.class), enumName);
      enumValue = resolved;
    } catch (IllegalArgumentException e) {
      return setterName + " does not accept enum value " + enumName;
    }
    setter.invoke(op, enumValue);
    return null;
  }

  /** The setter name for a property name: {@code setXxx}. */
  static String setterName(String property) {
    // Only the first character is upper-cased, for example "stepDown" becomes "setStepDown". An
    // empty property name throws.
    return "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
  }

  /**
   * The boxed Java type for a wire {@code type} tag ({@code "double"} / {@code "int"} / {@code
   * "bool"}); any other tag, enums included, comes back as {@code null}.
   */
  @Nullable
  static Class<?> boxedFor(String type) {
    return switch (type) {
      case "double" -> Double.class;
      case "int" -> Integer.class;
      case "bool" -> Boolean.class;
      default -> null;
    };
  }
}
