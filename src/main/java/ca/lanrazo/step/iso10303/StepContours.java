package ca.lanrazo.step.iso10303;

import java.util.ArrayList;
import java.util.List;

/**
 * For each brep, resolves its planar faces into contours through their planes, then selects
 * them by mode.
 */
public final class StepContours {
    private StepContours() {}

    public static List<FaceContour> extract(StepFile file, ContourMode mode) {
        var reader = new PlaneFaceReader(file);
        var out = new ArrayList<FaceContour>();
        for (var mbb : file.byType("MANIFOLD_SOLID_BREP")) {
            for (var face : reader.facesOf(mbb)) {
                var contour = reader.readIfPlanar(face);
                if (contour == null) {
                    continue; // non-planar face: skipped
                }
                if (matches(contour, mode)) {
                    out.add(contour);
                }
            }
        }
        return out;
    }

    private static boolean matches(FaceContour contour, ContourMode mode) {
        return switch (mode) {
            // Tolerance 0.999 on the unit normal's z allows a tilt of roughly 2.6° from vertical.
            case HORIZONTAL_FLATS_BY_Z -> Math.abs(contour.normal().z()) > 0.999;
            // Only faces whose normal points up; downward flats are excluded.
            case OUTLINE_ONLY -> contour.normal().z() > 0.999; // top-facing planes
            case ALL_PLANAR_FACES -> true;
        };
    }
}
