package ca.lanrazo.cam.operation;

import javax.annotation.Nullable;

/**
 * Describes a property for GUI inspection and rendering.
 *
 * @param name         the property name
 * @param type         the type identifier (double, int, bool, enum:X, complex:X)
 * @param units        the units (mm, mm/min, rpm, frac, etc.)
 * @param defaultValue the default value
 * @param doc          the documentation string
 */
public record PropertyDescriptor(
    String name,
    String type,
    @Nullable String units,
    @Nullable Object defaultValue,
    @Nullable String doc) {
  /**
   * Type identifier for double properties.
   */
  public static final String TYPE_DOUBLE = "double";
  /**
   * Type identifier for integer properties.
   */
  public static final String TYPE_INT = "int";
  /**
   * Type identifier for boolean properties.
   */
  public static final String TYPE_BOOL = "bool";

  /**
   * Gets the type identifier for an enum class.
   *
   * @param enumClass the enum class
   * @return the type identifier string
   */
  public static String enumType(Class<? extends Enum<?>> enumClass) {
    // Only the simple name is used, so two enums with the same name in different packages get the
    // same identifier.
    return "enum:" + enumClass.getSimpleName();
  }

  /**
   * Gets the type identifier for a complex type.
   *
   * @param complexClass the complex type's class
   * @return the type identifier string
   */
  public static String complexType(Class<?> complexClass) {
    // The same simple-name rule applies here, so complex types in different packages can collide.
    return "complex:" + complexClass.getSimpleName();
  }

  /**
   * Factory method for millimeter-based properties.
   */
  public static PropertyDescriptor mm(
      String name,
      @Nullable Double defaultValue,
      @Nullable String doc) {
    // The units string is fixed as "mm", so the GUI can rely on it for every value built this way.
    return new PropertyDescriptor(name, TYPE_DOUBLE, "mm", defaultValue, doc);
  }

  /**
   * Factory method for feed rate properties (mm/min).
   */
  public static PropertyDescriptor mmPerMin(
      String name,
      @Nullable Double defaultValue,
      @Nullable String doc) {
    return new PropertyDescriptor(name, TYPE_DOUBLE, "mm/min", defaultValue, doc);
  }

  /**
   * Factory method for RPM properties.
   */
  public static PropertyDescriptor rpm(String name, @Nullable Integer defaultValue,
                                       @Nullable String doc) {
    // The default is an Integer, matching TYPE_INT; the other factories use Double for
    // TYPE_DOUBLE.
    return new PropertyDescriptor(name, TYPE_INT, "rpm", defaultValue, doc);
  }

  /**
   * Factory method for fractional properties.
   */
  public static PropertyDescriptor frac(
      String name,
      @Nullable Double defaultValue,
      @Nullable String doc) {
    // "frac" means a fraction of 1, such as stepover, which the validator keeps above 0 and no
    // higher than 1.0.
    return new PropertyDescriptor(name, TYPE_DOUBLE, "frac", defaultValue, doc);
  }
}
