/*
 * Turns a toolpath's moves into ToolMoveDto entries, one per move in source order, kept in an
 * unmodifiable list.
 */
package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.cam.gcode.ToolMove;
import ca.lanrazo.cam.gcode.Toolpath;

import java.util.ArrayList;
import java.util.List;

/**
 * The move stream of a toolpath as a plain read model.
 */
public record ToolpathGeometryDto(List<ToolMoveDto> moves) {

    public ToolpathGeometryDto {
        // List.copyOf throws on a null list or element and detaches the record from the caller's
        // list.
        moves = List.copyOf(moves);
    }

    public static ToolpathGeometryDto from(Toolpath toolpath) {
        List<ToolMove> source = toolpath.getMoves();
        List<ToolMoveDto> out = new ArrayList<>(source.size());
        for (ToolMove move : source) {
            out.add(ToolMoveDto.from(move));
        }
        return new ToolpathGeometryDto(out);
    }
}
