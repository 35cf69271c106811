package ca.lanrazo.tenon.api.cam;

import java.util.List;

/**
 * The result of a send: one {@link PanelSend} per panel. A null list becomes empty.
 */
public record SendResult(List<PanelSend> panels) {

    public SendResult {
        // Copied, so the record cannot change when the caller's list does.
        panels = panels == null ? List.of() : List.copyOf(panels);
    }
}
