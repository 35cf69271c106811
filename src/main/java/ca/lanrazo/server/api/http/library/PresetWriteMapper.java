/*
 * Copies the writable fields of a JSON body onto an existing tool preset, in place.
 * applyWritableFields runs the typed helpers for numeric and boolean fields first, then the enum
 * fields, then the entry strategy, and each helper calls its setter only when its key holds a
 * usable value. Validation errors come back as strings rather than exceptions, and setters that
 * ran before an error stay applied to the preset.
 */
package ca.lanrazo.server.api.http.library;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserMode;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Applies a tool-preset write body onto a {@link BaseToolPreset}.
 *
 * <p>Writable fields: the feeds and cut parameters {@code h_feed_rate, v_feed_rate, rpm, depth_of_cut,
 * stepover}, the chipload fields {@code chipload, use_chipload_feed}, {@code finish_pass, spring_pass,
 * clear_shoulders}, the laser fields {@code power, num_passes, z_step}, plus direction, coolant,
 * laser mode and entry strategy. Absent fields leave the preset unchanged; other keys are ignored.
 */
final class PresetWriteMapper {

    /**
     * Only static helpers; the private constructor stops instances from being created.
     */
    private PresetWriteMapper() {
    }

    /**
     * Overwrites the given preset's fields from {@code body}. A returned string is a human-readable
     * 422 validation error; null means the preset was updated in place.
     */
    static @Nullable String applyWritableFields(BaseToolPreset preset, JsonNode body) {
        // Plain fields are set first, so if a later enum or entry-strategy check fails, the caller
        // gets an error while these values already sit on the preset.
        applyDouble(body, "h_feed_rate", preset::setHFeedRate);
        applyDouble(body, "v_feed_rate", preset::setVFeedRate);
        applyInt(body, "rpm", preset::setRpm);
        applyDouble(body, "depth_of_cut", preset::setDepthOfCut);
        applyDouble(body, "stepover", preset::setStepover);
        applyDouble(body, "chipload", preset::setChipload);
        applyBoolean(body, "use_chipload_feed", preset::setUseChiploadFeed);
        applyDouble(body, "finish_pass", preset::setFinishPass);
        applyBoolean(body, "spring_pass", preset::setSpringPass);
        applyBoolean(body, "clear_shoulders", preset::setClearShoulders);
        applyInt(body, "power", preset::setPower);
        applyInt(body, "num_passes", preset::setNumPasses);
        applyDouble(body, "z_step", preset::setZStep);

        // An enum error returns before the entry strategy is looked at.
        String enumError = applyEnums(preset, body);
        if (enumError != null) return enumError;
        return applyEntryStrategy(preset, body);
    }

    private static void applyDouble(JsonNode body, String field, DoubleConsumer setter) {
        Double value = readDouble(body, field);
        // A key that is absent or not a JSON number leaves the setter uncalled; "stepover": "0.5"
        // sent as a string is ignored.
        if (value != null) setter.accept(value);
    }

    private static void applyInt(JsonNode body, String field, IntConsumer setter) {
        Integer value = readInt(body, field);
        // canConvertToInt also accepts a fractional number within int range, and asInt truncates
        // it, so 2.7 sets 2; values beyond int range are skipped.
        if (value != null) setter.accept(value);
    }

    private static void applyBoolean(JsonNode body, String field, Consumer<Boolean> setter) {
        Boolean value = readBoolean(body, field);
        // Any present non-null node is applied: asBoolean gives false for text other than "true",
        // so "spring_pass": "yes" sets false.
        if (value != null) setter.accept(value);
    }

    private static @Nullable String applyEnums(BaseToolPreset preset, JsonNode body) {
        try {
            // Enums are applied in order; if coolant is invalid, direction is already set and
            // laser_mode is never read.
            CutDirection direction = readEnum(body, "direction", CutDirection.class);
            if (direction != null) preset.setDirection(direction);
            Coolant coolant = readEnum(body, "coolant", Coolant.class);
            if (coolant != null) preset.setCoolant(coolant);
            LaserMode laserMode = readEnum(body, "laser_mode", LaserMode.class);
            if (laserMode != null) preset.setLaserMode(laserMode);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private static @Nullable String applyEntryStrategy(BaseToolPreset preset, JsonNode body) {
        // An absent key or a JSON null keeps the preset's current entry strategy.
        JsonNode es = body.get("entry_strategy");
        if (es == null || es.isNull()) {
            return null;
        }
        String type = optString(es, "type");
        // type is matched ignoring case; a missing or non-text type falls through to the error at
        // the end.
        if ("ramp".equalsIgnoreCase(type)) {
            Double rampAngle = readDouble(es, "ramp_angle");
            // Without a numeric ramp_angle the no-argument RampEntry constructor decides the
            // angle.
            preset.setEntryStrategy(rampAngle != null ? new RampEntry(rampAngle) : new RampEntry());
            return null;
        }
        if ("plunge".equalsIgnoreCase(type)) {
            preset.setEntryStrategy(new PlungeEntry());
            return null;
        }
        // This message becomes the caller's 422 text, while the fields and enums set above stay
        // applied.
        return "entry_strategy.type must be 'plunge' or 'ramp'";
    }

    private static @Nullable <E extends Enum<E>> E readEnum(JsonNode body, String field, Class<E> type) {
        String raw = optString(body, field);
        // A non-text value, such as a number, counts as absent and leaves the enum unchanged.
        if (raw == null) {
            return null;
        }
        try {
            // Upper-cased with Locale.ROOT so a lower-case wire value matches an upper-case
            // constant name regardless of the server's default locale.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            String allowed = Arrays.stream(type.getEnumConstants())
                    .map(c -> c.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", "));
            // The rethrown message lists every constant lower-cased and comma-separated, and keeps
            // the original exception as its cause.
            throw new IllegalArgumentException(field + " must be one of: " + allowed, e);
        }
    }

    private static @Nullable String optString(JsonNode body, String field) {
        JsonNode node = body.get(field);
        // Only textual nodes count; a number or boolean under a string key reads as null.
        return node != null && node.isTextual() ? node.asText() : null;
    }

    private static @Nullable Double readDouble(JsonNode body, String field) {
        JsonNode node = body.get(field);
        // isNumber covers integers too, so "depth_of_cut": 3 reads as 3.0.
        return node != null && node.isNumber() ? node.asDouble() : null;
    }

    private static @Nullable Integer readInt(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && node.canConvertToInt() ? node.asInt() : null;
    }

    private static @Nullable Boolean readBoolean(JsonNode body, String field) {
        JsonNode node = body.get(field);
        return node != null && !node.isNull() ? node.asBoolean() : null;
    }
}
