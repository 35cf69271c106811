package ca.lanrazo.api.dto.toolpath;

import javax.annotation.Nullable;

/**
 * Request body for G-code export. Every field is optional.
 */
public record GcodeExportRequest(
        /** Spindle speed in RPM; may be omitted. */
        @Nullable Integer rpm,
        /** Coolant mode; may be omitted. */
        @Nullable String coolant,
        /** Laser power override; may be omitted. */
        @Nullable Integer laserPower
) {}
