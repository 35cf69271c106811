package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.code.DataMatrixMatrix;
import ca.lanrazo.generative.mark.code.ModuleFill;
import ca.lanrazo.polygon.BoundingBox;

import java.util.List;

/**
 * A {@link Artifact} engraving a Data Matrix mark: the {@link DataMatrixMatrix} grid rendered as
 * unit-size modules.
 *
 * <p>The code is encoded once, in the constructor; the art and its bounds both reuse that one
 * matrix.
 */
public final class DataMatrixArtifact implements Artifact {

    /**
     * Encoded once so art() and bounds() always agree.
     */
    private final DataMatrixMatrix matrix;

    /** Encodes {@code payload} now. */
    public DataMatrixArtifact(String payload) {
        this.matrix = DataMatrixMatrix.encode(payload);
    }

    @Override
    public Marks.Art art() {
        // Modules are one unit square each, so the grid spans cols × rows units, matching
        // bounds(); placement scales it to the decal size.
        return new Marks.Art(List.of(), ModuleFill.render(0.0, matrix.rows(), 1.0, matrix));
    }

    @Override
    public BoundingBox bounds() {
        return new BoundingBox(0.0, 0.0, matrix.cols(), matrix.rows());
    }
}
