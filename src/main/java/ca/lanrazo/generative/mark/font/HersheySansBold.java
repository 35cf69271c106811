package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey bold sans face ({@code Hershey-Sans-Bold}). */
public final class HersheySansBold {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Sans-Bold", "hershey-sans-bold");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheySansBold() {}
}
