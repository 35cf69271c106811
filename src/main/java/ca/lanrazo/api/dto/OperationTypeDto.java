package ca.lanrazo.api.dto;

import ca.lanrazo.cam.operation.Operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Catalog entry for one operation class.
 *
 * @param type               wire-level operation type discriminator
 * @param displayName        human-readable name derived from the class name
 * @param capabilities       geometry requirements / supported features for the type
 * @param requiredProperties the type's required properties
 * @param optionalProperties the type's optional properties plus reflected ones not
 *                           declared elsewhere
 */
public record OperationTypeDto(
        String type,
        String displayName,
        OperationCapabilitiesDto capabilities,
        List<PropertyDescriptorDto> requiredProperties,
        List<PropertyDescriptorDto> optionalProperties) {

    public OperationTypeDto {
        requiredProperties = List.copyOf(requiredProperties);
        optionalProperties = List.copyOf(optionalProperties);
    }

    /**
     * The declared set keeps reflected properties from duplicating names in either the required or
     * the optional list. Reflected properties are added after the declared optional ones.
     */
    public static OperationTypeDto from(String discriminator, Class<? extends Operation> cls) {
        var required = Operation.requiredPropertiesFor(cls);
        var optional = Operation.optionalPropertiesFor(cls);
        var declared = new HashSet<String>();
        required.forEach(d -> declared.add(d.name()));
        optional.forEach(d -> declared.add(d.name()));
        // Append reflected properties whose names are not already declared.
        var mergedOptional = new ArrayList<PropertyDescriptorDto>();
        optional.forEach(d -> mergedOptional.add(PropertyDescriptorDto.from(d, cls)));
        ReflectedOperationProperties.forClass(cls, declared).forEach(
                d -> mergedOptional.add(PropertyDescriptorDto.from(d, cls)));
        return new OperationTypeDto(
                discriminator,
                humanise(cls.getSimpleName()),
                OperationCapabilitiesDto.from(Operation.capabilitiesFor(cls), cls),
                required.stream().map(d -> PropertyDescriptorDto.from(d, cls)).toList(),
                mergedOptional);
    }

    /**
     * Best-effort title-case of a Java simple name. {@code ContourOperation} → "Contour".
     * Camel-case boundaries become spaces.
     */
    private static String humanise(String className) {
        // "ContourOperation" becomes "Contour". A class named exactly "Operation" becomes the
        // empty string.
        String trimmed = className.endsWith("Operation")
                ? className.substring(0, className.length() - "Operation".length())
                : className;
        StringBuilder out = new StringBuilder(trimmed.length() + 4);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // A space goes only before an upper-case letter that follows one that is not
            // upper-case, so acronym runs stay together. For example, "GCodeExport" becomes "GCode
            // Export".
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(trimmed.charAt(i - 1))) {
                out.append(' ');
            }
            out.append(c);
        }
        return out.toString();
    }
}
