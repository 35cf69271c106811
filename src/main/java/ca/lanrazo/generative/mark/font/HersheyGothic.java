package ca.lanrazo.generative.mark.font;

/** The single-stroke Hershey Gothic English face ({@code Hershey-Gothic}). */
public final class HersheyGothic {

    /** The face itself. */
    public static final LineFont FONT = HersheyFont.load("Hershey-Gothic", "hershey-gothic");

    /**
     * Not instantiable; the face loads once, when this class initializes.
     */
    private HersheyGothic() {}
}
