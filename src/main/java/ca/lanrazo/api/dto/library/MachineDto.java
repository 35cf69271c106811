package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.geometry.Vec3;

import javax.annotation.Nullable;

/** Read model of a machine profile in the library. */
public record MachineDto(
        String id,
        String name,
        int minRpm,
        int maxRpm,
        double maxFeedRate,
        double maxCuttingRate,
        Vec3 workArea,
        boolean spindleControl,
        double spinUpTime,
        @Nullable CoolantConfigDto mistCoolant,
        @Nullable CoolantConfigDto airCoolant,
        boolean supportsToolChange,
        boolean supportsSpindle,
        boolean supportsLaser,
        double xAcceleration,
        double yAcceleration,
        double zAcceleration,
        double laserScanOffsetMm,
        @Nullable String gcodeDialect,
        LibraryMeta meta
) {}
