package ca.lanrazo.cam.loader.gerber;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.loader.PartLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class GerberPartLoader implements PartLoader {

    /** FS<L|T><A|I>X<n><n>Y<n><n> — explicit coordinate-format spec. */
    private static final Pattern FS_PATTERN =
            Pattern.compile("FS([LT])([AI])X(\\d)(\\d)Y(\\d)(\\d)");

    /** Aperture definition: ADD<D-code><template>[,<params>] */
    private static final Pattern AD_PATTERN =
            Pattern.compile("ADD(\\d+)([A-Za-z_$][A-Za-z0-9_$.\\-]*)(?:,(.*))?");

    /** Leading G-code extractor so combined blocks like {@code G01X5Y5D01} work. */
    private static final Pattern G_PATTERN =
            Pattern.compile("^G(\\d{1,2})");

    private GerberMacros macros = new GerberMacros();

    private GerberDrawing drawing = new GerberDrawing();

    /** Accumulates primitive strings for the AM block currently being parsed. */
    @Nullable
    private String pendingMacroName;
    private List<String> pendingMacroPrims = new ArrayList<>();

    /** Number of aperture flashes skipped while drawing. */
    public int getSkippedApertureFlashCount() { return drawing.skippedApertureFlashCount(); }

    @Override
    public Part load(Path filePath) throws IOException {
        String content = Files.readString(filePath, StandardCharsets.UTF_8);
        // Each file starts from fresh parsing state, so a reused loader keeps nothing from the last.
        macros = new GerberMacros();
        drawing = new GerberDrawing();
        pendingMacroName = null;
        pendingMacroPrims = new ArrayList<>();
        try {
            for (String block : GerberTokenizer.tokenize(content)) {
                // NumberFormatException from any parse below is turned into an IOException naming
                // the file.
                processBlock(block.trim());
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid numeric value in Gerber file '" +
                    filePath.getFileName() + "': " + e.getMessage(), e);
        }

        // The outline layer is decided by the file attribute seen during parsing, so the attribute
        // must come before drawing is finished.
        if (drawing.isOutlineLayer()) {
            return GerberPartBuilder.outlinePart(filePath, drawing.finishOutlineRuns());
        } else {
            return GerberPartBuilder.copperPart(filePath, drawing.darkByNet(), drawing.clearPolys(), drawing.layerTag());
        }
    }

    // =========================================================================
    // Command dispatch
    // =========================================================================

    private void processBlock(String block) {
        if (block.isEmpty()) return;

        if (block.startsWith("%")) {
            processExtended(block.substring(1));
            return;
        }

        // Any standard-command block terminates a pending macro definition.
        finalizePendingMacro();

        if (block.startsWith("G04")) {
            // Only comments carrying the #@! prefix hold attributes; plain comments are ignored.
            int idx = block.indexOf("#@!");
            if (idx >= 0) handleAttribute(block.substring(idx + 3).trim());
            return;
        }
        // End-of-file and stop codes carry no geometry.
        if (block.equals("M02") || block.equals("M00")) return;

        String rest = consumeGCodes(block);
        if (rest.isEmpty()) return;

        // Aperture selection: D##
        Matcher dsel = Pattern.compile("^D(\\d+)$").matcher(rest);
        if (dsel.matches()) {
            int code = Integer.parseInt(dsel.group(1));
            // D01 to D03 are operation codes and never select an aperture; only codes 10 and up
            // do.
            if (code >= 10) drawing.selectAperture(code);
            return;
        }

        drawing.processCoordinateOp(rest);
    }

    /**
     * Consume every leading G-code on {@code block} and apply its effect to the
     * drawing state. A block may begin with several G-codes (e.g. {@code G01X5Y5D01}),
     * so repeatedly strips the leading G-code until none remain; returns the
     * residual (non-G) part.
     */
    private String consumeGCodes(String block) {
        for (Matcher m = G_PATTERN.matcher(block); m.find(); m = G_PATTERN.matcher(block)) {
            switch (Integer.parseInt(m.group(1))) {
                case 1  -> drawing.setInterpMode(1);
                case 2  -> drawing.setInterpMode(2);
                case 3  -> drawing.setInterpMode(3);
                case 36 -> drawing.beginRegion();
                case 37 -> drawing.endRegion();
                default -> { /* other G-codes are ignored */ }
            }
            // Strips the matched code so the next loop pass sees any following G-code or the
            // coordinate remainder.
            block = block.substring(m.end());
        }
        return block;
    }

    private void processExtended(String cmd) {
        // Aperture macro definition: %AMname*…*%
        if (cmd.startsWith("AM")) {
            finalizePendingMacro();
            pendingMacroName  = cmd.substring(2);
            pendingMacroPrims = new ArrayList<>();
            return;
        }

        // Inside an AM block: accumulate primitive lines.
        if (pendingMacroName != null) {
            // Primitive lines start with a digit code or a $ variable assignment; anything else
            // ends the macro.
            if (!cmd.isEmpty() && (Character.isDigit(cmd.charAt(0)) || cmd.charAt(0) == '$')) {
                pendingMacroPrims.add(cmd);
                return;
            }
            // Non-primitive command: terminates the macro.
            finalizePendingMacro();
        }

        applyExtendedCommand(cmd);
    }

    /** Apply a single non-{@code AM} extended ({@code %…*%}) command to drawing state. */
    private void applyExtendedCommand(String cmd) {
        if (cmd.startsWith("FS")) {
            Matcher m = FS_PATTERN.matcher(cmd);
            if (m.find()) {
                drawing.coords().setFormat(m.group(1).equals("L"),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            }
        } else if (cmd.startsWith("MO")) {
            drawing.coords().setUnitInches(cmd.contains("IN"));
        } else if (cmd.startsWith("AD")) {
            parseApertureDefinition(cmd);
        } else if (cmd.startsWith("LP")) {
            // Any LP other than LPC switches to dark polarity.
            drawing.setPolarityDark(!cmd.contains("LPC"));
        } else if (cmd.startsWith("TF") || cmd.startsWith("TO") || cmd.startsWith("TD")) {
            handleAttribute(cmd);
        }
    }

    /** Flush a completed AM block (called when the macro is terminated). */
    private void finalizePendingMacro() {
        if (pendingMacroName != null) {
            macros.define(pendingMacroName, pendingMacroPrims);
            pendingMacroName  = null;
            pendingMacroPrims = new ArrayList<>();
        }
    }

    /** Fold an X2 file/net attribute into state: layer function, active net, or net clear. */
    private void handleAttribute(String attr) {
        // TF.FileFunction,Copper,L1,Top  →  "top"
        if (attr.startsWith("TF.FileFunction")) {
            String lower = attr.toLowerCase();
            // Checked in order, so a value containing both ",top" and ",bot" is tagged top.
            if (lower.contains(",top"))
                drawing.setLayerTag("top");
            else if (lower.contains(",bot") || lower.contains(",bottom"))
                drawing.setLayerTag("bottom");
            else if (lower.contains("profile"))
                drawing.setLayerTag("outline");
        // TO.N,VCC  →  "VCC";  TO.N,  →  null (no net)
        } else if (attr.startsWith("TO.N,")) {
            String net = attr.substring("TO.N,".length()).trim();
            drawing.setCurrentNet(net.isEmpty() ? null : net);
        // TD  →  stop net (end an X2 object-attribute section)
        } else if (attr.equals("TD") || attr.startsWith("TD,") || attr.startsWith("TD.")) {
            drawing.setCurrentNet(null);
        }
    }

    // =========================================================================
    // Aperture parsing
    // =========================================================================

    private void parseApertureDefinition(String cmd) {
        Matcher m = AD_PATTERN.matcher(cmd);
        if (!m.matches()) return;

        int    code  = Integer.parseInt(m.group(1));
        String template = m.group(2);
        double[] p = parseParams(m.group(3));
        // Scale is read now, so MO must come before AD for apertures to use the right units.
        double s = drawing.coords().unitScale();

        GerberAperture ap = switch (template) {
            case "C" -> p.length >= 1 ? GerberAperture.circle(p[0] * s) : null;
            case "R" -> p.length >= 2 ? GerberAperture.rect(p[0] * s, p[1] * s) : null;
            case "O" -> p.length >= 2 ? GerberAperture.obround(p[0] * s, p[1] * s) : null;
            // Vertex count is truncated toward zero, unlike the rounding used in macro polygons.
            case "P" -> p.length >= 2 && p[1] <= GerberGeometry.MAX_POLYGON_VERTICES
                    ? GerberAperture.regularPolygon(p[0] * s, (int) p[1]) : null;
            default  -> null;
        };

        // Standard template letters take precedence; a macro is tried only when no standard shape
        // was built.
        if (ap == null && macros.contains(template)) {
            ap = macros.build(template, p, s);
        }

        if (ap != null) drawing.addAperture(code, ap);
    }

    private static double[] parseParams(String params) {
        if (params == null || params.isBlank()) return new double[0];
        // Parameters are separated by X, so "0.5X0.3" gives two values.
        String[] parts = params.trim().split("X");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim());
        return out;
    }
}
