package ca.lanrazo.cam.loader.dxf;

import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.loader.CoordinateNormalizer;
import ca.lanrazo.cam.loader.PartLoader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Loads DXF files: parses entities, converts them to
 * {@link ca.lanrazo.cam.geometry.Path}s, and assembles chains of
 * contiguous line entities into paths.
 *
 * <p>Entities are processed in file order and routed to the converter
 * for their type; all {@code LINE} entities are chained at the end.
 */
public class DXFPartLoader implements PartLoader {

    @Override
    public Part load(Path filePath) throws IOException {
        return load(filePath, false);
    }

    @Override
    public Part load(Path filePath, boolean preserveOrigin) throws IOException {
        List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
        try {
            DXFParser.DXFDocument doc = new DXFParser().parse(filePath);
            // All converters share one scaler taken from the document's units, so geometry comes
            // out in millimetres.
            DxfScaler scaler = new DxfScaler(DxfUnits.scaleToMm(doc));
            parseEntities(doc, scaler, paths);
            if (!preserveOrigin) {
                paths = CoordinateNormalizer.normalizeToOrigin(paths);
            }
        } catch (IOException e) {
            throw e;
        } catch (NumberFormatException e) {
            throw new IOException(
                    "Invalid numeric value in DXF file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException(
                    "Invalid coordinate or entity in DXF file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new IOException(
                    "Failed to parse DXF file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        }
        // Orders paths by their natural ordering; paths that compare equal collapse into one.
        TreeSet<ca.lanrazo.cam.geometry.Path> sorted = new TreeSet<>(paths);
        return new BasePart(partName(filePath), sorted);
    }

    /**
     * Walks the document's entities in file order and routes each entity to
     * the converter that knows how to handle it. {@code LINE} entities accumulate
     * into {@code allLines} for chainable assembly; {@code POLYLINE} may consume
     * follow-on entities, so the cursor continues after the index it returns.
     */
    private static void parseEntities(DXFParser.DXFDocument doc, DxfScaler scaler,
                                      List<ca.lanrazo.cam.geometry.Path> paths) {
        DxfShapeConverter shapeConverter = new DxfShapeConverter(scaler);
        DxfPolylineConverter polylineConverter = new DxfPolylineConverter(scaler);
        DxfSplineConverter splineConverter = new DxfSplineConverter(scaler);

        List<LineSegment> allLines = new ArrayList<>();
        List<DXFParser.DXFEntity> entities = doc.getEntities();

        int i = 0;
        while (i < entities.size()) {
            DXFParser.DXFEntity entity = entities.get(i);
            switch (entity.getType()) {
                case "LINE" -> allLines.add(shapeConverter.processLine(entity));
                case "CIRCLE" -> shapeConverter.processCircle(entity, paths);
                case "ARC" -> shapeConverter.processArc(entity, paths);
                case "ELLIPSE" -> shapeConverter.processEllipse(entity, paths);
                case "LWPOLYLINE" -> polylineConverter.processLWPolyline(entity, paths);
                case "POLYLINE" -> {
                    // POLYLINE reads following entities and returns the last index it used; i++
                    // below then moves past them.
                    i = polylineConverter.processPolyline(entity, entities, i, paths);
                }
                case "SPLINE" -> splineConverter.processSpline(entity, paths);
                default -> { /* skip */ }
            }
            i++;
        }

        // Chaining runs after every entity, so lines anywhere in the file can join one chain.
        DxfLineChainer.assemble(allLines, paths);
    }

    private static String partName(Path filePath) {
        Path fileName = filePath.getFileName();
        String name = fileName != null ? fileName.toString() : filePath.toString();
        // Drops only the last extension, e.g. "part.v2.dxf" gives "part.v2".
        if (name.contains(".")) {
            return name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }
}
