package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.List;

/**
 * A cutting path: either an open {@link CuttingLine} or a closed {@link CuttingLoop}.
 */
public sealed interface CuttingPath permits CuttingLoop, CuttingLine {

    /** Vertex points of the path. */
    List<Point3D> vertices();

    /**
     * Returns a copy with every segment moved to depth z.
     */
    CuttingPath atDepth(double z);

    /** Segment view: line and arc segments with endpoints. */
    List<Seg> segments();

    /**
     * Implementations cache the result, so repeated calls return the same Path instance.
     */
    Path toGeometryPath();
}
