package ca.lanrazo.generative.mark;

/**
 * A piece of placed artwork — a QR code, a Data Matrix, text, a rectangle, or SVG — as plain
 * data: the kind, its payload, where it sits on the part, its size, and its block.
 */
public record Decal(
        String part,      // part name to place on
        String kind,      // artifact kind: qr | datamatrix | text | filledtext | rect | svg
        String payload,   // what to encode (qr/datamatrix), the text to engrave (text/filledtext),
                          // or — for svg — an artifact reference or the raw <svg> markup itself
        double x,         // centre X (local mm)
        double y,         // centre Y (local mm)
        double width,     // width (local mm)
        double height,    // height (local mm)
        int quarterTurns, // rotation in quarter turns
        String block,     // block name passed to the placement
        String font,      // text kinds only: the font to set it in; "" for the default
        DecalFrame frame) {
    /**
     * A null frame becomes NONE so callers can always call frame().applyTo without a null check.
     */
    public Decal {
        if (frame == null) {
            frame = DecalFrame.NONE;
        }
    }

    /** A decal without a frame, in the default font. */
    public Decal(String part, String kind, String payload, double x, double y,
                 double width, double height, int quarterTurns, String block) {
        this(part, kind, payload, x, y, width, height, quarterTurns, block, "", DecalFrame.NONE);
    }

    /** A decal with no frame, in the given font. */
    public Decal(String part, String kind, String payload, double x, double y,
                 double width, double height, int quarterTurns, String block, String font) {
        this(part, kind, payload, x, y, width, height, quarterTurns, block, font, DecalFrame.NONE);
    }

    /**
     * Whether a decal's payload is inline SVG markup rather than a reference to an artifact file.
     */
    public static boolean isInlineSvg(String payload) {
        // Used to tell inline markup from a file reference; both arrive in the same svg payload
        // field.
        return SvgArtifact.isMarkup(payload);
    }

    /** This decal with its payload replaced — every other field untouched. */
    public Decal withPayload(String newPayload) {
        return new Decal(part, kind, newPayload, x, y, width, height, quarterTurns, block, font, frame);
    }

    /** This decal with its frame replaced — every other field untouched. */
    public Decal withFrame(DecalFrame newFrame) {
        return new Decal(part, kind, payload, x, y, width, height, quarterTurns, block, font, newFrame);
    }
}
