package ca.lanrazo.api.dto;

import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.toolpath.entry.SlotEntry;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * API mirror of {@link EntryStrategy} (Plunge / Ramp / Slot) carrying an optional ramp
 * angle; the wire shape uses a single {@code {type, rampAngle}} object so the
 * discriminator stays explicit.
 *
 * @param type      one of {@code "plunge" | "ramp" | "slot"}
 * @param rampAngle ramp angle; only meaningful for ramp/slot, null for plunge
 */
public record EntryStrategyDto(
        String type,
        @Nullable Double rampAngle) {

    /**
     * RampEntry and SlotEntry are tested by name, and any other non-null strategy falls through to
     * "plunge". A null strategy maps to null, which keeps an unset value distinct from an explicit
     * plunge.
     */
    public static @Nullable EntryStrategyDto from(@Nullable EntryStrategy strategy) {
        if (strategy == null) return null;
        if (strategy instanceof RampEntry ramp)  return new EntryStrategyDto("ramp",   ramp.getRampAngle());
        if (strategy instanceof SlotEntry slot)  return new EntryStrategyDto("slot",   slot.getRampAngle());
        return new EntryStrategyDto("plunge", null);
    }

    public EntryStrategy toLibCam() {
        // A null type becomes the empty string, so it reaches the default branch and fails like
        // any other unknown type. The match ignores case, so "Ramp" is accepted.
        var kind = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return switch (kind) {
            case "plunge" -> new PlungeEntry();
            // When rampAngle is null the no-arg constructor is used, so the entry class picks its
            // own default angle.
            case "ramp"   -> rampAngle != null ? new RampEntry(rampAngle) : new RampEntry();
            case "slot"   -> rampAngle != null ? new SlotEntry(rampAngle) : new SlotEntry();
            default -> throw new IllegalArgumentException(
                    "entry strategy type must be plunge | ramp | slot, got: " + type);
        };
    }
}
