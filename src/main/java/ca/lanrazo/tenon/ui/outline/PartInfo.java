package ca.lanrazo.tenon.ui.outline;

/**
 * A part as the Outline needs it.
 *
 * @param name the part name (the decal {@code part} reference)
 * @param localWidth  the bounding width of the part
 * @param localHeight the bounding height of the part
 */
public record PartInfo(String name, double localWidth, double localHeight) {
}
