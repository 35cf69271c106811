package ca.lanrazo.cam.operation.laser;

import ca.lanrazo.cam.operation.engrave.image.DitherMethod;
import ca.lanrazo.cam.operation.engrave.image.Ditherer;
import ca.lanrazo.cam.operation.engrave.image.EngravingImage;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.CuttingLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans the halftone engrave path in mm: the image is dithered to black and
 * white, each row's black runs become burn sweeps, and the rows are stitched
 * into one serpentine line with a per-segment power array.
 */
final class LaserHalftonePlanner {

    /**
     * Static helper only; not instantiable.
     */
    private LaserHalftonePlanner() {}

    static List<CuttingGroup> plan(EngravingImage image, DitherMethod ditherMethod,
                                   double bitmapResolutionDpmm, int burnPower, boolean bidirectional,
                                   double overscan, double compensation) {
        // With NONE the source image is used as is and thresholded at 0.5 below.
        EngravingImage gray = applyDither(ditherMethod, image);

        int imageWidth = gray.getWidth();
        int imageHeight = gray.getHeight();
        // Every position is in mm from the image origin: column or row index times pixel size.
        double pixelSize = 1.0 / bitmapResolutionDpmm;

        // Each row's black runs become sweep segments at the burn power; the
        // gaps between runs are zero-power. Rows without black pixels are
        // skipped.
        List<SerpentineBuilder.Row> rows = new ArrayList<>();
        for (int row = 0; row < imageHeight; row++) {
            List<int[]> runs = findBlackRuns(gray, row, imageWidth);
            // Skipping blank rows means the serpentine only visits rows that burn something.
            if (!runs.isEmpty()) {
                rows.add(buildRow(runs, row, pixelSize, burnPower));
            }
        }

        // Rows are stitched at unit feed.
        CuttingLine line = SerpentineBuilder.stitch(rows, 1.0, 0.0, overscan,
                bidirectional, 0.0, compensation);
        // A null line means nothing to burn, which yields no cutting groups rather than an empty
        // group.
        if (line == null) {
            return List.of();
        }
        return List.of(new CuttingGroup(List.of(line)));
    }

    /**
     * Requires at least one run; an empty list would make the powers array length -1.
     */
    private static SerpentineBuilder.Row buildRow(List<int[]> runs, int row, double pixelSize,
                                                  int burnPower) {
        // Sweep positions alternate between run starts and run ends; powers
        // alternate between the burn power (inside a run) and 0 (gap).
        double y = row * pixelSize;
        double[] sweeps = new double[runs.size() * 2];
        // One power per interval between sweep positions: n runs give 2n positions and 2n-1
        // intervals.
        int[] powers = new int[runs.size() * 2 - 1];
        for (int k = 0; k < runs.size(); k++) {
            sweeps[2 * k] = runs.get(k)[0] * pixelSize; // run start
            // Run end is the right edge of the last black pixel, so a run over columns 3..5 at 0.1
            // mm spans 0.3 to 0.6 mm.
            sweeps[2 * k + 1] = (runs.get(k)[1] + 1) * pixelSize; // run end
            powers[2 * k] = burnPower; // ON
            if (k < runs.size() - 1) {
                powers[2 * k + 1] = 0; // the white gap between runs
            }
        }
        return new SerpentineBuilder.Row(y, sweeps, powers);
    }

    private static EngravingImage applyDither(DitherMethod ditherMethod, EngravingImage source) {
        return switch (ditherMethod) {
            case NONE -> source;
            case FLOYD_STEINBERG -> Ditherer.floydSteinberg(source);
            case ATKINSON -> Ditherer.atkinson(source);
            case ORDERED -> Ditherer.ordered(source);
        };
    }

    /**
     * Runs are inclusive column pairs; a pixel is black when its intensity is below 0.5.
     */
    private static List<int[]> findBlackRuns(EngravingImage gray, int row, int width) {
        List<int[]> runs = new ArrayList<>();
        int col = 0;
        while (col < width) {
            // Find start of black run
            if (gray.getIntensity(col, row) < 0.5f) {
                int start = col;
                while (col < width && gray.getIntensity(col, row) < 0.5f) {
                    col++;
                }
                runs.add(new int[] { start, col - 1 });
            } else {
                col++;
            }
        }
        return runs;
    }
}
