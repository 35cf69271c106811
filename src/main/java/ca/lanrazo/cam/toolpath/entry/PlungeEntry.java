package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

/**
 * Vertical plunge entry strategy.
 *
 * <p>The tool moves vertically from the start position to the target depth
 * in a single straight line at the entry XY position.</p>
 */
public class PlungeEntry implements EntryStrategy {

    @Override
    public String getName() {
        // The default vertical feed rate applies because this class does not override it.
        return "Plunge";
    }

    @Override
    public List<PathSegment> generateEntry(EntryContext context) {
        Point3D entry = context.getEntryPoint();

        // Create a vertical line segment from startZ to targetZ at entry XY
        Point3D start = new Point3D(entry.x(), entry.y(), context.getStartZ());
        Point3D end = new Point3D(entry.x(), entry.y(), context.getTargetZ());

        // The list cannot be modified, and it holds exactly one vertical segment.
        return List.of(new LineSegment(start, end));
    }

    @Override
    public String toString() {
        return "PlungeEntry";
    }
}
