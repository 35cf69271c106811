package ca.lanrazo.cam.operation.engrave.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * An immutable grayscale image for use in engraving and milling operations.
 * Provides fast grayscale access and image transformations needed for job preparation.
 *
 * <p>Pixel data is stored as a {@code float[]} (0 = black, 1 = white) regardless of the original
 * image format. The raw encoded bytes are only kept if this instance was created with
 * {@link #EngravingImage(byte[])}. For PNG encoding, use {@link #toPngBytes()}.
 */
public class EngravingImage {
  private final int width;
  private final int height;
  private final float[] pixels;
  private final byte[] imageData;

  /**
   * Create an EngravingImage from encoded image bytes.
   * Accepts any image format supported by ImageIO.
   * The image is immediately converted to grayscale.
   *
   * @param imageData raw image bytes (PNG, JPG, etc.)
   * @throws IllegalArgumentException if imageData is null, empty, or cannot be decoded
   */
  public EngravingImage(byte[] imageData) {
    if (imageData == null || imageData.length == 0) {
      throw new IllegalArgumentException("Image data must not be null or empty");
    }

    // Store a defensive copy of the raw bytes for later export
    this.imageData = imageData.clone();

    // Decode the image
    BufferedImage img;
    try {
      img = ImageIO.read(new ByteArrayInputStream(imageData));
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to decode image data", e);
    }

    // ImageIO.read returns null instead of throwing when no reader recognises the format.
    if (img == null) {
      throw new IllegalArgumentException("Failed to decode image data");
    }

    this.width = img.getWidth();
    this.height = img.getHeight();

    // Convert to grayscale float array immediately
    this.pixels = new float[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int rgb = img.getRGB(x, y);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // ITU-R BT.601 luma formula for grayscale conversion
        float gray = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
        pixels[y * width + x] = gray;
      }
    }
  }

  /**
   * Private constructor for creating from already-processed pixel data.
   *
   * @param width  image width
   * @param height image height
   * @param pixels float array of grayscale pixels (0.0 = black, 1.0 = white)
   */
  private EngravingImage(int width, int height, float[] pixels) {
    this.width = width;
    this.height = height;
    // The array is kept without copying; callers pass freshly built arrays, which keeps instances
    // immutable.
    this.pixels = pixels;
    this.imageData = null; // Will be generated on demand when needed
  }

  /**
   * Get the intensity of a pixel at the specified coordinates.
   *
   * @param x horizontal pixel coordinate (0 to width-1)
   * @param y vertical pixel coordinate (0 to height-1)
   * @return grayscale value from 0.0 (black) to 1.0 (white)
   */
  public float getIntensity(int x, int y) {
    if (x < 0 || x >= width || y < 0 || y >= height) {
      // Any out-of-range pixel reads as white, which the ordered dither turns into white output.
      return 1.0f; // Out of bounds treated as white (no material to cut)
    }
    return pixels[y * width + x];
  }

  /**
   * Get the intensity of a pixel with interpolation for fractional coordinates.
   * Uses bilinear interpolation between the four nearest pixels for smooth transitions.
   *
   * @param x horizontal coordinate (0.0 to width-1)
   * @param y vertical coordinate (0.0 to height-1)
   * @return interpolated grayscale value from 0.0 (black) to 1.0 (white)
   */
  public float getIntensity(double x, double y) {
    // Bounds check
    if (x < 0 || x >= width - 1 || y < 0 || y >= height - 1) {
      // At edges, round to nearest pixel
      int ix = Math.max(0, Math.min(width - 1, (int) Math.round(x)));
      int iy = Math.max(0, Math.min(height - 1, (int) Math.round(y)));
      return getIntensity(ix, iy);
    }

    // Bilinear interpolation
    int x0 = (int) x;
    int y0 = (int) y;
    int x1 = x0 + 1;
    int y1 = y0 + 1;

    float fx = (float) (x - x0);
    float fy = (float) (y - y0);

    float v00 = getIntensity(x0, y0);
    float v10 = getIntensity(x1, y0);
    float v01 = getIntensity(x0, y1);
    float v11 = getIntensity(x1, y1);

    // Interpolate horizontally, then vertically
    float top = v00 + fx * (v10 - v00);
    float bottom = v01 + fx * (v11 - v01);

    return top + fy * (bottom - top);
  }

  /**
   * Get the width of this image.
   *
   * @return width in pixels
   */
  public int getWidth() {
    return width;
  }

  /**
   * Get the height of this image.
   *
   * @return height in pixels
   */
  public int getHeight() {
    return height;
  }

  /**
   * Create an inverted copy of this image.
   *
   * @return new EngravingImage with inverted grayscale values
   */
  public EngravingImage inverted() {
    float[] inv = new float[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      inv[i] = 1.0f - pixels[i];
    }
    return new EngravingImage(width, height, inv);
  }

  /**
   * Create a copy of this image with adjusted gamma.
   * Gamma &gt; 1.0 brightens the image, &lt; 1.0 darkens it.
   *
   * @param gamma gamma correction value (must be &gt; 0)
   * @return new EngravingImage with gamma applied
   * @throws IllegalArgumentException if gamma &lt;= 0
   */
  public EngravingImage withGamma(double gamma) {
    if (gamma <= 0) {
      throw new IllegalArgumentException("Gamma must be positive");
    }

    float[] corrected = new float[pixels.length];
    float invGamma = (float) (1.0 / gamma);
    for (int i = 0; i < pixels.length; i++) {
      // Exponent 1/gamma on values in [0,1]: gamma 2 maps 0.25 to 0.5, brightening; 0 and 1 stay
      // fixed.
      corrected[i] = (float) Math.pow(pixels[i], invGamma);
    }

    return new EngravingImage(width, height, corrected);
  }

  /**
   * Convert this image to a byte array for serialization.
   * Returns a copy of the source bytes if present, otherwise PNG bytes encoded from the pixels.
   *
   * @return encoded image bytes
   * @throws RuntimeException if PNG encoding fails
   */
  public byte[] toPngBytes() {
    // Images from byte data return their original bytes, which may be in a non-PNG format despite
    // the method name.
    if (imageData != null) {
      return imageData.clone();
    }

    // Generate PNG bytes from internal float array
    BufferedImage img = getBufferedImage();

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(img, "png", baos);
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException("Failed to encode image as PNG", e);
    }
  }

  /**
   * Get a raw byte array representation for storage.
   * If this image was created from encoded bytes, those are returned as-is.
   * Otherwise, generates PNG bytes from the internal float array.
   *
   * @return a defensive copy of the encoded image data
   */
  public byte[] getImageData() {
    return imageData != null ? imageData.clone() : toPngBytes();
  }

  /**
   * Get the average darkness of the image (0.0 = all white, 1.0 = all black).
   *
   * @return average darkness in range [0.0, 1.0]
   */
  public double averageDarkness() {
    double sum = 0;
    for (float pixel : pixels) {
      sum += pixel;
    }
    // An image with zero width or height gives 0/0, which is NaN.
    double avgIntensity = sum / pixels.length;
    return 1.0 - avgIntensity; // Invert so higher = darker
  }

  /**
   * Get this image as a BufferedImage (grayscale format).
   *
   * <p>The returned image is grayscale (TYPE_BYTE_GRAY) with pixel values
   * scaled from float [0.0, 1.0] to int [0, 255].
   *
   * @return a BufferedImage representation of this image
   */
  public BufferedImage getBufferedImage() {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Convert float [0, 1] to grayscale int [0, 255]
        int gray = Math.round(pixels[y * width + x] * 255f);
        // Clamping covers values outside [0,1] that would otherwise wrap in the byte raster.
        gray = Math.max(0, Math.min(255, gray)); // Clamp to valid range

        // Set grayscale pixel (R=G=B=gray)
        int rgb = (gray << 16) | (gray << 8) | gray;
        img.setRGB(x, y, rgb);
      }
    }

    return img;
  }

  /**
   * Create an EngravingImage from an image file.
   * Supports any format supported by ImageIO.
   *
   * @param file path to the image file
   * @return new EngravingImage instance
   * @throws IOException if the file cannot be read or decoded
   */
  public static EngravingImage fromFile(Path file) throws IOException {
    byte[] data = Files.readAllBytes(file);
    // Decoded once here only to check for a readable format and re-encode as PNG; the constructor
    // decodes it again.
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
    if (img == null) {
      throw new IOException("Unable to decode image file: " + file);
    }

    // Convert to PNG to normalize the format
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(img, "png", baos);
    return new EngravingImage(baos.toByteArray());
  }

  /**
   * Package-private accessor for the raw float pixel array.
   *
   * @return the internal float pixel array (do not modify directly)
   */
  float[] rawPixels() {
    return pixels;
  }
}
