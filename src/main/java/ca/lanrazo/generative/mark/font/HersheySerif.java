package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey serif face ({@code Hershey-Serif}). */
public final class HersheySerif {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Serif", "hershey-serif");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheySerif() {}
}
