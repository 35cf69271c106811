package ca.lanrazo.tenon.ui.preview;

import java.util.List;

/**
 * The geometry of a sheet: its bounds ({@code minX}, {@code minY}, {@code width}, {@code height}) and one
 * {@link SheetPath} per path.
 */
public record SheetGeometry(double minX, double minY, double width, double height, List<SheetPath> paths) {

    public SheetGeometry {
        // The list is copied unmodifiable; a null list or a null path element throws here.
        paths = List.copyOf(paths);
    }
}
