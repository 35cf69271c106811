package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.param.Params;

/**
 * Who made a part — the maker's name and link.
 *
 * <p>There are two renderings of the same pair: the human line ({@link #footerLine()}) and the
 * QR payload ({@link #qrPayload()}), which is the URL alone.
 */
public record MakerIdentity(String name, String url) {

    /** The fallback identity, used where the params name no maker. */
    public static final MakerIdentity DEFAULT = new MakerIdentity(
            "Sample Fabrication Ltd.", "fabrication.example");

    /**
     * The identity from {@code MAKER_NAME} / {@code MAKER_URL}; an unset or blank value falls back
     * to {@link #DEFAULT}.
     */
    public static MakerIdentity from(Params p) {
        // Trimmed so a whitespace-only value also falls back to DEFAULT.
        String name = p.getText("MAKER_NAME", DEFAULT.name).trim();
        String url = p.getText("MAKER_URL", DEFAULT.url).trim();
        return new MakerIdentity(name.isEmpty() ? DEFAULT.name : name,
                                 url.isEmpty()  ? DEFAULT.url  : url);
    }

    /** The URL to encode in a QR: the URL, with {@code https://} added if it has no scheme. */
    public String qrPayload() {
        return url.contains("://") ? url : "https://" + url;
    }

    /** The {@code name - url} line. */
    public String footerLine() {
        return name + " - " + url;
    }
}
