package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.cam.gcode.ToolMove;

import java.util.Locale;

import javax.annotation.Nullable;

/** One move of a generated toolpath. */
public record ToolMoveDto(
        /** The move type, lower-cased. */
        String type,
        Vec3 target,
        double feedRate,
        /** Arc center; null when the move has none. */
        @Nullable Vec3 arcCenter,
        boolean positional,
        /** Laser power when set. */
        @Nullable Integer power,
        /** Dwell time in milliseconds. */
        long dwellTimeMs,
        int toolNumber,
        int spindleRpm,
        /** Comment for the move; null when unset. */
        @Nullable String comment,
        boolean silent
) {

    /**
     * Lower-cases the enum name with Locale.ROOT so the type string does not change under locales
     * with different case rules. A null arc center stays null rather than being converted.
     */
    public static ToolMoveDto from(ToolMove move) {
        return new ToolMoveDto(
                move.getType().name().toLowerCase(Locale.ROOT),
                Vec3.from(move.getTarget()),
                move.getFeedRate(),
                move.getArcCenter() == null ? null : Vec3.from(move.getArcCenter()),
                move.isPositional(),
                move.getPower(),
                move.getDwellTimeMs(),
                move.getToolNumber(),
                move.getSpindleRpm(),
                move.getComment(),
                move.isSilent());
    }
}
