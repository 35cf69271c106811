package ca.lanrazo.cam.loader.svg;

import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.loader.CoordinateNormalizer;
import ca.lanrazo.cam.loader.PartLoader;
import ca.lanrazo.svg.SvgDocument;
import ca.lanrazo.svg.SvgDocumentLoader;
import ca.lanrazo.svg.SvgGroupRef;
import ca.lanrazo.svg.SvgPath;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * {@link PartLoader} for loading parts in SVG format.
 */
public class SVGPartLoader implements PartLoader {

    @Override
    public Part load(Path filePath) throws IOException {
        return load(filePath, false);
    }

    @Override
    public Part load(Path filePath, boolean preservePosition) throws IOException {
        Parsed parsed = parseAndNormalize(filePath, preservePosition);
        // Depth 0: the whole group chain, top-level groups included, becomes the part's group
        // tree.
        return buildPart(partName(filePath), parsed.entries, parsed.normalizedById, 0);
    }

    @Override
    public List<Part> loadParts(Path filePath, boolean preservePosition) throws IOException {
        Parsed parsed = parseAndNormalize(filePath, preservePosition);

        // Partition paths by top-level named group. The named chain is root-most-first, so
        // index 0 is the top-level group; paths without a named group are collected as loose.
        Map<String, List<PathEntry>> byTopGroup = new LinkedHashMap<>();
        Map<String, String> topGroupName = new LinkedHashMap<>();
        List<PathEntry> loose = new ArrayList<>();
        for (PathEntry e : parsed.entries) {
            // Paths with no named group cannot be assigned to a top-level part.
            if (e.namedChain.isEmpty()) {
                loose.add(e);
                continue;
            }
            SvgGroupRef top = e.namedChain.get(0);
            byTopGroup.computeIfAbsent(top.id(), k -> new ArrayList<>()).add(e);
            // The first name seen for an id is kept as the part name; later entries with the same
            // id do not rename it.
            topGroupName.putIfAbsent(top.id(), top.name());
        }

        if (byTopGroup.isEmpty()) {
            // With no named groups at all the file loads as one part, the same as load().
            return List.of(buildPart(partName(filePath), parsed.entries, parsed.normalizedById, 0));
        }

        List<Part> parts = new ArrayList<>();
        for (Map.Entry<String, List<PathEntry>> group : byTopGroup.entrySet()) {
            parts.add(buildPart(
                    topGroupName.get(group.getKey()), group.getValue(), parsed.normalizedById, 1));
        }
        if (!loose.isEmpty()) {
            parts.add(buildPart(partName(filePath) + "-loose", loose, parsed.normalizedById, 0));
        }
        return parts;
    }

    /**
     * Parses, converts, and normalises an SVG in one pass, returning the renderer-side entries
     * (carrying each path's group membership) plus their normalised counterparts.
     */
    private Parsed parseAndNormalize(Path filePath, boolean preservePosition) throws IOException {
        try {
            Document doc = parseDocument(filePath);
            SvgDocument svg = new SvgDocumentLoader().fromDocument(doc);
            List<PathEntry> entries = toPaths(svg);

            List<ca.lanrazo.cam.geometry.Path> paths = new ArrayList<>();
            for (PathEntry e : entries) {
                paths.add(e.path);
            }
            // Normalisation runs over every path at once, so all parts from one file share one
            // coordinate frame.
            paths = CoordinateNormalizer.normalizeFromSvg(paths, svg.heightMm());
            if (!preservePosition) {
                paths = CoordinateNormalizer.normalizeToOrigin(paths);
            }

            Map<UUID, ca.lanrazo.cam.geometry.Path> normalizedById = new LinkedHashMap<>();
            for (ca.lanrazo.cam.geometry.Path p : paths) {
                normalizedById.put(p.getId(), p);
            }
            return new Parsed(entries, normalizedById);
        } catch (IOException e) {
            throw e;
        } catch (ParserConfigurationException e) {
            throw new IOException(
                    "XML parser configuration error for '" + filePath.getFileName() + "': " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException(
                    "Invalid XML in SVG file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        } catch (NumberFormatException e) {
            throw new IOException(
                    "Invalid numeric value in SVG file '" + filePath.getFileName() + "': " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException(
                    "Invalid coordinate or dimension in SVG file '" + filePath.getFileName() + "': "
                            + e.getMessage(),
                    e);
        } catch (RuntimeException e) {
            throw new IOException("Failed to parse SVG file '" + filePath.getFileName() + "': "
                    + e.getMessage(), e);
        }
    }

    /**
     * Assembles a part from the normalised paths selected by {@code entries}, restoring each path's
     * group chain ({@code skipDepth} leading levels stripped) as a {@link PathGroup} tree.
     */
    private static Part buildPart(
            String name,
            List<PathEntry> entries,
            Map<UUID, ca.lanrazo.cam.geometry.Path> normalizedById,
            int skipDepth) {
        TreeSet<ca.lanrazo.cam.geometry.Path> sortedPaths = new TreeSet<>();
        for (PathEntry e : entries) {
            // Entries are matched to normalised paths by id, so normalisation has to keep each
            // path's id.
            ca.lanrazo.cam.geometry.Path normalized = normalizedById.get(e.path.getId());
            if (normalized != null) {
                sortedPaths.add(normalized);
            }
        }

        BasePart part = new BasePart(name, sortedPaths);
        // Groups are built after the part so only paths the part actually holds are attached.
        attachGroups(part, entries, skipDepth);
        return part;
    }

    /**
     * Converts a parsed {@link SvgDocument} to paths paired with their named group chain,
     * degenerate paths dropped. The renderer already emitted per-path {@link SvgGroupRef}s, so this
     * is a straight wrap with no re-derivation of group identity.
     */
    private static List<PathEntry> toPaths(SvgDocument svg) {
        List<PathEntry> entries = new ArrayList<>();
        for (SvgPath sp : svg.paths()) {
            List<PathSegment> segments =
                    PolygonConverter.toPathSegments(sp.geometry(), false);
            if (segments.isEmpty()) {
                continue;
            }
            BasePath path = new BasePath(sp.name(), segments, sp.closed(), sp.attributes());
            entries.add(new PathEntry(path, namedChain(sp)));
        }
        return entries;
    }

    /**
     * Builds a {@link PathGroup} tree from each loaded path's named group chain, skipping
     * {@code skipDepth} leading levels (the already-consumed top-level split group), and attaches
     * its roots to the part. Nothing is attached when only the skipped levels remain.
     */
    private static void attachGroups(BasePart part, List<PathEntry> entries, int skipDepth) {
        Set<UUID> present = new HashSet<>();
        for (ca.lanrazo.cam.geometry.Path p : part.getSourcePaths()) {
            present.add(p.getId());
        }
        PathGroupTreeBuilder builder = new PathGroupTreeBuilder();
        for (PathEntry e : entries) {
            if (!present.contains(e.path.getId())) {
                continue;
            }
            List<SvgGroupRef> chain = e.namedChain;
            if (skipDepth > 0) {
                // A chain no deeper than the skipped levels becomes empty, so the builder ignores
                // that path.
                chain = skipDepth >= chain.size() ? List.of() : chain.subList(skipDepth, chain.size());
            }
            builder.add(chain, e.path.getId());
        }
        for (PathGroup root : builder.roots()) {
            part.addPathGroup(root);
        }
    }

    /** A path's named group chain in root-most-first order; unnamed rungs dropped. */
    static List<SvgGroupRef> namedChain(SvgPath sp) {
        List<SvgGroupRef> named = new ArrayList<>();
        for (SvgGroupRef ref : sp.groups()) {
            // Dropping unnamed groups means a named group's parent in the tree is its nearest
            // named ancestor.
            if (ref.name() != null) {
                named.add(ref);
            }
        }
        return named;
    }

    private static String partName(Path filePath) {
        Path fileNamePath = filePath.getFileName();
        String fileName = fileNamePath != null ? fileNamePath.toString() : filePath.toString();
        // Strips only the last extension, so "a.b.svg" becomes "a.b".
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    private static Document parseDocument(Path filePath)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = SvgDocumentLoader.secureDocumentBuilder();
        return builder.parse(new File(filePath.toString()));
    }

    /** A renderer-produced path paired with the named group chain wrapping it. */
    private record PathEntry(BasePath path, List<SvgGroupRef> namedChain) {}

    /** A parsed document: renderer entries plus the normalised paths keyed by their original id. */
    private record Parsed(
            List<PathEntry> entries,
            Map<UUID, ca.lanrazo.cam.geometry.Path> normalizedById) {}
}
