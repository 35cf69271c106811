/*
 * Turns request-body maps into PathModifierDto dogbone specs, one map at a time or as a whole
 * list. Each field reader throws the private SpecError on a bad value, and parseModifierSpec
 * catches it and puts its message in a ParsedModifier, so callers only ever get records holding
 * either a spec or an error text. parseModifierList stops at the first bad entry and returns that
 * entry's error.
 */
package ca.lanrazo.server.api.http.paths;

import ca.lanrazo.api.dto.geometry.PathModifierDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.json.JsonMappers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Parsing of dogbone modifier specs from request bodies. Failures are
 * returned as caller-facing messages rather than thrown.
 */
final class PathModifierRequests {

    /**
     * Used only to convert corner_markers into Vec3 values.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private PathModifierRequests() {}

    /**
     * A body-shape violation; its message becomes the parse error.
     */
    private static final class SpecError extends RuntimeException {

        SpecError(String message) {
            super(message);
        }

        SpecError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Outcome of parsing a modifier-spec body.
     *
     * @see #parseModifierSpec
     */
    record ParsedModifier(
            @Nullable PathModifierDto spec,
            @Nullable String error) {}

    /**
     * Outcome of parsing a full list of modifier-spec entries. Either {@code
     * specs} or {@code error} is non-null.
     *
     * @see #parseModifierList
     */
    record ModifierList(
            @Nullable List<PathModifierDto> specs,
            @Nullable String error) {}

    /**
     * Parses a raw list into a {@link ModifierList} of {@link PathModifierDto}
     * specs, delegating each entry to {@link #parseModifierSpec}.
     *
     * @param raw the raw value; anything other than a {@code List} is an error
     */
    @SuppressWarnings("unchecked")
    static ModifierList parseModifierList(@Nullable Object raw) {
        // A null or non-List value fails here; an empty list passes and gives an empty spec list.
        if (!(raw instanceof List<?> rawList)) {
            return new ModifierList(null, "modifiers must be an array");
        }
        List<PathModifierDto> specs = new ArrayList<>(rawList.size());
        for (Object element : rawList) {
            if (!(element instanceof Map<?, ?> map)) {
                return new ModifierList(null, "each modifier must be an object");
            }
            // The cast is unchecked; the field readers only call get with string keys.
            Map<String, Object> modifierBody = (Map<String, Object>) map;
            ParsedModifier parsed = parseModifierSpec(modifierBody);
            if (parsed.error() != null) {
                return new ModifierList(null, parsed.error());
            }
            // parseModifierSpec always sets spec when error is null, so this check does not fail
            // for entries that got this far.
            specs.add(Objects.requireNonNull(parsed.spec()));
        }
        return new ModifierList(specs, null);
    }

    static ParsedModifier parseModifierSpec(Map<String, Object> body) {
        try {
            // Java evaluates arguments left to right, so fields are checked in the order style,
            // diameter, cut_side, fillet_ratio, corner_markers, and the first bad one gives the
            // reported message.
            return new ParsedModifier(
                    new PathModifierDto(
                            requireStyle(body),
                            requireDiameter(body),
                            optCutSide(body),
                            optFilletRatio(body),
                            optCornerMarkers(body)),
                    null);
        } catch (SpecError e) {
            return new ParsedModifier(null, e.getMessage());
        }
    }

    private static PathModifierDto.Style requireStyle(Map<String, Object> body) {
        if (!(body.get("style") instanceof String styleStr)) {
            throw new SpecError("style must be a string");
        }
        try {
            // valueOf needs the exact constant name, so a value that differs only in case is
            // reported as unknown.
            return PathModifierDto.Style.valueOf(styleStr);
        } catch (IllegalArgumentException e) {
            throw new SpecError("unknown dogbone style: " + styleStr, e);
        }
    }

    private static double requireDiameter(Map<String, Object> body) {
        if (!(body.get("diameter") instanceof Number diameterNum)) {
            throw new SpecError("diameter must be a number");
        }
        double diameter = diameterNum.doubleValue();
        // Rejects NaN, infinities, zero and negatives; for example 0 or -3 fails, while 6.35
        // passes.
        if (!Double.isFinite(diameter) || diameter <= 0) {
            throw new SpecError("diameter must be positive and finite");
        }
        return diameter;
    }

    private static PathModifierDto.CutSide optCutSide(Map<String, Object> body) {
        Object sideObj = body.get("cut_side");
        // A missing or null cut_side defaults to INSIDE.
        if (sideObj == null) {
            return PathModifierDto.CutSide.INSIDE;
        }
        if (!(sideObj instanceof String sideStr)) {
            throw new SpecError("cut_side must be a string");
        }
        try {
            return PathModifierDto.CutSide.valueOf(sideStr);
        } catch (IllegalArgumentException e) {
            throw new SpecError("unknown cut side: " + sideStr, e);
        }
    }

    private static @Nullable Double optFilletRatio(Map<String, Object> body) {
        Object filletObj = body.get("fillet_ratio");
        if (filletObj == null) {
            return null;
        }
        if (!(filletObj instanceof Number filletNum)) {
            throw new SpecError("fillet_ratio must be a number");
        }
        double filletRatio = filletNum.doubleValue();
        // The range is [0, 0.5): 0 and 0.25 pass, while 0.5 and -0.1 fail; an absent value stays
        // null and is not given a default.
        if (!Double.isFinite(filletRatio) || filletRatio < 0 || filletRatio >= .5) {
            throw new SpecError("fillet_ratio must be in [0, 0.5)");
        }
        return filletRatio;
    }

    private static List<Vec3> optCornerMarkers(Map<String, Object> body) {
        Object markersObj = body.get("corner_markers");
        if (markersObj == null) {
            return List.of();
        }
        if (!(markersObj instanceof List)) {
            throw new SpecError("corner_markers must be an array");
        }
        try {
            // Jackson maps each element to a Vec3; an element that cannot be mapped makes
            // convertValue throw IllegalArgumentException, which is reported as a shape error.
            return List.of(JSON.convertValue(markersObj, Vec3[].class));
        } catch (IllegalArgumentException e) {
            throw new SpecError("corner_markers must be an array of {x, y, z} points", e);
        }
    }
}
