package ca.lanrazo.cam.operation.engrave.image;

/**
 * Dithering algorithms for converting grayscale images to binary.
 */
public enum DitherMethod {
  /**
   * No dithering.
   */
  NONE,

  /**
   * Floyd-Steinberg error diffusion dithering.
   * Distributes quantization error to neighbouring pixels (right, bottom, bottom-sides).
   * Error distribution:
   *       x   7/16
   *   3/16 5/16 1/16
   */
  FLOYD_STEINBERG,

  /**
   * Atkinson dithering.
   * Distributes only 3/4 of the error, producing higher contrast.
   * Error distribution:
   *       x   1/8  1/8
   *   1/8 1/8 1/8
   *       1/8
   */
  ATKINSON,

  /**
   * Ordered (Bayer) dithering - uses a threshold matrix pattern.
   * Produces a halftone-like pattern, no error diffusion is needed.
   */
  ORDERED,
  /**
   * The trailing semicolon leaves room for members after the constants.
   */
  ;
}
