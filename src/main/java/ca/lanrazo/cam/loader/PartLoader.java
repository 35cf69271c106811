package ca.lanrazo.cam.loader;

import ca.lanrazo.cam.geometry.Part;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Loads CAM parts from files.
 *
 * <p>Implementations handle specific file formats (DXF, SVG, etc.).
 */
public interface PartLoader {

    /**
     * Loads a part from the specified file path.
     *
     * @param filePath path to the CAM file
     * @return loaded Part with all toolpaths
     * @throws IOException if file cannot be read
     */
    Part load(Path filePath) throws IOException;

    /**
     * Loads a part from a file path with options.
     *
     * <p>Default implementation ignores {@code preserveOrigin} and delegates to
     * {@link #load(Path)}. Implementations that support coordinate origin
     * preservation should override this method.
     *
     * @param filePath       path to the CAM file
     * @param preserveOrigin if true, do not normalize coordinates to the origin
     * @return loaded Part with all toolpaths
     * @throws IOException if file cannot be read
     */
    default Part load(Path filePath, boolean preserveOrigin) throws IOException {
        // The preserveOrigin flag is dropped here; only overriding loaders honour it.
        return load(filePath);
    }

    /**
     * Loads one or more parts from a file path.
     *
     * <p>The default implementation wraps the result of
     * {@link #load(Path, boolean)} in a singleton list.
     *
     * @param filePath       path to the CAM file
     * @param preserveOrigin if true, do not normalize coordinates to the origin
     * @return list of loaded Parts with all toolpaths
     * @throws IOException if file cannot be read
     */
    default List<Part> loadParts(Path filePath, boolean preserveOrigin) throws IOException {
        // List.of gives an unmodifiable list and throws if load returns null.
        return List.of(load(filePath, preserveOrigin));
    }
}
