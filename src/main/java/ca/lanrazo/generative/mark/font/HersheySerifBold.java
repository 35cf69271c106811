package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey bold serif face ({@code Hershey-Serif-Bold}). */
public final class HersheySerifBold {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Serif-Bold", "hershey-serif-bold");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheySerifBold() {}
}
