package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

/**
 * Laser-style entry strategy for waterjet or laser cutting.
 *
 * <p>Generates a vertical move at the entry XY from the start Z to the target Z.
 *
 * <p>This uses the same movement as {@link PlungeEntry}, but provides
 * a more descriptive name for laser/waterjet users.
 */
public class LaserEntry implements EntryStrategy {

    @Override
    public String getName() {
        // Same geometry as a plunge; only the name differs.
        return "Laser";
    }

    @Override
    public List<PathSegment> generateEntry(EntryContext context) {
        Point3D entry = context.getEntryPoint();

        Point3D start = new Point3D(entry.x(), entry.y(), context.getStartZ());
        Point3D end = new Point3D(entry.x(), entry.y(), context.getTargetZ());

        // A single vertical line from startZ to targetZ.
        return List.of(new LineSegment(start, end));
    }

    @Override
    public String toString() {
        return "LaserEntry";
    }
}
