package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.code.ModuleFill;
import ca.lanrazo.generative.mark.code.QrMatrix;
import ca.lanrazo.polygon.BoundingBox;

import java.util.List;

/** A QR code as an artifact: its modules filled one unit each, bounded by the matrix's module square. */
public final class QrArtifact implements Artifact {

    private final QrMatrix matrix;

    public QrArtifact(String payload) {
        this.matrix = QrMatrix.encode(payload, QrMatrix.Ecc.QUARTILE);
    }

    @Override
    public Marks.Art art() {
        int n = matrix.size();
        // Drawn with the top at y = n and modules of 1, so it fills exactly the n-by-n bounds
        // below.
        return new Marks.Art(List.of(), ModuleFill.render(0, n, 1.0, matrix));
    }

    @Override
    public BoundingBox bounds() {
        return new BoundingBox(0, 0, matrix.size(), matrix.size());
    }
}
