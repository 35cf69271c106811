package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey bold script face ({@code Hershey-Script-Bold}). */
public final class HersheyScriptBold {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Script-Bold", "hershey-script-bold");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheyScriptBold() {}
}
