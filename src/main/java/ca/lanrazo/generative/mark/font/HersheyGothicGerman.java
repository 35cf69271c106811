package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey Gothic German face ({@code Hershey-Gothic-German}). */
public final class HersheyGothicGerman {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Gothic-German", "hershey-gothic-german");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheyGothicGerman() {}
}
