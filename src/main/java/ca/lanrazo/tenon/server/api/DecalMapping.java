package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.mark.DecalAnchor;
import ca.lanrazo.generative.mark.DecalFrame;
import ca.lanrazo.generative.mark.DecalPlacement;
import ca.lanrazo.tenon.api.Decal;

import java.util.List;
import java.util.Locale;

/**
 * Maps decals between the wire record ({@link Decal}) and the engine's
 * {@link ca.lanrazo.generative.mark.Decal}. On the wire the frame is flattened into
 * {@code placement}/{@code placementMargin}/{@code anchor}/{@code offsetX}/{@code offsetY}, its
 * enums written as lowercase tokens; a blank placement is a decal with no frame.
 */
final class DecalMapping {

    private DecalMapping() {}

    /** The engine decals as wire records. */
    static List<Decal> toApi(List<ca.lanrazo.generative.mark.Decal> decals) {
        return decals == null ? List.of() : decals.stream().map(DecalMapping::toApi).toList();
    }

    /** The wire decals as engine decals; null reads as none. */
    static List<ca.lanrazo.generative.mark.Decal> toEngine(List<Decal> decals) {
        return decals == null ? List.of() : decals.stream().map(DecalMapping::toEngine).toList();
    }

    private static Decal toApi(ca.lanrazo.generative.mark.Decal d) {
        DecalFrame f = d.frame();
        // A blank frame is written as an empty placement token. Its margin, anchor and offsets are
        // still copied as they stand.
        String placement = f.isBlank() ? "" : token(f.placement());
        return new Decal(d.part(), d.kind(), d.payload(), d.x(), d.y(), d.width(), d.height(),
                d.quarterTurns(), d.block(), d.font(), placement, f.margin(), token(f.anchor()),
                f.offsetX(), f.offsetY());
    }

    /**
     * @throws IllegalArgumentException on an unknown placement or anchor token
     */
    private static ca.lanrazo.generative.mark.Decal toEngine(Decal d) {
        // A blank placement discards the margin, anchor and offsets, and the decal gets no frame
        // at all.
        DecalFrame frame = d.placement().isBlank() ? DecalFrame.NONE
                : new DecalFrame(parse(DecalPlacement.class, "placement", d.placement()), d.placementMargin(),
                        parse(DecalAnchor.class, "anchor", d.anchor()), d.offsetX(), d.offsetY());
        return new ca.lanrazo.generative.mark.Decal(d.part(), d.kind(), d.payload(), d.x(), d.y(),
                d.width(), d.height(), d.quarterTurns(), d.block(), d.font(), frame);
    }

    private static String token(Enum<?> value) {
        // Locale.ROOT keeps the token the same under any default locale. parse reverses it by
        // upper-casing.
        return value.name().toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String field, String token) {
        try {
            // Tokens are trimmed and matched case-insensitively against the enum constant names.
            return Enum.valueOf(type, token.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The rethrow names the field and the raw token, and keeps the original exception as
            // cause.
            throw new IllegalArgumentException("unknown " + field + ": " + token, e);
        }
    }
}
