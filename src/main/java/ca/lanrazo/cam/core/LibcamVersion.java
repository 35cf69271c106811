/*
 * Loads the lib-cam version string lazily and caches it, using double-checked locking on a
 * volatile field. It reads "lib-cam.version" from a classpath properties resource. A missing,
 * empty or "${"-prefixed value gives "unknown", and so does a read failure. Once it is set, the
 * value, including "unknown", is never reloaded.
 */
package ca.lanrazo.cam.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads lib-cam's version from the lib-cam-version.properties resource.
 * Returns "unknown" when the resource is missing, unreadable, or still
 * holds an unexpanded placeholder.
 */
public final class LibcamVersion {

    private LibcamVersion() {}

    private static volatile String version;
    private static final String UNKNOWN = "unknown";

    public static String getVersion() {
        // The volatile field is read once into a local, so the fast path costs one volatile read
        // and returns the same value it checked.
        String v = version;
        if (v == null) {
            synchronized (LibcamVersion.class) {
                // This second check inside the lock stops two racing threads from both loading the
                // resource.
                v = version;
                if (v == null) {
                    v = loadVersion();
                    version = v;
                }
            }
        }
        return v;
    }

    private static String loadVersion() {
        try (InputStream is = LibcamVersion.class.getClassLoader().getResourceAsStream("lib-cam-version.properties")) {
            if (is == null) {
                return UNKNOWN;
            }
            Properties props = new Properties();
            props.load(is);
            String v = props.getProperty("lib-cam.version");
            // An unfiltered value such as "${project.version}" counts as a placeholder and maps to
            // "unknown".
            return (v != null && !v.isEmpty() && !v.startsWith("${")) ? v : UNKNOWN;
        } catch (IOException e) {
            return UNKNOWN;
        }
    }
}
