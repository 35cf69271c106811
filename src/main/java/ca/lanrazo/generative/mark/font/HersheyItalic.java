package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey serif italic face ({@code Hershey-Italic}). */
public final class HersheyItalic {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Italic", "hershey-italic");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheyItalic() {}
}
