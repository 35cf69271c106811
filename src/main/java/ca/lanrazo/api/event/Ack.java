package ca.lanrazo.api.event;

import javax.annotation.Nullable;

/** Reply to a mutating command carrying optimistic-concurrency info. */
public record Ack(String forAction, boolean ok, @Nullable String projectId,
                  @Nullable String channel, @Nullable Long revision) implements Event {
    /**
     * Always "ack", so consumers can switch on the type string alongside the other carriers.
     */
    @Override
    public String type() {
        return "ack";
    }
}
