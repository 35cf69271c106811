package ca.lanrazo.cam.loader.svg;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.PathFitter;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.svg.SvgStyle;
import ca.lanrazo.svg.SvgWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Exports parts, projects and path collections, plus toolpath verification views, as SVG.
 */
public class SVGExporter {

    private static final double DEFAULT_STROKE_WIDTH = 0.25;
    private static final String DEFAULT_STROKE_COLOR = "#000000";
    private static final String DEFAULT_FILL_COLOR = "none";

    /**
     * Margin around the exported SVG content, in mm.
     */
    static final double MARGIN_MM = 5.0;

    /**
     * Stackable content layers for an SVG export.
     */
    public enum SVGContent {
        /**
         * Original part/profile geometry.
         */
        PARTS,
        /**
         * Generated toolpaths rendered as verification layers.
         */
        TOOLPATHS,
        /**
         * Cut-area polygons derived from enabled operations.
         */
        CUT_AREA
    }

    private String strokeColor = DEFAULT_STROKE_COLOR;
    private double strokeWidth = DEFAULT_STROKE_WIDTH;
    private String fillColor = DEFAULT_FILL_COLOR;
    private boolean includeStock = false;
    private String stockColor = "#CCCCCC";
    private EnumSet<SVGContent> content = EnumSet.of(SVGContent.PARTS);

    /**
     * Sets the stroke colour for exported path geometry.
     *
     * @param color SVG colour value.
     * @return this exporter for chaining.
     */
    public SVGExporter withStrokeColor(String color) {
        this.strokeColor = color;
        return this;
    }

    /**
     * Sets the stroke width for exported path geometry.
     *
     * @param width stroke width in SVG user units.
     * @return this exporter for chaining.
     */
    public SVGExporter withStrokeWidth(double width) {
        this.strokeWidth = width;
        return this;
    }

    /**
     * Sets the fill colour for exported profile geometry.
     *
     * @param color SVG colour value.
     * @return this exporter for chaining.
     */
    public SVGExporter withFillColor(String color) {
        this.fillColor = color;
        return this;
    }

    /**
     * Enables or disables a rectangle showing the configured stock size.
     *
     * @param include whether to include the stock outline.
     * @return this exporter for chaining.
     */
    public SVGExporter withStockOutline(boolean include) {
        this.includeStock = include;
        return this;
    }

    /**
     * Sets the stock outline colour.
     *
     * @param color SVG colour value.
     * @return this exporter for chaining.
     */
    public SVGExporter withStockColor(String color) {
        this.stockColor = color;
        return this;
    }

    /**
     * Selects which content layers to include in a project SVG export.
     *
     * @param modes content layers to render.
     * @return this exporter for chaining.
     */
    public SVGExporter withContent(SVGContent... modes) {
        // Null or no modes fall back to parts only; EnumSet.copyOf would reject an empty list.
        this.content = (modes == null || modes.length == 0)
                ? EnumSet.of(SVGContent.PARTS)
                : EnumSet.copyOf(Arrays.asList(modes));
        return this;
    }

    /**
     * Exports a whole project to an SVG file.
     *
     * @param project project to export.
     * @param outputPath destination SVG path.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Project project, Path outputPath) throws IOException {
        try (Writer writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
            export(project, writer);
        }
    }

    /**
     * Exports a whole project to an SVG writer.
     *
     * @param project project to export.
     * @param writer destination writer.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Project project, Writer writer) throws IOException {
        Point3D stock = project.getStock();
        double width = stock.x() + 2 * MARGIN_MM;
        double height = stock.y() + 2 * MARGIN_MM;
        // Stock occupies Y from 0 to stock.y(), so after flipping, Y = stock.y() lands at the top
        // margin, e.g. a 100 mm stock gives flipY 105 and y 100 maps to 5.
        double flipY = stock.y() + MARGIN_MM;

        SvgWriter svg = newDocument(width, height);
        if (includeStock) {
            writeStockRect(svg, stock);
        }
        if (content.contains(SVGContent.CUT_AREA)) {
            // Layer order sets paint order: cut areas first so parts and toolpaths draw over them.
            SVGToolpathWriter.writeCutAreaLayer(project, svg, flipY, strokeWidth);
        }
        if (content.contains(SVGContent.PARTS)) {
            for (Part part : project.getParts()) {
                exportPart(part, svg, flipY);
            }
        }
        if (content.contains(SVGContent.TOOLPATHS)) {
            SVGToolpathWriter.writeToolpathLayer(project, svg, flipY, strokeWidth);
        }
        finish(svg, writer);
    }

    /**
     * Exports a single part to an SVG file.
     *
     * @param part part to export.
     * @param outputPath destination SVG path.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Part part, Path outputPath) throws IOException {
        try (Writer writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
            export(part, writer);
        }
    }

    /**
     * Exports a single part to an SVG writer.
     *
     * @param part part to export.
     * @param writer destination writer.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Part part, Writer writer) throws IOException {
        Part.BoundingBox bounds = part.getBoundingBox();
        double width = bounds.width() + 2 * MARGIN_MM;
        double height = bounds.height() + 2 * MARGIN_MM;
        // With maxY + margin as the flip, the part's highest point lands at the top margin; X is
        // shifted by minX and the margin, so the part's leftmost point lands at the left margin.
        double maxY = bounds.maxY();

        SvgWriter svg = newDocument(width, height);
        // The Y flip, the minX shift and the margin offset are applied to the part's points.
        exportPart(part, svg, maxY + MARGIN_MM, -bounds.minX() + MARGIN_MM);
        finish(svg, writer);
    }

    /**
     * Exports a collection of paths, auto-cropped to their bounding box.
     *
     * <p>Like {@link #export(Part, Path)}, this writes the SVG content starting at the document
     * origin (with a constant {@value #MARGIN_MM}mm margin) rather than preserving the original
     * offset of the paths.
     *
     * @param paths paths to export.
     * @param outputPath destination SVG path.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Collection<ca.lanrazo.cam.geometry.Path> paths, Path outputPath) throws IOException {
        try (Writer writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
            export(paths, writer);
        }
    }

    /**
     * Exports a collection of paths to an SVG writer, auto-cropped to their bounding box.
     *
     * @param paths paths to export.
     * @param writer destination writer.
     * @throws IOException when writing the SVG fails.
     */
    public void export(Collection<ca.lanrazo.cam.geometry.Path> paths, Writer writer) throws IOException {
        // An empty collection leaves these at the extremes, so width and height come out
        // non-finite.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (ca.lanrazo.cam.geometry.Path path : paths) {
            for (PathSegment segment : path.getSegments()) {
                Point3D start = segment.start();
                Point3D end = segment.end();
                minX = Math.min(minX, Math.min(start.x(), end.x()));
                minY = Math.min(minY, Math.min(start.y(), end.y()));
                maxX = Math.max(maxX, Math.max(start.x(), end.x()));
                maxY = Math.max(maxY, Math.max(start.y(), end.y()));

                // Endpoints alone miss an arc that bulges past them, so the arc's own box widens
                // the bounds.
                if (segment instanceof ArcSegment arc) {
                    BoundingBox ab = arc.boundingBox();
                    minX = Math.min(minX, ab.minX());
                    minY = Math.min(minY, ab.minY());
                    maxX = Math.max(maxX, ab.maxX());
                    maxY = Math.max(maxY, ab.maxY());
                }
            }
        }

        double width = maxX - minX + 2 * MARGIN_MM;
        double height = maxY - minY + 2 * MARGIN_MM;

        SvgWriter svg = newDocument(width, height);
        // Translate so the bounding-box top-left lands at (MARGIN_MM, MARGIN_MM) after the
        // canonical Y flip (minX/maxY of the flipped doc).
        for (ca.lanrazo.cam.geometry.Path path : paths) {
            // For a path spanning x from 10 to 30 and minX 10, offsetX is -5, so x = 10 lands at
            // 5.
            writePath(path, svg, maxY + MARGIN_MM, -minX + MARGIN_MM, 0);
        }
        finish(svg, writer);
    }

    /**
     * Creates a document with one open "content" group.
     */
    private SvgWriter newDocument(double width, double height) {
        SvgWriter svg = new SvgWriter(width, height).omitStyleBlock();
        // Every export writes inside this group; finish closes it, so the two must stay paired.
        svg.beginGroup("content", null, SvgStyle.none());
        return svg;
    }

    /**
     * Closes the content group and writes the document to the target.
     */
    private void finish(SvgWriter svg, Writer writer) throws IOException {
        svg.endGroup();
        writer.write(svg.toSvg());
    }

    /**
     * Writes the configured stock rectangle as a dashed outline, offset by {@link #MARGIN_MM}.
     */
    private void writeStockRect(SvgWriter svg, Point3D stock) {
        svg.rect(
                MARGIN_MM,
                MARGIN_MM,
                stock.x(),
                stock.y(),
                null,
                SvgStyle.none()
                        .fill("none")
                        .stroke(stockColor)
                        .strokeWidth(strokeWidth)
                        .strokeDashArray("2,2"));
    }

    /**
     * Writes a part's paths inside an SVG {@code <g>} named after the part.
     */
    private void exportPart(Part part, SvgWriter svg, double flipY) {
        exportPart(part, svg, flipY, MARGIN_MM);
    }

    /**
     * Writes a part's paths inside an SVG {@code <g>} named after the part, shifting X by
     * {@code offsetX}.
     */
    private void exportPart(Part part, SvgWriter svg, double flipY, double offsetX) {
        svg.beginGroup("part-" + part.getName(), null, SvgStyle.none());
        for (ca.lanrazo.cam.geometry.Path path : part.getPaths()) {
            writePath(path, svg, flipY, offsetX, 0);
        }
        svg.endGroup();
    }

    /**
     * Writes one path. {@code offsetX} and {@code offsetY} are applied in source space
     * before the Y flip, so the final SVG coordinate is
     * {@code (x + offsetX, flipY - (y + offsetY))}.
     */
    private void writePath(ca.lanrazo.cam.geometry.Path path, SvgWriter svg, double flipY, double offsetX, double offsetY) {
        PathFitter.FittedPath fitted = PolygonConverter.toFittedPath(path);
        // Paths that cannot be fitted are skipped silently.
        if (fitted == null) {
            return;
        }
        svg.addPath(toSvgSpace(fitted, flipY, offsetX, offsetY), path.isClosed(), null, pathStyle());
    }

    /**
     * Builds the style for a regular path from the configured fill, stroke colour and width.
     */
    private SvgStyle pathStyle() {
        return SvgStyle.none().fill(fillColor).stroke(strokeColor).strokeWidth(strokeWidth);
    }

    /**
     * Re-projects polygon-domain geometry (Y-up, CNC convention) into SVG user space (Y-down): Y is
     * transformed as {@code flipY - (y + offsetY)} and arc winding is inverted to account for the
     * Y flip. Shared by the exporter and the toolpath writer.
     */
    public static PathFitter.FittedPath toSvgSpace(
            PathFitter.FittedPath fitted, double flipY, double offsetX, double offsetY) {
        List<Point> verts = new ArrayList<>(fitted.vertices().size());
        for (Point p : fitted.vertices()) {
            verts.add(new Point(p.x() + offsetX, flipY - (p.y() + offsetY)));
        }
        List<EdgeArc> edges = new ArrayList<>(fitted.edgeArcs().size());
        for (EdgeArc ea : fitted.edgeArcs()) {
            if (ea == null) {
                edges.add(null);
                continue;
            }
            Point c = ea.center();
            Point mapped = new Point(c.x() + offsetX, flipY - (c.y() + offsetY));
            // Flipping Y mirrors the geometry, so an arc clockwise in Y-up space is
            // counter-clockwise in SVG space.
            edges.add(new EdgeArc(mapped, !ea.clockwise(), ea.linearized()));
        }
        return new PathFitter.FittedPath(verts, edges);
    }
}
