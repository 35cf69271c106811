package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey script face ({@code Hershey-Script}). */
public final class HersheyScript {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Script", "hershey-script");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheyScript() {}
}
