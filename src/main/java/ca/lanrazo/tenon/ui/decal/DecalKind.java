package ca.lanrazo.tenon.ui.decal;

/**
 * A single decal choice in the editor's kind dropdown: the token a decal stores, what the payload
 * field means, which block the selector starts from, and how the font is chosen.
 */
public enum DecalKind {

    /** A QR mark. The payload is the free text or URL read off the mark. */
    QR("qr", "QR code", false, "qr", "URL or text", FontMode.NONE),

    /** A Data Matrix mark — takes the same payload as a QR mark. */
    DATA_MATRIX("datamatrix", "Data Matrix", false, "datamatrix", "URL or text", FontMode.NONE),

    /** Engraved text in the fixed engraving font, so there is no font to choose. */
    TEXT("text", "Engraved Text", false, "text", "Text", FontMode.ENGRAVING),

    /** Text drawn as filled shapes, in a font file the user chooses. */
    FILLED_TEXT("filledtext", "Text", false, "logo", "Text", FontMode.FILE),

    /** SVG geometry. The browser hands over a file rather than a typed string. */
    SVG("svg", "SVG file", true, "logo", "SVG file", FontMode.NONE),

    /** A plain rectangle; its payload field is not used. */
    RECT("rect", "Rectangle", false, "divider", "(not used for a rectangle)", FontMode.NONE);

    /** How a kind's font is chosen. */
    public enum FontMode {
        /** Not a text kind at all — there is no font to choose. */
        NONE,
        /** The one fixed engraving font. */
        ENGRAVING,
        /** A font file the user chooses. */
        FILE
    }

    private final String token;
    private final String label;
    private final boolean fileBased;
    private final String defaultBlock;
    private final String payloadLabel;
    private final FontMode fontMode;

    /**
     * The constants' argument order is token, label, fileBased, defaultBlock, payloadLabel,
     * fontMode.
     */
    DecalKind(String token, String label, boolean fileBased, String defaultBlock, String payloadLabel,
              FontMode fontMode) {
        this.token = token;
        this.label = label;
        this.fileBased = fileBased;
        this.defaultBlock = defaultBlock;
        this.payloadLabel = payloadLabel;
        this.fontMode = fontMode;
    }

    /** The kind token a decal stores and the editor's form posts. */
    public String token() {
        return token;
    }

    /** The label shown in the dropdown. */
    public String label() {
        return label;
    }

    /** Whether the payload comes from a file rather than a typed string — see {@link #SVG}. */
    public boolean fileBased() {
        return fileBased;
    }

    /**
     * The block this kind starts from, so switching the kind lands somewhere sensible rather than
     * leaving a stale block from a different kind selected.
     */
    public String defaultBlock() {
        return defaultBlock;
    }

    /** The label describing this kind's payload field. */
    public String payloadLabel() {
        return payloadLabel;
    }

    /** How this kind's font is chosen — see {@link FontMode}. */
    public FontMode fontMode() {
        return fontMode;
    }

    /** The kind with this token; an unknown token fails with an {@link IllegalArgumentException}. */
    public static DecalKind from(String token) {
        for (DecalKind kind : values()) {
            // Tokens are matched exactly and case-sensitively, unlike the anchor and spot tokens.
            if (kind.token.equals(token)) {
                return kind;
            }
        }
        // A null token reaches here and fails with the same message, since equals on a real token
        // returns false.
        throw new IllegalArgumentException("unknown decal kind: " + token);
    }
}
