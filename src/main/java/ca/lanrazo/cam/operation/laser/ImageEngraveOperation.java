package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.operation.engrave.image.EngravingImage;

import javax.annotation.Nullable;

/**
 * A laser operation driven by a stored engraving image, rendered at a fixed
 * pixels-per-millimetre resolution.
 */
public interface ImageEngraveOperation extends LaserOperation {

    /** The engraving image, or {@code null} when none is bound. */
    @Nullable EngravingImage getImage();

    /**
     * Rendered density as pixels per millimetre.
     */
    double getDpmm();
}
