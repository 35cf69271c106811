/*
 * Copies a part's bounding box corners into a plain record of four doubles.
 */
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Part;

public record BoundingBoxDto(double minX, double minY, double maxX, double maxY) {
    public static BoundingBoxDto from(Part.BoundingBox box) {
        return new BoundingBoxDto(box.minX(), box.minY(), box.maxX(), box.maxY());
    }
}
