/*
 * Flattens one tuning-grid cell from the CAM library into a wire record, copying its row, column,
 * feed, power, pass and step values unchanged.
 */
package ca.lanrazo.api.dto.library;

import ca.lanrazo.api.dto.geometry.Vec2;
import ca.lanrazo.cam.operation.laser.MaterialTuningGrid;

/** One cut-pattern cell in a material-tuning test-grid sweep. */
public record GridCellDto(
        int row,
        int col,
        double feedRate,
        int power,
        int numPasses,
        double zStep,
        Vec2 origin
) {

    public static GridCellDto from(MaterialTuningGrid.GridCell cell) {
        // The origin is rebuilt as a new Vec2 from its x and y, so the record holds no library
        // point type.
        return new GridCellDto(cell.row(), cell.col(), cell.feedRate(), cell.power(), cell.numPasses(),
                cell.zStep(), new Vec2(cell.originXY().x(), cell.originXY().y()));
    }
}
