package ca.lanrazo.tenon.ui.decal;

import ca.lanrazo.tenon.api.Decal;

import java.util.Optional;

/** An editor draft: every component a mark needs as plain values, before any of them is validated together. */
public record DecalDraft(String part, DecalKind kind, String payload, DecalPlacement placement, String block,
        String font) {

    /** A draft with no font chosen; the font is stored as an empty string. */
    public DecalDraft(String part, DecalKind kind, String payload, DecalPlacement placement, String block) {
        // The font is stored as an empty string, never null, matching what toDecal writes.
        this(part, kind, payload, placement, block, "");
    }

    /** The error telling the user what is missing, or empty when the draft is ready to save. */
    public Optional<String> validate() {
        if (part == null || part.isBlank()) {
            return Optional.of("Choose a part.");
        }
        if (payload == null || payload.isBlank()) {
            return Optional.of("Enter the payload.");
        }
        if (block == null || block.isBlank()) {
            return Optional.of("Enter a block.");
        }
        // Only FILE-mode kinds need a font; the checks run in order, so the first missing field is
        // reported alone.
        if (kind.fontMode() == DecalKind.FontMode.FILE && (font == null || font.isBlank())) {
            return Optional.of("Choose a font file.");
        }
        return Optional.empty();
    }

    /** The decal this draft describes, carrying the fit box the user sized rather than a derived one. */
    public Decal toDecal() {
        // A null font is written as an empty string so the stored decal never carries null.
        return new Decal(part, kind.token(), payload,
                placement.x(), placement.y(), placement.width(), placement.height(), placement.quarterTurns(),
                block, font == null ? "" : font);
    }

    /** A draft for editing {@code decal}. */
    public static DecalDraft from(Decal decal) {
        // An unknown stored kind token throws here, before any draft exists.
        return new DecalDraft(decal.part(), DecalKind.from(decal.kind()), decal.payload(),
                new DecalPlacement(decal.x(), decal.y(), decal.width(), decal.height(), decal.quarterTurns()),
                decal.block(), decal.font());
    }
}
