package ca.lanrazo.generative.mark;

import ca.lanrazo.polygon.BoundingBox;

/**
 * A mark as vector geometry in its own local frame, ready to be placed onto a part.
 */
public interface Artifact {

    /** The mark's drawing. */
    Marks.Art art();

    /** The bounds of the mark's local frame. */
    BoundingBox bounds();
}
