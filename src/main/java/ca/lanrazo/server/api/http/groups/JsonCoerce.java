package ca.lanrazo.server.api.http.groups;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Package-private JSON / uuid / enum coercion primitives shared by the group
 * handler and its {@link GroupOverrides} parser. The only state is a Jackson
 * mapper for decoding the nested {@code entry_strategy} object into the libcam
 * {@link EntryStrategy} via {@link EntryStrategyDto}.
 */
final class JsonCoerce {
    /** Mapper built once; used only to decode the nested {@code entry_strategy} object. */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private JsonCoerce() {}

    /** A body value failed a typed override's coercion (field + reason). */
    static final class BadValue extends RuntimeException {
        BadValue(String message) {
            super(message);
        }

        BadValue(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** @return the value iff {@code v} is a JSON string (else {@link BadValue}). */
    static JsonNode requireText(String field, JsonNode v) {
        if (!v.isTextual()) {
            throw new BadValue(field + " must be a string");
        }
        return v;
    }

    /** @return the numeric value iff {@code v} is a JSON number. */
    static Double requireNumber(String field, JsonNode v) {
        if (!v.isNumber()) {
            throw new BadValue(field + " must be a number");
        }
        // A JSON integer is accepted here too and widened to double.
        return v.asDouble();
    }

    /** @return the int value iff {@code v} converts to int. */
    static Integer requireInt(String field, JsonNode v) {
        // canConvertToInt also accepts a fractional number in int range, which asInt then
        // truncates; for example 2.7 becomes 2.
        if (!v.canConvertToInt()) {
            throw new BadValue(field + " must be an integer");
        }
        return v.asInt();
    }

    /** @return the boolean iff {@code v} is a JSON boolean. */
    static Boolean requireBool(String field, @Nullable JsonNode v) {
        // Only this check accepts a null node; the other require methods expect a present value.
        if (v == null || !v.isBoolean()) {
            throw new BadValue(field + " must be a boolean");
        }
        return v.asBoolean();
    }

    /** Decodes the nested {@code entry_strategy:{type,ramp_angle}} object to the
     *  libcam {@link EntryStrategy} via {@link EntryStrategyDto}; an invalid
     *  value → {@link BadValue}. */
    static EntryStrategy decodeEntryStrategy(JsonNode v) {
        if (!v.isObject()) {
            throw new BadValue("entry_strategy must be an object {type, ramp_angle}");
        }
        try {
            return JSON.treeToValue(v, EntryStrategyDto.class).toLibCam();
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw new BadValue("entry_strategy invalid: " + e.getMessage(), e);
        }
    }

    /** Parses {@code s} as a {@link UUID} or throws {@link BadValue}. */
    static UUID parseUuid(String field, String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new BadValue(field + " must be a UUID string", e);
        }
    }

    /** Decodes {@code v}'s text as an enum constant of {@code enumType} by name
     *  (throws {@link BadValue} on an unknown constant). */
    static <E extends Enum<E>> E enumValue(Class<E> enumType, String field, JsonNode v) {
        try {
            // Matching is by exact constant name and is case-sensitive.
            return Enum.valueOf(enumType, v.asText());
        } catch (IllegalArgumentException e) {
            throw new BadValue(field + " has invalid value: " + v.asText(), e);
        }
    }
}
