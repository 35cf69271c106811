package ca.lanrazo.medialaxis.voronoi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

/** The sweep over point and segment sites yields the circle centres as vertices. */
class VoronoiBuilderTest {

    @Test
    void pointsAndSegmentGiveTheTangentCircleCentres() {
        VoronoiBuilder builder = new VoronoiBuilder();
        builder.insertSegment(0, 0, 10, 0);
        builder.insertPoint(2, 4);
        builder.insertPoint(8, 4);
        VoronoiDiagram vd = new VoronoiDiagram();
        builder.construct(vd);

        // Circles through (0,0) and (2,4) tangent at (0,0), through both points tangent to the
        // segment, and through (8,4) and (10,0) tangent at (10,0).
        List<double[]> expected = List.of(new double[] {0, 2.5}, new double[] {5, 3.125}, new double[] {10, 2.5});
        // Vertices are gathered from edge start points; sorting by x lines them up with expected.
        List<VoronoiVertex> vertices = new ArrayList<>(vd.edges().stream().map(VoronoiEdge::vertex0)
                .filter(Objects::nonNull).distinct().toList());
        // For (0,0) and (2,4): a centre (0, r) with r² = 2² + (4 − r)² gives r = 2.5. For the
        // middle: centre (5, r) with 3² + (4 − r)² = r² gives r = 3.125.
        vertices.sort(Comparator.comparingDouble(VoronoiVertex::x));
        assertEquals(expected.size(), vertices.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i)[0], vertices.get(i).x(), 1e-9);
            assertEquals(expected.get(i)[1], vertices.get(i).y(), 1e-9);
        }
        // Three input sites plus the two segment endpoints, one cell each.
        assertEquals(5, vd.edges().stream().map(VoronoiEdge::cell).distinct().count());
    }
}
