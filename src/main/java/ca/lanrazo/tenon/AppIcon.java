package ca.lanrazo.tenon;

import java.net.URL;

import javafx.scene.image.Image;

/**
 * Resources for Tenon's own branding. {@link #load()} returns the icon for the window/taskbar.
 */
public final class AppIcon {

    /** The resource path of the bundled 256px icon on the classpath. */
    public static final String RESOURCE = "/ca/lanrazo/tenon/icons/tenon-256.png";

    private AppIcon() { }

    /** The classpath URL of the bundled icon, or {@code null} when it's missing. */
    public static URL url() {
        // Resolved against the classpath root because RESOURCE starts with a slash, so the result
        // does not depend on this class's package.
        return AppIcon.class.getResource(RESOURCE);
    }

    /**
     * The app icon as a JavaFX {@link Image}, or {@code null} when the resource is missing (so a packaging slip degrades
     * to a default icon rather than crashing the UI).
     */
    public static Image load() {
        URL u = url();
        // Returning null rather than throwing lets callers skip setting the icon when the resource
        // is missing from the build.
        return u == null ? null : new Image(u.toExternalForm());
    }
}
