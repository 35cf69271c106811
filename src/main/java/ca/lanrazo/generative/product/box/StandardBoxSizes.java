package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.product.SizePreset;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The standard box envelopes, Length × Width × Height in millimetres, offered as size presets.
 *
 * <p>The {@link #presets(SizeExtras)} overload lets a caller add its own params to each preset,
 * derived from that preset's dimensions.
 */
public final class StandardBoxSizes {

  /**
   * Holds only static presets, so it is never instantiated.
   */
  private StandardBoxSizes() {}

  /** One preset: an external L × W × H envelope. */
  private record Size(String id, String label, double l, double w, double h) {
    /**
     * Keys are the single-letter dimension params; Map.of yields an unmodifiable map.
     */
    Map<String, Object> envelope() {
      return Map.of("L", l, "W", w, "H", h);
    }

    SizePreset preset() {
      return new SizePreset(id, label, envelope());
    }

    /**
     * Key collisions between the envelope and the extras throw IllegalStateException from toMap,
     * so extras must not return L, W or H.
     */
    SizePreset preset(SizeExtras extras) {
      var params =
          Stream.concat(envelope().entrySet().stream(), extras.forSize(l, w, h).entrySet().stream())
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      return new SizePreset(id, label, params);
    }
  }

  /** Extra preset params derived from a preset's external dimensions. */
  @FunctionalInterface
  public interface SizeExtras {

    /**
     * Receives the preset's external dimensions in millimetres; the returned map's keys must not
     * repeat L, W or H.
     */
    Map<String, Object> forSize(double l, double w, double h);
  }

  /**
   * Order here is the order presets are listed in.
   */
  private static final List<Size> SIZES =
      List.of(
          new Size("5L", "5L", 340.0, 205.0, 89.0),
          new Size("6L", "6L", 340.0, 205.0, 104.0),
          new Size("9L", "9L (1/4 Bushel)", 350.0, 250.0, 123.0),
          new Size("10L", "10L", 350.0, 250.0, 133.0));

  public static List<SizePreset> presets() {
    return SIZES.stream().map(Size::preset).toList();
  }

  /** The presets with each size's extra params merged into its envelope. */
  public static List<SizePreset> presets(SizeExtras extras) {
    return SIZES.stream().map(s -> s.preset(extras)).toList();
  }
}
