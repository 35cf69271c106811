package ca.lanrazo.tenon.api.cam;

/**
 * A send request: which design to send ({@code designPath}), the {@code target}, and optionally a single
 * {@code panel}.
 */
public record SendRequest(String designPath, String target, Integer panel) {

    /** A send with no panel given. */
    public SendRequest(String designPath, String target) {
        // A null panel means no single panel was chosen.
        this(designPath, target, null);
    }
}
