/*
 * Reads a DXF text file as pairs of lines, an integer group code followed by its value, and builds
 * a DXFDocument from them. parse loops over the pairs and hands code-0 markers to
 * handleSectionMarker, which tracks the current section and open entity in a shared ParseState.
 * Other pairs either become HEADER variables or attach to the open entity. An entity is committed
 * to the document when the next code-0 marker in ENTITIES arrives, at ENDSEC, or at end of input.
 * Reading stops at an EOF marker, at end of stream, or at a code line that is not an integer.
 */
package ca.lanrazo.cam.loader.dxf;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DXFParser {

    /**
     * Mutable cursor shared by parse and handleSectionMarker; currentEntity is still collecting
     * attributes and is not yet in the document.
     */
    private static final class ParseState {
        @Nullable String currentSection;
        @Nullable DXFEntity currentEntity;
    }

    public DXFDocument parse(Path filePath) throws IOException {
        DXFDocument doc = new DXFDocument();

        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            ParseState parseState = new ParseState();

            // readGroupCode returns null both at end of input and for a non-integer code line, so
            // a malformed pair ends parsing quietly with whatever was read so far.
            while (true) {
                GroupCode gc = readGroupCode(reader);
                if (gc == null) {
                    break;
                }
                if (gc.getCode() == 0) {
                    if (handleSectionMarker(gc, reader, doc, parseState)) {
                        break;
                    }
                } else if (isHeaderVariable(parseState.currentSection, gc)) {
                    readHeaderVariable(gc, reader, doc);
                } else if (parseState.currentEntity != null) {
                    parseState.currentEntity.addAttribute(gc.getCode(), gc.getValue());
                }
            }

            // This flush keeps the last entity when input ends before any ENDSEC; after a normal
            // ENDSEC, currentEntity is already null.
            if (parseState.currentEntity != null) {
                doc.addEntity(parseState.currentEntity);
            }

            return doc;
        }
    }

    /**
     * Handle the {@code (0, VALUE)} group-code marker line — opens or closes a section,
     * starts a new entity, or signals end-of-file.
     *
     * @return {@code true} when the parser should stop reading (reached {@code EOF})
     */
    private boolean handleSectionMarker(GroupCode gc, BufferedReader reader,
                                         DXFDocument doc, ParseState state) throws IOException {
        // SECTION eagerly consumes the next pair to read its name from code 2; if that pair has
        // another code, it is discarded and currentSection is left unchanged.
        if ("SECTION".equals(gc.getValue())) {
            GroupCode nameGc = readGroupCode(reader);
            if (nameGc != null && nameGc.getCode() == 2) {
                state.currentSection = nameGc.getValue();
            }
            return false;
        }
        // ENDSEC commits the open entity and clears the section, so later entity markers are
        // ignored until a new SECTION begins.
        if ("ENDSEC".equals(gc.getValue())) {
            if (state.currentEntity != null) {
                doc.addEntity(state.currentEntity);
                state.currentEntity = null;
            }
            state.currentSection = null;
            return false;
        }
        if ("EOF".equals(gc.getValue())) {
            return true;
        }
        // Inside ENTITIES, any other code-0 value such as "LINE" starts a new entity after
        // committing the previous one; in other sections these markers create nothing.
        if ("ENTITIES".equals(state.currentSection)) {
            if (state.currentEntity != null) {
                doc.addEntity(state.currentEntity);
            }
            state.currentEntity = new DXFEntity(gc.getValue());
        }
        return false;
    }

    /**
     * A header variable is a code-9 pair whose name starts with "$", and it counts only inside the
     * HEADER section.
     */
    private static boolean isHeaderVariable(@Nullable String currentSection, GroupCode gc) {
        return "HEADER".equals(currentSection)
                && gc.getCode() == 9
                && gc.getValue() != null
                && gc.getValue().startsWith("$");
    }

    /**
     * Only the single pair right after the name is stored, whatever its code. Any further pairs of
     * a multi-value variable reach the main loop, where they are dropped because no entity is open
     * in HEADER.
     */
    private void readHeaderVariable(GroupCode gc, BufferedReader reader, DXFDocument doc) throws IOException {
        String varName = gc.getValue();
        GroupCode valueGc = readGroupCode(reader);
        if (valueGc != null) {
            doc.setHeaderVariable(varName, valueGc.getValue());
        }
    }

    @Nullable
    private GroupCode readGroupCode(BufferedReader reader) throws IOException {
        String codeLine = reader.readLine();
        if (codeLine == null) {
            return null;
        }

        String valueLine = reader.readLine();
        if (valueLine == null) {
            return null;
        }

        try {
            int code = Integer.parseInt(codeLine.trim());
            String value = valueLine.trim();
            return new GroupCode(code, value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static class GroupCode {
        private final int code;
        private final String value;

        public GroupCode(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() { return code; }
        @Nullable
        public String getValue() { return value; }
    }

    /**
     * Mutable holder whose getters return the live internal map and list. A repeated header name
     * overwrites the earlier value.
     */
    public static class DXFDocument {
        private final Map<String, String> headerVariables = new HashMap<>();
        private final List<DXFEntity> entities = new ArrayList<>();

        public void setHeaderVariable(String name, String value) {
            headerVariables.put(name, value);
        }

        public void addEntity(DXFEntity entity) {
            entities.add(entity);
        }

        public String getHeaderVariable(String name) {
            return headerVariables.get(name);
        }

        public Map<String, String> getHeaderVariables() {
            return headerVariables;
        }

        public List<DXFEntity> getEntities() {
            return entities;
        }
    }

    /**
     * Stores attributes twice: as per-code lists for lookup, where repeated codes accumulate in
     * file order, and as parallel ordered lists that preserve the interleaving across codes, such
     * as 10,20,10,20 for successive vertices.
     */
    public static class DXFEntity {
        private final String type;
        private final Map<Integer, List<String>> attributes = new HashMap<>();
        private final List<int[]> orderedCodes = new ArrayList<>();
        private final List<String> orderedValues = new ArrayList<>();

        public DXFEntity(String type) {
            this.type = type;
        }

        public void addAttribute(int code, String value) {
            attributes.computeIfAbsent(code, k -> new ArrayList<>()).add(value);
            // orderedCodes and orderedValues always grow together, so index i of one matches index
            // i of the other.
            orderedCodes.add(new int[]{code});
            orderedValues.add(value);
        }

        public String getType() { return type; }

        public List<Map.Entry<Integer, String>> getOrderedAttributes() {
            List<Map.Entry<Integer, String>> result = new ArrayList<>();
            for (int i = 0; i < orderedCodes.size(); i++) {
                int code = orderedCodes.get(i)[0];
                String value = orderedValues.get(i);
                result.add(new AbstractMap.SimpleEntry<>(code, value));
            }
            return result;
        }

        /**
         * When a code repeats, the first occurrence is returned.
         */
        @Nullable
        public String getValue(int code) {
            List<String> values = attributes.get(code);
            return values != null && !values.isEmpty() ? values.get(0) : null;
        }

        /**
         * Falls back to defaultValue both when the code is absent and when its first value does
         * not parse, for example "abc".
         */
        public double getDouble(int code, double defaultValue) {
            String value = getValue(code);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public int getInt(int code, int defaultValue) {
            String value = getValue(code);
            if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /**
         * Returns the live stored list when present; otherwise a fresh empty list is returned that
         * is not added to the map.
         */
        public List<String> getValues(int code) {
            return attributes.getOrDefault(code, new ArrayList<>());
        }

        /**
         * Unparsable entries are skipped, so positions in this list can drift from positions in
         * getValues.
         */
        public List<Double> getDoubles(int code) {
            List<Double> result = new ArrayList<>();
            for (String v : getValues(code)) {
                try {
                    result.add(Double.parseDouble(v));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            return result;
        }

        /**
         * DXF group code 8 carries the layer name; the result is null when it is absent.
         */
        public String getLayer() {
            return getValue(8);
        }
    }
}
