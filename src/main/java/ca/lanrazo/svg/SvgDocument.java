package ca.lanrazo.svg;

import java.util.List;

/**
 * A parsed SVG document: its paths in document order, plus the page size in millimetres.
 *
 * @param paths   the converted paths in document order
 * @param widthMm the SVG page width in millimetres
 * @param heightMm the SVG page height in millimetres
 */
public record SvgDocument(List<SvgPath> paths, double widthMm, double heightMm) {

    public SvgDocument {
        // Immutable copy; a null list or a null element fails here rather than later.
        paths = List.copyOf(paths);
    }
}
