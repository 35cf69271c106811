package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.PropertyDescriptor;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Value-only snapshot/write helpers for operation property edits.
 *
 * <p><b>Snapshot pair.</b> {@link #snapshot} captures the CURRENT (raw) values of the caller-named
 * keys — restoring it undoes the edit. {@link #resolvedFor} maps those raw values to their resolved
 * forms by calling the op's {@code resolveXValue()} getter, walked by JDK reflection mirroring
 * {@link OperationProps}.
 */
final class OperationPropsUndo {

  private OperationPropsUndo() {}

  /** Reads the CURRENT property values for every known key in {@code body}. */
  static Map<String, Object> snapshot(Operation op, JsonNode body) throws ReflectiveOperationException {
    Map<String, PropertyDescriptor> known = OperationProps.descriptorsOf(op);
    Map<String, Object> snap = new LinkedHashMap<>();
    Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> entry = fields.next();
      PropertyDescriptor d = known.get(entry.getKey());
      if (d == null) {
        continue;
      }
      // Keys unknown to the descriptor map are skipped without an error, so the snapshot can hold
      // fewer keys than the body.
      snap.put(entry.getKey(), readOne(op, d));
    }
    return snap;
  }

  /**
   * Maps the raw values to their resolved values by invoking each property's {@code
   * resolveXValue()} getter. Falls back to the raw value for a key with no resolve getter, or when
   * the invocation fails.
   */
  static Map<String, Object> resolvedFor(Operation op, Map<String, Object> rawValues) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : rawValues.entrySet()) {
      out.put(e.getKey(), tryResolve(op, e.getKey(), e.getValue()));
    }
    return out;
  }

  private static Object tryResolve(Operation op, String name, Object rawFallback) {
    String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      // A resolve getter that is missing, or that throws, falls back to the raw value.
      return op.getClass().getMethod("resolve" + capitalised + "Value").invoke(op);
    } catch (ReflectiveOperationException e) {
      return rawFallback;
    }
  }

  private static Object readOne(Operation op, PropertyDescriptor d) throws ReflectiveOperationException {
    String name = d.name();
    String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    // Boolean fields may expose isFoo(); try it first and fall back to getFoo().
    if ("bool".equals(d.type())) {
      try {
        // A boolean property without an isX() getter falls through to getX().
        return op.getClass().getMethod("is" + capitalised).invoke(op);
      } catch (NoSuchMethodException e) {
        // fall through
      }
    }
    return op.getClass().getMethod("get" + capitalised).invoke(op);
  }

  /**
   * Writes {@code values} onto the op by invoking the matching setters.
   */
  static void writeAll(Operation op, Map<String, Object> values) {
    Map<String, PropertyDescriptor> known = OperationProps.descriptorsOf(op);
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      PropertyDescriptor d = known.get(entry.getKey());
      if (d == null) {
        continue;
      }
      String setterName = OperationProps.setterName(d.name());
      try {
        Class<?> boxed = OperationProps.boxedFor(d.type());
        if (boxed != null) {
          Method m;
          try {
            m = op.getClass().getMethod(setterName, boxed);
          } catch (NoSuchMethodException e) {
            // A setter declared as setX(int) is used as OperationProps does; it cannot take null,
            // so a property that had no value is left as it is.
            if (entry.getValue() == null) {
              continue;
            }
            m = op.getClass().getMethod(setterName, OperationProps.unboxed(boxed));
          }
          m.invoke(op, entry.getValue());
        } else if (d.type().startsWith("enum:")) {
          // Enum: the stored value is the enum instance captured by the snapshot; its runtime
          // class selects the setter, or the getter's type when the snapshot holds null.
          Class<?> enumClass = entry.getValue() != null
              ? entry.getValue().getClass()
              : op.getClass().getMethod("get" + Character.toUpperCase(d.name().charAt(0))
                  + d.name().substring(1)).getReturnType();
          Method m = op.getClass().getMethod(setterName, enumClass);
          m.invoke(op, entry.getValue());
        }
      } catch (ReflectiveOperationException e) {
        // Setters that ran before the failure stay applied; the write is not atomic.
        throw new IllegalStateException("failed to write " + d.name(), e);
      }
    }
  }
}
