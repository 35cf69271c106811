package ca.lanrazo.api.event;

import javax.annotation.Nullable;

/** Inbound error frame — a rejected request or a failure event. */
public record ErrorFrame(@Nullable String forAction, String code, String message,
                         @Nullable String projectId) implements Event {
    /**
     * Always "error"; forAction is null when the failure was not a reply to a request.
     */
    @Override
    public String type() {
        return "error";
    }
}
