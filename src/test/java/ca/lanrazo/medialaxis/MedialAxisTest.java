/*
 * Checks the medial axis of a 100 by 40 rectangle. Every segment end must carry a radius equal to
 * its distance from the nearest wall. Segments with both ends on y = 20 make up the centre line.
 * All other segments must run at 45 degrees, as corner bisectors do.
 */
package ca.lanrazo.medialaxis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.polygon.Point;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The medial axis of a rectangle: a centre line at the half height plus the corner bisectors. */
class MedialAxisTest {

    @Test
    void rectangleAxisRunsAlongTheCentreLineWithHalfHeightRadius() {
        MedialAxis axis = new MedialAxis();
        axis.addBoundary(List.of(new Point(0, 0), new Point(100, 0), new Point(100, 40), new Point(0, 40)));
        List<MedialAxis.MedialSegment> segments = axis.compute();

        double centreLength = 0;
        for (MedialAxis.MedialSegment s : segments) {
            for (MedialAxis.MedialVertex v : List.of(s.start(), s.end())) {
                double x = v.point().x();
                double y = v.point().y();
                // The nearest of the four sides gives the inscribed-circle radius: a vertex at
                // (20, 20) gives min(20, 80, 20, 20) = 20, and the corner (0, 0) gives 0.
                double wall = Math.min(Math.min(x, 100 - x), Math.min(y, 40 - y));
                assertEquals(wall, v.radius(), 1e-6, "radius at " + v);
            }
            // A segment with both ends on y = 20 belongs to the centre line; the tolerance absorbs
            // rounding in the computed coordinates.
            if (Math.abs(s.start().point().y() - 20) < 1e-9 && Math.abs(s.end().point().y() - 20) < 1e-9) {
                assertEquals(20, s.start().radius(), 1e-9);
                assertEquals(20, s.end().radius(), 1e-9);
                // The x span is taken as an absolute value, so the direction of each segment does
                // not matter.
                centreLength += Math.abs(s.end().point().x() - s.start().point().x());
            } else {
                // A corner bisector: from a corner (radius 0) to an end of the centre line.
                assertEquals(Math.abs(s.end().point().x() - s.start().point().x()),
                        Math.abs(s.end().point().y() - s.start().point().y()), 1e-9);
            }
        }
        // The bisectors from the short sides meet y = 20 at x = 20 and x = 80, so the centre line
        // totals 60 however it is split.
        assertEquals(60, centreLength, 1e-9);
        // Four corner bisectors plus at least one centre piece; more are accepted if the centre
        // line comes back in several pieces.
        assertTrue(segments.size() >= 5);
    }
}
