package ca.lanrazo.cam.operation.engrave.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Dithering algorithms for converting grayscale images to binary for engraving.
 *
 * <p>All dithering methods convert continuous-tone grayscale images to binary (black/white)
 * images. Dithering creates the illusion of grayscale by varying the density of black dots.
 *
 * <p><strong>Methods:</strong>
 * <ul>
 *   <li><strong>Floyd-Steinberg</strong> - error diffusion, natural look</li>
 *   <li><strong>Atkinson</strong> - partial error diffusion, higher contrast</li>
 *   <li><strong>Ordered</strong> - fixed 4x4 threshold pattern</li>
 * </ul>
 */
public final class Ditherer {

  private Ditherer() {
    // Prevent instantiation
  }

  /**
   * Represents a cell in an error diffusion kernel.
   *
   * @param dx     horizontal offset from current pixel
   * @param dy     vertical offset from current pixel
   * @param weight proportion of error to distribute (0.0 to 1.0)
   */
  private record DiffusionCell(int dx, int dy, float weight) {
  }

  /**
   * Floyd-Steinberg dithering kernel.
   * Distributes error to: right (x+1, y), and three cells in the row below.
   * <pre>
   *       x   7/16
   *   3/16 5/16 1/16
   * </pre>
   */
  private static final DiffusionCell[] FLOYD_STEINBERG_KERNEL = {
          new DiffusionCell(1, 0, 7f / 16f),   // Right
          new DiffusionCell(-1, 1, 3f / 16f),  // Bottom-left
          new DiffusionCell(0, 1, 5f / 16f),   // Bottom
          new DiffusionCell(1, 1, 1f / 16f),   // Bottom-right
  };

  /**
   * Atkinson dithering kernel.
   * Distributes only 3/4 of the error, producing higher contrast images.
   * <pre>
   *       x   1/8  1/8
   *   1/8 1/8 1/8
   *       1/8
   * </pre>
   */
  private static final DiffusionCell[] ATKINSON_KERNEL = {
          new DiffusionCell(1, 0, 1f / 8f),    // Right
          new DiffusionCell(2, 0, 1f / 8f),    // Right + 1
          new DiffusionCell(-1, 1, 1f / 8f),   // Bottom-left
          new DiffusionCell(0, 1, 1f / 8f),    // Bottom
          new DiffusionCell(1, 1, 1f / 8f),    // Bottom-right
          new DiffusionCell(0, 2, 1f / 8f),    // Two rows down
  };

  /**
   * Apply Floyd-Steinberg dithering to an image.
   *
   * @param image source grayscale image
   * @return dithered binary image
   * @throws NullPointerException if image is null
   */
  public static EngravingImage floydSteinberg(EngravingImage image) {
    return errorDiffusion(image, FLOYD_STEINBERG_KERNEL);
  }

  /**
   * Apply Atkinson dithering to an image.
   * Distributes less error than Floyd-Steinberg, producing higher contrast.
   *
   * @param image source grayscale image
   * @return dithered binary image
   * @throws NullPointerException if image is null
   */
  public static EngravingImage atkinson(EngravingImage image) {
    return errorDiffusion(image, ATKINSON_KERNEL);
  }

  /**
   * Apply ordered (Bayer matrix) dithering to an image.
   * Uses a 4x4 pattern that tiles across the image, creating a halftone-like appearance.
   *
   * @param image source grayscale image
   * @return dithered binary image
   * @throws NullPointerException if image is null
   */
  public static EngravingImage ordered(EngravingImage image) {
    // 4x4 Bayer matrix (normalized to 0-1 range)
    float[][] threshold = {
            {0.0f / 16, 8f / 16, 2f / 16, 10f / 16},
            {12f / 16, 4f / 16, 14f / 16, 6f / 16},
            {3f / 16, 11f / 16, 1f / 16, 9f / 16},
            {15f / 16, 7f / 16, 13f / 16, 5f / 16}
    };

    int w = image.getWidth();
    int h = image.getHeight();
    float[] result = new float[w * h];

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        float intensity = image.getIntensity(x, y);
        float t = threshold[y % 4][x % 4];
        // A strict greater-than means intensity 0 is always black, and only intensity above 15/16
        // is white in every cell of the tile.
        result[y * w + x] = intensity > t ? 1.0f : 0.0f;
      }
    }

    return new EngravingImageBuilder(w, h, result).build();
  }

  /**
   * Apply error diffusion using the specified kernel.
   * This is the core algorithm used by Floyd-Steinberg and Atkinson dithering.
   *
   * <p>The algorithm processes pixels left-to-right, top-to-bottom. For each pixel:
   * <ol>
   *   <li>Determine if it should be black or white based on threshold (0.5)</li>
   *   <li>Calculate the quantization error (difference between old and new value)</li>
   *   <li>Distribute the error to neighbouring pixels according to the kernel</li>
   * </ol>
   *
   * @param image  source grayscale image
   * @param kernel error diffusion kernel defining how to distribute quantization error
   * @return dithered binary image
   */
  private static EngravingImage errorDiffusion(EngravingImage image, DiffusionCell[] kernel) {
    int w = image.getWidth();
    int h = image.getHeight();

    // Copy pixel values for error diffusion (we modify these during processing)
    float[][] errors = initializeErrors(image);

    // Output binary image
    float[] result = new float[w * h];

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Reads the value with earlier pixels' error already added, not the source intensity.
        float oldVal = errors[y][x];
        // Threshold at 0.5 for binary output
        float newVal = oldVal < 0.5f ? 0.0f : 1.0f;
        result[y * w + x] = newVal;

        // Calculate quantization error (difference between old and new value)
        float quantError = oldVal - newVal;

        // Distribute error to neighbouring pixels according to kernel
        distributeError(errors, x, y, w, h, quantError, kernel);
      }
    }

    return new EngravingImageBuilder(w, h, result).build();
  }

  /**
   * Distribute quantization error to neighbouring pixels.
   *
   * <p>For each cell in the kernel, the error is multiplied by the kernel's weight
   * and added to the corresponding neighbour pixel. Pixels outside the image bounds
   * are skipped to handle edge cases.
   *
   * @param errors        error buffer to modify
   * @param x             current pixel x coordinate
   * @param y             current pixel y coordinate
   * @param w             image width
   * @param h             image height
   * @param error         quantization error to distribute
   * @param kernel        error diffusion kernel
   */
  private static void distributeError(float[][] errors, int x, int y, int w, int h,
                                      float error, DiffusionCell[] kernel) {
    // Kernel cells only point right or down, so error only reaches pixels not yet visited in the
    // scan.
    for (DiffusionCell cell : kernel) {
      int nx = x + cell.dx();
      int ny = y + cell.dy();

      // Skip pixels outside image bounds
      if (nx >= 0 && nx < w && ny >= 0 && ny < h) {
        errors[ny][nx] += error * cell.weight();
      }
    }
  }

  /**
   * Initialize the error buffer with pixel values from the source image.
   *
   * @param image source image
   * @return 2D array of pixel intensities
   */
  private static float[][] initializeErrors(EngravingImage image) {
    int w = image.getWidth();
    int h = image.getHeight();
    // Row-major [y][x], matching the errors[ny][nx] indexing in distributeError.
    float[][] errors = new float[h][w];

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        errors[y][x] = image.getIntensity(x, y);
      }
    }

    return errors;
  }

  /**
   * Builder for creating an EngravingImage from computed pixel values by encoding them as PNG.
   */
  private record EngravingImageBuilder(int width, int height, float[] pixels) {

    /**
     * Build an EngravingImage from the computed data.
     * Converts the float pixel array to a PNG byte array.
     *
     * @return engraving image created from the pixel data
     */
    EngravingImage build() {
      // Convert float array to grayscale BufferedImage
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // Convert float [0, 1] to grayscale int [0, 255]
          int gray = Math.round(pixels[y * width + x] * 255f);
          gray = Math.max(0, Math.min(255, gray)); // Clamp to valid range

          // Set grayscale pixel (R=G=B=gray)
          int rgb = (gray << 16) | (gray << 8) | gray;
          img.setRGB(x, y, rgb);
        }
      }

      // Encode to PNG byte array
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoding through the public byte constructor means the result is read back through the
        // luma conversion and keeps the PNG bytes.
        ImageIO.write(img, "png", baos);
        return new EngravingImage(baos.toByteArray());
      } catch (IOException e) {
        throw new RuntimeException("Failed to encode dithered image", e);
      }
    }
  }
}
